package com.renrilin.advantage.can;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Locale;

/**
 * The CAN link to the aircon control board and the light and relay modules, which the companion
 * service carries. Frames are 25-char hex strings; several may be joined by spaces.
 * <p>
 * Out: a MESSAGE_TO_CB broadcast, like the other requests the app sends the service, whose text
 * is "setCAN?" followed by the frames. In: frames the service received from the bus arrive as a
 * "rawCan" message (or through CommClient) and are handed to the handler of their bus.
 */
public class CanSender {
    private static final String TAG = CanSender.class.getSimpleName();
    private static CanSender instance;

    private CanSender() {
    }

    public static synchronized CanSender getInstance() {
        if (instance == null) {
            instance = new CanSender();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    /**
     * Sends one frame or several space-separated frames to the bus. Null or blank does nothing.
     */
    public void send(Context context, String frames) {
        if (context == null || frames == null || frames.trim().isEmpty()) {
            return;
        }
        Log.v(TAG, "send " + frames);
        Intent intent = new Intent("com.renrilin.advantage.MESSAGE_TO_CB");
        intent.putExtra("com.renrilin.advantage.MESSAGE_TO_CB", "setCAN?" + frames.trim());
        context.sendBroadcast(intent);
    }

    /**
     * Hands frames received from the bus to their handler: "07" frames to the aircon handler,
     * all others to the light and thing module handler, which checks their device type itself.
     */
    public void sendRawCan(Context context, String frames) {
        if (frames == null) {
            return;
        }
        for (String frame : frames.trim().split("\\s+")) {
            if (frame.isEmpty()) {
                continue;
            }
            if (frame.regionMatches(true, 0, "07", 0, 2)) {
                CanMessageHandler.getInstance().handleAirconCanMessage(context, frame);
            } else {
                DeviceCommandHandler.getInstance().handleCanMessage(context, frame, true);
            }
        }
    }

    /**
     * Formats payload bytes as two hex digits each: six bytes give the 12 data chars after a
     * module frame's room byte.
     */
    public static String encode(char[] payload, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (char c : payload) {
            sb.append(String.format(Locale.ENGLISH, upperCase ? "%02X" : "%02x", c & 0xFF));
        }
        return sb.toString();
    }
}
