/*
 * STAND-IN for devices: the companion service app of a wall tablet (package
 * com.renrilin.advantage.aaservice) and the devices on its CAN bus, the aircon control boards and
 * the light and relay modules. Plain stand-in for runs and tests, not part of the product.
 *
 * It is reached the way the app reaches the service: it receives the MESSAGE_TO_CB broadcast
 * ("setCAN?<frames>" carries frames for the bus), BACKUP_MESSAGE(_NO_PERMISSION) and GET_ALL_DATA,
 * and answers on the service's no-permission broadcast (MESSAGE_TO_CB_NO_PERMISSION_BROADCAST,
 * Base64 text) as "rawCan" (frames from the bus), "aaServiceInfo" and "backupMessage". The boards
 * and modules apply the frames sent to them and report their state in the frames the app's
 * handlers parse. The starting devices come from a JSON file (sample:
 * src/test/resources/companion-devices.json). The host (run driver or test) "installs" the
 * service package and grants the overlay permission; install() does the rest.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CompanionServiceStandIn extends BroadcastReceiver {
    public static final String PACKAGE = "com.renrilin.advantage.aaservice";
    private static final String TO_CB = "com.renrilin.advantage.MESSAGE_TO_CB";
    private static final String FROM_SERVICE = "com.renrilin.advantage.MESSAGE_TO_CB_NO_PERMISSION_BROADCAST";

    /** The devices file: the service's own info, an optional kept backup and the bus devices. */
    public static class Devices {
        /** The service's package: aaservice, or aaservice2 on a newer (non-legacy) wall tablet. */
        public String servicePackage = PACKAGE;
        public JsonObject serviceInfo;
        public JsonObject backup;
        public List<Board> aircons = new ArrayList<>();
        public List<LightModule> lightModules = new ArrayList<>();
        public List<RelayModule> relayModules = new ArrayList<>();
    }

    /** An aircon control board; temperatures in degrees, activation 0 noCode, 1 codeEnabled, 2 expired. */
    public static class Board {
        public String uid;
        public int fwMajor, fwMinor, cbType, unitType, activation;
        public String activationCode = "";
        public String errorCode = "";
        public int state, mode, fan, myZone, freshAir, rfSysId, noOfConstants;
        public int[] constants = new int[3];
        public float setTemp;
        public List<Zone> zones = new ArrayList<>();
        public transient boolean silent;
    }

    public static class Zone {
        public int number, value, minDamper, maxDamper, motionConfig, motion, rssi, type;
        public boolean open;
        public float setTemp, measuredTemp;
        public String sensorUid = "000000";
    }

    /** A light module (LM): rooms 1-6, level in percent. */
    public static class LightModule {
        public String uid;
        public int fwMajor, fwMinor;
        public List<Room> rooms = new ArrayList<>();
        public transient boolean silent;
    }

    public static class Room {
        public int room, level;
        public boolean on, relay;
    }

    /**
     * A relay module (RM2): channels 1-6 with their DIP mode (1, 2, 3, 8 things, 4 relay light);
     * with "dm": true a dimmer module (DM: 4 relay, 5 dimmable light, 9 dimmable thing).
     */
    public static class RelayModule {
        public String uid;
        public int fwMajor, fwMinor;
        public boolean dm;
        public List<Channel> channels = new ArrayList<>();
        public transient boolean silent;
    }

    public static class Channel {
        public int room, dip, state, dim, dimOffset = 1;
    }

    public final Devices devices;
    /** Every frame the app put on the bus, in order. */
    public final List<String> framesReceived = new ArrayList<>();
    private final Context context;

    private CompanionServiceStandIn(Context context, Devices devices) {
        this.context = context;
        this.devices = devices;
    }

    /** Starts the service with the devices of the file, listening to the app's broadcasts. */
    public static CompanionServiceStandIn install(Context context, File devicesFile) throws IOException {
        Devices devices = new Gson().fromJson(new String(Files.readAllBytes(devicesFile.toPath()), StandardCharsets.UTF_8), Devices.class);
        CompanionServiceStandIn service = new CompanionServiceStandIn(context.getApplicationContext(), devices);
        IntentFilter filter = new IntentFilter(TO_CB);
        filter.addAction("com.renrilin.advantage.BACKUP_MESSAGE");
        filter.addAction("com.renrilin.advantage.BACKUP_MESSAGE_NO_PERMISSION");
        filter.addAction("com.renrilin.advantage.GET_ALL_DATA");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.context.registerReceiver(service, filter, Context.RECEIVER_EXPORTED);
        } else {
            service.context.registerReceiver(service, filter);
        }
        return service;
    }

    /** A device stops (or starts again) answering on the bus, as when it is unplugged. */
    public void setSilent(String uid, boolean silent) {
        for (Board b : devices.aircons) if (b.uid.equalsIgnoreCase(uid)) b.silent = silent;
        for (LightModule m : devices.lightModules) if (m.uid.equalsIgnoreCase(uid)) m.silent = silent;
        for (RelayModule m : devices.relayModules) if (m.uid.equalsIgnoreCase(uid)) m.silent = silent;
    }

    /** A wireless zone sensor's pair button is pressed: the board passes on its JZ33 (info 0x40, fw 1). */
    public void pressSensorButton(String boardUid, String sensorUid) {
        reply("rawCan", "0703" + boardUid + "12" + sensorUid + hex(0x40, 1, 0, 0));
    }

    /** A light's wall switch is pressed: its light module flips that room (level kept) and reports it unasked. */
    public void pressSwitch(String moduleUid, int room) {
        for (LightModule m : devices.lightModules) {
            Room r = m.uid.equalsIgnoreCase(moduleUid) ? findRoom(m.rooms, room) : null;
            if (r == null) continue;
            r.on = !r.on;
            reply("rawCan", roomFrame(m, r));
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (TO_CB.equals(action)) {
            String text = intent.getStringExtra(TO_CB);
            if (text != null && text.startsWith("setCAN?")) {
                StringBuilder replies = new StringBuilder();
                for (String frame : text.substring(7).trim().split("\\s+")) {
                    framesReceived.add(frame);
                    bus(frame.toLowerCase(Locale.ENGLISH), replies);
                }
                if (replies.length() > 0) {
                    reply("rawCan", replies.toString().trim());
                }
            }
        } else if ("com.renrilin.advantage.GET_ALL_DATA".equals(action)) {
            if (devices.serviceInfo != null) reply("aaServiceInfo", devices.serviceInfo.toString());
        } else if (devices.backup != null) {
            reply("backupMessage", devices.backup.toString());
        }
    }

    private void reply(String request, String text) {
        Intent intent = new Intent(FROM_SERVICE);
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.renrilin.advantage.GET_DATA_REQUEST", request);
        intent.putExtra(FROM_SERVICE, Base64.encode(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        context.sendBroadcast(intent);
    }

    // ---- the bus: frame = bus(2) dir(2) uid(5) command(2) data bytes(2 each) ----

    private static int b(String f, int n) {
        return f.length() >= 13 + 2 * n ? Integer.parseInt(f.substring(11 + 2 * n, 13 + 2 * n), 16) : 0;
    }

    private static String hex(int... values) {
        StringBuilder sb = new StringBuilder();
        for (int v : values) sb.append(String.format(Locale.ENGLISH, "%02X", v & 0xFF));
        return sb.toString();
    }

    private void bus(String f, StringBuilder out) {
        if (f.length() < 11) return;
        String uid = f.substring(4, 9), cmd = f.substring(9, 11);
        boolean all = uid.equals("00000");
        if (f.startsWith("0701")) {
            for (Board board : devices.aircons) {
                if (!board.silent && (all || board.uid.equalsIgnoreCase(uid))) aircon(board, cmd, f, out);
            }
        } else if (f.startsWith("0201")) {
            for (LightModule m : devices.lightModules) {
                if (!m.silent && (all || m.uid.equalsIgnoreCase(uid))) light(m, all, cmd, f, out);
            }
            for (RelayModule m : devices.relayModules) {
                if (!m.silent && (all || m.uid.equalsIgnoreCase(uid))) relay(m, all, cmd, f, out);
            }
        }
    }

    private void aircon(Board a, String cmd, String f, StringBuilder out) {
        switch (cmd) {
            case "06": // report request: board info, then everything it knows
                out.append(' ').append(frame07(a, "06", hex(a.fwMajor, a.fwMinor, a.cbType, 0, 0, 0, 0)));
                out.append(' ').append(frame07(a, "0a", hex(0, 0, 0, 0, 0, 0, 0)));
                out.append(' ').append(zoneInfo(a)).append(' ').append(activation(a)).append(' ').append(state(a));
                for (Zone z : a.zones) out.append(' ').append(zone(a, z)).append(' ').append(zoneConfig(a, z));
                return;
            case "07": // JZ18 -> JZ22 error code, five characters
                String code = String.format(Locale.ENGLISH, "%-5.5s", a.errorCode);
                out.append(' ').append(frame07(a, "08", hex(code.charAt(0), code.charAt(1), code.charAt(2), code.charAt(3), code.charAt(4), 0, 0)));
                return;
            case "05": // JZ14 -> JZ15
                a.state = b(f, 0);
                a.mode = b(f, 1);
                a.fan = b(f, 2);
                a.setTemp = b(f, 3) / 2f;
                a.myZone = b(f, 4);
                a.freshAir = b(f, 5); // 0 none, 1 off, 2 on: the app sends the state it holds, tech setup a new one
                out.append(' ').append(state(a));
                return;
            case "01": // JZ6 -> JZ7 (and the zones it added)
                a.zones.removeIf(z -> z.number > b(f, 1));
                a.noOfConstants = b(f, 2);
                a.constants = new int[]{b(f, 3), b(f, 4), b(f, 5)};
                StringBuilder added = new StringBuilder();
                for (int n = 1; n <= b(f, 1); n++) {
                    if (findZone(a, n) == null) {
                        Zone z = new Zone();
                        z.number = n;
                        z.value = 100;
                        z.maxDamper = 100;
                        z.setTemp = a.setTemp;
                        a.zones.add(z);
                        added.append(' ').append(zone(a, z)).append(' ').append(zoneConfig(a, z));
                    }
                }
                out.append(' ').append(zoneInfo(a)).append(added);
                return;
            case "09": { // JZ23 activation: 0 unlock with the board's code, 1 set a new code
                String sent = f.substring(13, 17);
                if (b(f, 0) == 1) {
                    a.activationCode = sent;
                    a.activation = 1;
                } else if (sent.equalsIgnoreCase(a.activationCode)) {
                    a.activation = 0;
                }
                out.append(' ').append(activation(a));
                return;
            }
            case "03": case "04": case "0b": case "12": {
                Zone z = findZone(a, b(f, 0));
                if (z == null) return;
                if (cmd.equals("03")) { // JZ10 -> JZ11
                    z.open = b(f, 1) == 1;
                    z.value = b(f, 2);
                    z.setTemp = b(f, 3) / 2f;
                } else if (cmd.equals("0b")) { // zone value -> JZ11
                    z.value = b(f, 1);
                    z.setTemp = b(f, 2) / 2f;
                } else if (cmd.equals("04")) { // JZ12 -> JZ13
                    z.minDamper = b(f, 1);
                    z.maxDamper = b(f, 2);
                    z.motionConfig = b(f, 3);
                    out.append(' ').append(zoneConfig(a, z));
                    return;
                } else { // JZ32: pairing is confirmed by the sensor itself (JZ33), not by the board
                    z.sensorUid = f.substring(13, 19);
                    return;
                }
                out.append(' ').append(zone(a, z));
            }
        }
    }

    private Zone findZone(Board a, int number) {
        for (Zone z : a.zones) if (z.number == number) return z;
        return null;
    }

    private static String frame07(Board a, String cmd, String data) {
        return "0703" + a.uid + cmd + data;
    }

    private static String state(Board a) {
        return frame07(a, "05", hex(a.state, a.mode, a.fan, Math.round(a.setTemp * 2), a.myZone, a.freshAir, a.rfSysId));
    }

    private static String zoneInfo(Board a) {
        return frame07(a, "01", hex(0x11, a.zones.size(), a.noOfConstants, a.constants[0], a.constants[1], a.constants[2], 0));
    }

    private static String activation(Board a) {
        return frame07(a, "02", hex(a.unitType, a.activation, 0, 0, 0, 0, 0));
    }

    private static String zone(Board a, Zone z) {
        int t = Math.round(z.measuredTemp * 10);
        return frame07(a, "03", hex(z.number, z.open ? 1 : 0, z.value, Math.round(z.setTemp * 2), t >> 8, t, 0));
    }

    private static String zoneConfig(Board a, Zone z) {
        return frame07(a, "04", hex(z.number, z.minDamper, z.maxDamper, z.motionConfig, z.motion, z.rssi, z.type));
    }

    private void light(LightModule m, boolean all, String cmd, String f, StringBuilder out) {
        int exist = 0, relays = 0;
        for (Room r : m.rooms) {
            exist |= 1 << (r.room - 1);
            if (r.relay) relays |= 1 << (r.room - 1);
        }
        if (all && cmd.equals("02")) { // setup request -> JZ4 setup
            out.append(" 0102").append(m.uid).append("02").append(hex(m.fwMajor, m.fwMinor, exist, exist, relays, 0, 0));
        } else if (!all && cmd.equals("03")) { // status request -> one control frame a room
            for (Room r : m.rooms) out.append(' ').append(roomFrame(m, r));
        } else if (!all && cmd.equals("01")) { // level: whole part + 0x80 when on, tenths
            Room r = findRoom(m.rooms, b(f, 0));
            if (r == null) return;
            r.on = (b(f, 1) & 0x80) != 0;
            r.level = (b(f, 1) & 0x7F) * 10 + b(f, 2);
            out.append(' ').append(roomFrame(m, r));
        }
    }

    private static Room findRoom(List<Room> rooms, int room) {
        for (Room r : rooms) if (r.room == room) return r;
        return null;
    }

    private static String roomFrame(LightModule m, Room r) {
        return "0102" + m.uid + "01" + hex(r.room, (r.on ? 0x80 : 0) + r.level / 10, r.level % 10, 0, 0, 0, 0);
    }

    private void relay(RelayModule m, boolean all, String cmd, String f, StringBuilder out) {
        if (all && cmd.equals("02")) { // setup request -> JZ38 channel modes and JZ39 version
            int[] dips = new int[6];
            for (Channel c : m.channels) dips[c.room - 1] = c.dip;
            out.append(" 0102").append(m.uid).append("16").append(hex(dips[0], dips[1], dips[2], dips[3], dips[4], dips[5], m.dm ? 0x90 : 0x10));
            out.append(" 0102").append(m.uid).append("17").append(hex(m.fwMajor, m.fwMinor, m.dm ? 0x80 : 0, 0, 0, 0, 0));
            return;
        }
        if (all) return;
        if (cmd.equals("03")) { // status request -> JZ37 a channel
            for (Channel c : m.channels) out.append(' ').append(channelFrame(m, c));
            return;
        }
        Channel c = null;
        for (Channel x : m.channels) if (x.room == b(f, 0)) c = x;
        if (c == null) return;
        if (cmd.equals("14")) { // state 0 off/closed, 1 on/open, 2 half; dim in tens of percent
            c.state = b(f, 1);
            c.dim = b(f, 2);
        } else if (cmd.equals("1d")) {
            c.dimOffset = b(f, 1);
        } else {
            return;
        }
        out.append(' ').append(channelFrame(m, c));
    }

    private static String channelFrame(RelayModule m, Channel c) {
        return "0102" + m.uid + "15" + hex(c.room, c.state, c.dim, 0, c.dip, c.dimOffset, 0);
    }
}
