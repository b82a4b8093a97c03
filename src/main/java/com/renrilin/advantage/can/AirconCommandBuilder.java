package com.renrilin.advantage.can;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.OpenCloseState;

import java.util.Locale;

/**
 * Zone frames of the aircon control board, in the layout of CanMessageHandler's frames: "07",
 * "01" (from the tablet) or "03" (from the board), the board uid, the command, 7 data bytes.
 * <pre>
 * JZ10 "03" zone settings  number, state (1 open), value %, setTemp x2, 00 00 00
 * JZ11 "03" zone status    number, state, value %, setTemp x2, measuredTemp x10 (2 bytes), error
 * JZ12 "04" zone config    number, minDamper, maxDamper, motionConfig, 00 00 00
 * JZ13 "04" zone config    number, minDamper, maxDamper, motionConfig, motion, rssi, type
 * JZ32 "12" sensor pairing number, sensor uid (6 chars, 000000 = none), 00 00 00
 * "0b"      zone value     number, value %, setTemp x2, 00 00 00 00
 * </pre>
 */
public class AirconCommandBuilder extends BaseCommandHandler {
    private static final String TAG = AirconCommandBuilder.class.getSimpleName();
    private static AirconCommandBuilder instance;

    private AirconCommandBuilder() {
    }

    public static synchronized AirconCommandBuilder getInstance() {
        if (instance == null) {
            instance = new AirconCommandBuilder();
        }
        return instance;
    }

    public static synchronized void clear() {
        instance = null;
    }

    // JZ10 - zone settings (callers complete the zone first, completeZoneData)
    public String buildZoneMessage(String uid, ZoneData zd) {
        return header(uid, "03") + hex(zd.number) + hex(OpenCloseState.open.equals(zd.state) ? 1 : 0)
                + hex(zd.value) + hex(zd.setTemp == null ? null : (int) (zd.setTemp * 2)) + "000000";
    }

    // JZ12 - zone configuration (callers complete the zone first, completeZoneData)
    public String buildZoneConfigMessage(String uid, ZoneData zd) {
        return header(uid, "04") + hex(zd.number) + hex(zd.minDamper) + hex(zd.maxDamper)
                + hex(zd.motionConfig) + "000000";
    }

    // JZ32 - pairs the zone with a wireless sensor, or unpairs it with none or "000000"
    public String buildSensorPairingMessage(String uid, ZoneData zd) {
        String sensor = (zd.sensorUid == null || zd.sensorUid.length() != 6) ? "000000" : zd.sensorUid;
        return header(uid, "12") + hex(zd.number) + sensor + "000000";
    }

    // zone value - the percentage and set temperature alone
    public String buildZoneValueMessage(String uid, ZoneData zd) {
        return header(uid, "0b") + hex(zd.number) + hex(zd.value) + hex(zd.setTemp == null ? null : (int) (zd.setTemp * 2)) + "00000000";
    }

    /**
     * Takes the zone frames (JZ11, JZ13) of a known board into its aircon's zones.
     *
     * @return true when the frame was one of these and valid
     */
    public boolean handleCanMessage(Context context, String message) {
        String uid = parseUidField(message, 4);
        Integer number = parseHexByte(message, 11);
        if (!matchesAt(message, 0, "0703") || uid == null || number == null || number < 1 || number > 10) {
            Log.d(TAG, "Rejected aircon message " + message);
            return false;
        }
        ZoneData delta = new ZoneData(number);
        if (matchesAt(message, 9, "03")) {
            Integer state = parseHexByte(message, 13);
            Integer value = parseHexByte(message, 15);
            Integer setTemp = parseHexByte(message, 17);
            Integer tempHigh = parseHexByte(message, 19);
            Integer tempLow = parseHexByte(message, 21);
            Integer error = parseHexByte(message, 23);
            if (state == null || state > 1 || value == null || value > 100 || setTemp == null
                    || tempHigh == null || tempLow == null || error == null) {
                Log.d(TAG, "Invalid JZ11 " + message);
                return false;
            }
            delta.state = (state == 1) ? OpenCloseState.open : OpenCloseState.close;
            delta.value = value;
            delta.setTemp = setTemp / 2.0f;
            delta.measuredTemp = (tempHigh * 256 + tempLow) / 10.0f;
            delta.error = error;
        } else if (matchesAt(message, 9, "04")) {
            Integer minDamper = parseHexByte(message, 13);
            Integer maxDamper = parseHexByte(message, 15);
            Integer motionConfig = parseHexByte(message, 17);
            Integer motion = parseHexByte(message, 19);
            Integer rssi = parseHexByte(message, 21);
            Integer type = parseHexByte(message, 23);
            if (minDamper == null || maxDamper == null || motionConfig == null || motion == null
                    || rssi == null || type == null) {
                Log.d(TAG, "Invalid JZ13 " + message);
                return false;
            }
            delta.minDamper = minDamper;
            delta.maxDamper = maxDamper;
            delta.motionConfig = motionConfig;
            delta.motion = motion;
            delta.rssi = rssi;
            delta.type = type;
        } else {
            Log.d(TAG, "Unknown aircon message " + message);
            return false;
        }
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            AirconData ad = md.getAirconByUid(uid);
            if (ad == null) {
                return true;
            }
            if (ad.getOrMakeDataZone(ZoneData.getZoneKey(number)).update(delta, null)) {
                SystemUpdater.getInstance(context).saveAircon(context, ad.info.uid, ad);
                ActivityNotifier.getInstance(context).notifyChange(md, "zoneUpdate");
            }
        }
        return true;
    }

    private static String header(String uid, String command) {
        return "0701" + uid + command;
    }

    // An unknown field goes out as 00, as JZ14 does for an unknown fresh air state.
    private static String hex(Integer value) {
        return String.format(Locale.ENGLISH, "%02X", value == null ? 0 : value);
    }
}
