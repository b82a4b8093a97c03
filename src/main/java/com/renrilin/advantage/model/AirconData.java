package com.renrilin.advantage.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.FanSpeed;

import java.util.Map;
import java.util.TreeMap;

/** One aircon (/aircons/{key}): its info and its zones keyed "z01".."z10". */
public class AirconData {

    public static final FanSpeed DEFAULT_FAN = FanSpeed.medium;
    public static final ClimateMode DEFAULT_MODE = ClimateMode.cool;

    /** For requests sent to the system: plain Gson, which leaves unset (null) fields out. */
    public static final Gson gsonForSendingExternally = new Gson();

    static final String BROADCAST_AIRCON = "com.renrilin.advantage.systemDataUpdate";
    static final String BROADCAST_ZONE = "com.renrilin.advantage.zoneDataUpdate";

    /** The control board's activation state (its CAN value is getValue()). */
    public enum ActivationCodeStatus {
        @SerializedName("noCode") noCode(0),
        @SerializedName("codeEnabled") codeEnabled(1),
        @SerializedName("expired") expired(2);

        private final int value;

        ActivationCodeStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** What a setActivation request asks of the control board (the JZ23 action byte). */
    public enum ActivationAction {
        @SerializedName("unlock") unlock(0),
        @SerializedName("setNewCode") setNewCode(1);

        private final int value;

        ActivationAction(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** Fresh-air damper state; none when the unit has none (CAN values 0, 1, 2). */
    public enum FreshAirStatus {
        @SerializedName("none") none(0),
        @SerializedName("off") off(1),
        @SerializedName("on") on(2);

        private final int value;

        FreshAirStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @SerializedName("info")
    public AirconInfo info = new AirconInfo();
    @SerializedName("zones")
    public TreeMap<String, ZoneData> zones = new TreeMap<>();

    public AirconData() {
    }

    public AirconData(String uid) {
        info.uid = uid;
    }

    /**
     * Merges a delta: the info field by field and each zone of the delta (a zone not held yet is
     * added as a copy). With a collector, the Firebase paths go under pathPrefix (default
     * "/aircons/") + airconKey (with a null key, under the collector's path), and a broadcast is noted for the info and each changed zone.
     *
     * @return true when something changed
     */
    public boolean update(String airconKey, AirconData delta, UpdateCollector collector, String pathPrefix) {
        if (delta == null) return false;
        // Without a key, inside a map merge, the collector's path already names this aircon.
        String base = airconKey == null && collector != null
                ? collector.path.substring(0, collector.path.length() - 1)
                : (pathPrefix != null ? pathPrefix : "/aircons/") + airconKey;
        boolean changed = false;
        if (collector != null) collector.path = base + "/info/";
        if (info.update(delta.info, collector)) {
            changed = true;
            if (collector != null) collector.addBroadcast(BROADCAST_AIRCON, airconKey, null, null);
        }
        for (Map.Entry<String, ZoneData> entry : delta.zones.entrySet()) {
            String zoneKey = entry.getKey();
            ZoneData zone = zones.get(zoneKey);
            boolean zoneChanged;
            if (zone == null) {
                zones.put(zoneKey, entry.getValue().copy());
                if (collector != null) {
                    collector.path = base + "/zones/";
                    collector.addUpdate(zoneKey, entry.getValue());
                }
                zoneChanged = true;
            } else {
                if (collector != null) collector.path = base + "/zones/" + zoneKey + "/";
                zoneChanged = zone.update(entry.getValue(), collector);
            }
            if (zoneChanged) {
                changed = true;
                if (collector != null) collector.addBroadcast(BROADCAST_ZONE, airconKey, zoneKey, null);
            }
        }
        return changed;
    }

    public ZoneData getOrMakeDataZone(String zoneKey) {
        ZoneData zone = zones.get(zoneKey);
        if (zone == null) {
            zone = new ZoneData(zoneKey);
            zones.put(zoneKey, zone);
        }
        return zone;
    }

    /** Takes what a snapshot or scene keeps of an aircon: its settings and each zone's settings. */
    public void updateForSnapshot(AirconData src) {
        info.uid = src.info.uid;
        info.name = src.info.name;
        info.state = src.info.state;
        info.mode = src.info.mode;
        info.fan = src.info.fan;
        info.setTemp = src.info.setTemp;
        info.myZone = src.info.myZone;
        info.freshAirStatus = src.info.freshAirStatus;
        copyZoneSettings(src, true);
    }

    /** Takes what must be restored when quiet night (auto mode) ends: settings and zones. */
    public void updateForAutoModeBackup(AirconData src) {
        info.uid = src.info.uid;
        info.state = src.info.state;
        info.fan = src.info.fan;
        info.setTemp = src.info.setTemp;
        info.myZone = src.info.myZone;
        info.myAutoModeCurrentSetMode = src.info.myAutoModeCurrentSetMode;
        copyZoneSettings(src, false);
    }

    private void copyZoneSettings(AirconData src, boolean withMotion) {
        for (ZoneData z : src.zones.values()) {
            ZoneData copy = getOrMakeDataZone(ZoneData.getZoneKey(z.number));
            copy.state = z.state;
            copy.value = z.value;
            copy.setTemp = z.setTemp;
            if (withMotion) copy.motionConfig = z.motionConfig;
        }
    }

    /** True when the delta changes anything a JZ14 (state) frame carries. */
    public boolean hasJZ14UpdateToSend(AirconData delta) {
        AirconInfo d = delta.info;
        return ZoneData.differs(d.state, info.state) || ZoneData.differs(d.mode, info.mode)
                || ZoneData.differs(d.fan, info.fan) || ZoneData.differs(d.setTemp, info.setTemp)
                || ZoneData.differs(d.myZone, info.myZone) || ZoneData.differs(d.freshAirStatus, info.freshAirStatus);
    }

    /** True when the delta changes anything a JZ6 (zone configuration) frame carries. */
    public boolean hasJZ6UpdateToSend(AirconData delta) {
        AirconInfo d = delta.info;
        return ZoneData.differs(d.noOfZones, info.noOfZones) || ZoneData.differs(d.noOfConstants, info.noOfConstants)
                || ZoneData.differs(d.constant1, info.constant1) || ZoneData.differs(d.constant2, info.constant2)
                || ZoneData.differs(d.constant3, info.constant3)
                || ZoneData.differs(d.filterCleanStatus, info.filterCleanStatus);
    }

    /** Strips the fields only the control board reports, so a client request carries settings only. */
    public void sanitiseData() {
        info.activationCodeStatus = null;
        info.airconErrorCode = null;
        info.cbFWRevMajor = null;
        info.cbFWRevMinor = null;
        info.cbType = null;
        info.unitType = null;
        info.rfSysID = null;
        info.expireTime = null;
        info.climateControlModeIsRunning = null;
        info.myAutoModeIsRunning = null;
        info.myFanSpeedIsRunning = null;
        for (ZoneData z : zones.values()) {
            z.error = null;
            z.measuredTemp = null;
            z.rssi = null;
            z.tempSensorClash = null;
            z.sensorMajorRev = null;
        }
    }

    /** Whether zone number is one of the aircon's constant zones. */
    public boolean isZoneConstant(int zone) {
        int count = info.noOfConstants != null ? info.noOfConstants : 0;
        Integer[] constants = {info.constant1, info.constant2, info.constant3};
        for (int i = 0; i < count && i < constants.length; i++) {
            if (constants[i] != null && constants[i] == zone) return true;
        }
        return false;
    }

    /** The temperature the aircon works to: the MyZone's set temperature, else the aircon's. */
    public Float getTargetTemperature() {
        ZoneData myZone = getMyZone();
        if (myZone != null && myZone.setTemp != null) return myZone.setTemp;
        return info.setTemp;
    }

    /** The MyZone's name, or null without a MyZone. */
    public String getMyZoneZoneName() {
        ZoneData myZone = getMyZone();
        return myZone != null ? myZone.name : null;
    }

    private ZoneData getMyZone() {
        if (info.myZone == null || info.myZone == 0) return null;
        return zones.get(ZoneData.getZoneKey(info.myZone));
    }

    // Feature levels by control-board firmware (cbFWRevMajor): the unit's own auto fan from 8, dry
    // from 9, temperature control in dry from 10.
    public boolean isAutoFanAvailable() {
        return firmwareAtLeast(8);
    }

    // The app's (AA) auto fan comes with the sensor-ID model: a board that reports an RF system ID
    // (1..16), as the zone setup's "WithSysIdSensor" title shares this gate.
    public boolean isAutoFanAvailableAAVersion() {
        return info.rfSysID != null && info.rfSysID > 0;
    }

    public boolean isDryModeAvailable() {
        return firmwareAtLeast(9);
    }

    public boolean isTemperatureControlInDryAvailable() {
        return firmwareAtLeast(10);
    }

    private boolean firmwareAtLeast(int major) {
        return info.cbFWRevMajor != null && info.cbFWRevMajor >= major;
    }
}
