/*
 * Static helpers that read and change the selected air conditioner and system data held in the
 * MasterStore singleton, and build the plain-text support reports. Most accessors lock
 * MasterStore.class, fetch the selected aircon and return a fixed fallback (0, false, empty text
 * or a default enum), logging when the aircon or field is null. Setters forward to MasterStore
 * with the application context. The target temperature and MyZone setters then call
 * syncAirconTarget to copy the derived MyZone name and target into the aircon info. Report
 * builders nest calls that take the same lock, which Java monitors allow, and buildAirconList
 * temporarily switches the selected aircon key so the per-aircon getters describe each unit in
 * turn.
 */
package com.renrilin.advantage.aircon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.AutoScaleTextView3;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.RemoteSystemStore;
import com.renrilin.advantage.can.FeatureGate;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.HueBridge;
import com.renrilin.advantage.model.Program;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.packages.DeviceType;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.SwitchState;
import com.renrilin.advantage.state.MasterStore;

/**
 * Holds no instance state; every member is static and all shared state lives in MasterStore.
 */
public class AirconSupport {
    /**
     * Every log line from this class is filed under BaseActivity's simple name rather than its
     * own.
     */
    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    /**
     * Returns the selected aircon's rfSysID, or 0 when no aircon is selected or the field is null.
     * buildAirconList calls it right after switching the selection, so it reports each aircon's
     * value in turn.
     */
    public static Integer getRfSysId() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            AirconData aircon = masterDataHelper.getSelectedAircon();
            Integer rfSysId = 0;
            if (aircon != null && aircon.info.rfSysID != null)
                rfSysId = aircon.info.rfSysID;
            else
                Log.w(LOG_TAG, "DBG null aircon rfSysID for aircon " );
            return rfSysId;
        }
    }

    /**
     * Reads a system-wide flag rather than a per-aircon one, and a null flag reads as false.
     * masterData and system are dereferenced without checks, so both must already be set.
     */
    public static Boolean getShowMeasuredTemp() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            if (masterDataHelper.masterData.system.showMeasuredTemp != null)
                res = masterDataHelper.masterData.system.showMeasuredTemp;
            else
                Log.v(LOG_TAG,"Null masterdata or showMeasuredTemp!");

            return res;
        }
    }

    /**
     * True when the bit with value 4 is set in zone 1's error code. A missing aircon, zone or
     * error counts as 0. For example, error 6 (binary 110) gives true and error 3 (binary 011)
     * gives false.
     */
    static Boolean isZone1InError() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            int errorCode = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.zones.get(ZoneData.getZoneKey(1)) != null) {
                if (aircon.zones.get(ZoneData.getZoneKey(1)).error != null) {
                    errorCode = aircon.zones.get(ZoneData.getZoneKey(1)).error;
                } else
                    Log.w(LOG_TAG, "DBG null aircon zone 1 error for aircon " + aircon.info.uid);
            } else
                Log.w(LOG_TAG, "DBG null aircon zone 1 for aircon");
            return (errorCode & 4) != 0;
        }
    }

    /**
     * Float.intValue truncates the stored target, so 23.5 yields 23; the result is 0 when the
     * value is unknown. The stored value is the one syncAirconTarget copies in.
     */
    static int getMyAirTargetTemperature() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            int temp = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.myAirTargetTemperature != null)
                temp = aircon.info.myAirTargetTemperature.intValue();
            else
                Log.w(LOG_TAG, "DBG null myAirTargetTemperature for aircon ");

            return temp;
        }
    }

    /**
     * Scans zones 1 through noOfZones of the selected aircon and returns true at the first zone
     * whose error is non-null and not 0. Missing zones are skipped, and a null noOfZones or no
     * aircon gives false.
     */
    public static Boolean hasAnyZoneError() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.noOfZones != null) {
                for (int i = 1; i <= aircon.info.noOfZones; i++) {
                    ZoneData zone = aircon.zones.get(ZoneData.getZoneKey(i));
                    if (zone != null && zone.error != null) {
                        if (!zone.error.equals(0)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    /**
     * Reads climateControlModeEnabled of the selected aircon; a null aircon or a null flag gives
     * false.
     */
    public static Boolean isClimateControlModeEnabled() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.climateControlModeEnabled != null)
                res = aircon.info.climateControlModeEnabled;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or climateControlModeEnabled!");

            return res;
        }
    }

    /**
     * The enabled check takes and releases the lock, then the lock is taken again to read the
     * running flag. Both flags must be true for the result to be true.
     */
    public static Boolean isClimateControlModeRunning() {
        Boolean result = false;
        if (isClimateControlModeEnabled() ) {
            synchronized (MasterStore.class) {
                MasterStore masterDataHelper = MasterStore.getInstance();

                AirconData aircon = masterDataHelper.getSelectedAircon();
                if (aircon.info.climateControlModeIsRunning != null
                        && aircon.info.climateControlModeIsRunning == true)  {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Delegates to AppUtils.getIpAddress with true; within this class only buildDeviceReport uses
     * it.
     */
    private static String getDeviceIp() {
        return AppUtils.getIpAddress(true);
    }

    /**
     * Puts a leading space before Build.MANUFACTURER, so a maker name X becomes " X" and can
     * follow other text directly. The result is empty text when the name contains one of the
     * listed substrings. The "adair" test is case-sensitive, while the other three compare the
     * lowercased name.
     */
    public static String getManufacturerName() {
        StringBuilder manufacturer = new StringBuilder(" ");
        manufacturer.append(Build.MANUFACTURER);
        String man = manufacturer.toString();
        if (man.contains("adair") || man.toLowerCase().contains("advantage") || man.toLowerCase().contains("bnd") || man.toLowerCase().contains("aeon"))
            man = "";
        return man;
    }

    /**
     * Returns the selected aircon's fan speed, or AirconData.DEFAULT_FAN when the aircon or the
     * field is missing.
     */
    static FanSpeed getFanSetting() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            FanSpeed fan = AirconData.DEFAULT_FAN;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.fan != null)
                fan = aircon.info.fan;
            else
                Log.w(LOG_TAG, "DBG null aircon fan for aircon ");

            return fan;
        }
    }

    /**
     * Get current aircon current mode
     * @return Mode
     */
    public static ClimateMode getAirconMode() {
        // Returns from inside the lock when a mode is known. Only the fallback path logs and
        // returns DEFAULT_MODE, after the lock has been released.
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.mode != null)
                return aircon.info.mode;
        }
        Log.w(LOG_TAG, "DBG null aircon mode for aircon " );

        return AirconData.DEFAULT_MODE;
    }

    /**
     * Prefers myAutoModeCurrentSetMode. When that is null it falls back to getAirconMode, which
     * re-enters the same monitor and may itself fall back to DEFAULT_MODE.
     */
    public static ClimateMode getAutoModeSetMode() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            ClimateMode res = null;
            AirconData dataAircon = masterDataHelper.getSelectedAircon();
            if (dataAircon != null && dataAircon.info.myAutoModeCurrentSetMode != null)
                res = dataAircon.info.myAutoModeCurrentSetMode;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or myAutoModeCurrentSetMode!");

            return (res != null? res: getAirconMode());
        }
    }

    /**
     * False unless the selected aircon exists and has myAutoModeEnabled set to true.
     */
    public static Boolean isAutoModeEnabled() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData dataAircon = masterDataHelper.getSelectedAircon();
            if (dataAircon != null && dataAircon.info.myAutoModeEnabled != null)
                res = dataAircon.info.myAutoModeEnabled;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or myAutoModeEnabled!");

            return res;
        }
    }

    /**
     * Returns the system name from master data, or empty text when it is null; setSystemName
     * writes the same field.
     */
    public static String getSystemName() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String name = "";
            if (masterDataHelper.masterData.system.name != null) {
                name = masterDataHelper.masterData.system.name;
            } else
                Log.d(LOG_TAG, "DBG null system name");
            return name;
        }
    }

    /**
     * Returns the TSP IP address from the system record, or empty text when unset;
     * buildSystemReport prints it.
     */
    private static String getTspIpAddress() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String ipAddress = "";
            if (masterDataHelper.masterData.system.tspIp != null)
                ipAddress = masterDataHelper.masterData.system.tspIp;
            else
                Log.v(LOG_TAG, "Null masterdata or tspIp");
            return ipAddress;
        }
    }

    /**
     * Delegates to AirconData.isDryModeAvailable for the selected aircon; false when none is
     * selected.
     */
    static boolean isDryModeAvailable() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon == null) {
                return false;
            }
            return aircon.isDryModeAvailable();
        }
    }

    /**
     * Accepts only exactly two dot-separated integers in system.myAppRev; a null value, another
     * shape or a non-numeric part gives false. For example, "15.316" and "16.0" pass, while
     * "15.315" and "15.316.1" fail.
     */
    public static Boolean isAppVersionSupported() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            SystemInfo sysInfo = masterDataHelper.masterData.system;
            if (sysInfo.myAppRev == null)
                return false;
            // split takes a regular expression, so the dot is escaped in order to split on a
            // literal period.
            String[] sysver = sysInfo.myAppRev.split("\\.");
            if (sysver.length != 2) {
                Log.d(LOG_TAG, "Warning! myAppRev contains incorrect version string format");
                return false;
            }
            try {
                Integer nMajor = Integer.parseInt(sysver[0]);
                Integer nMinor = Integer.parseInt(sysver[1]);
                // the minor part only counts within major 15, so "16.100" is accepted
                if ((nMajor > 15) || ((nMajor == 15) && (nMinor >= 316)))
                    return true;
            } catch (NumberFormatException e) {
                AppUtils.logException(e, "Warning exception caught! Cannot parse myAppRev version string!");
            }
            return false;
        }
    }

    /**
     * True only when both firmware numbers are known, the major is at least 9, the minor is
     * non-negative and the package name lacks "zone10". So 9.0 and 12.4 pass, 8.9 fails, and any
     * zone10 build fails.
     */
    public static Boolean isCbFirmware9Supported() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData dataAircon = masterDataHelper.getSelectedAircon();
            return ((dataAircon != null) && (dataAircon.info.cbFWRevMajor != null) && (dataAircon.info.cbFWRevMinor != null) && (dataAircon.info.cbFWRevMajor >= 9) && (dataAircon.info.cbFWRevMinor >= 0) && !ActivityMain.getAppPackageName().contains("zone10"));
        }
    }

    /**
     * Returns the selected aircon key and fills it in when it is missing. The result is null only
     * when no key was selected, no last key exists and the aircon map is empty.
     */
    public static String getCurrentAirconId() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            String airCon = masterDataHelper.getSelectedAirconKey();
            if (airCon == null) {
                //nothing selected yet, fall back to the last selected key
                airCon = masterDataHelper.getLastSelectedKey();
                if ((airCon == null) && (masterDataHelper.masterData.aircons.size() > 0)) {
                    //just get the first aircons key as selected
                    airCon = masterDataHelper.masterData.aircons.entrySet().iterator().next().getKey();
                }
                if (airCon != null) {
                    //save the selected so we always have it
                    masterDataHelper.setSelectedAirconKey(airCon);
                }
            }
            return airCon;
        }
    }

    /**
     * Forwards the on/off request to MasterStore with the application context and null as the
     * second argument.
     */
    static void setAirconPower(Activity activity, boolean powerOn) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            masterDataHelper.setAirconPower(activity.getApplicationContext(),null,powerOn);
        }
    }

    static void setAirconIdentity(Activity activity, String selectedAirconId) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            masterDataHelper.setAirconName(activity.getApplicationContext(),null,selectedAirconId);
        }
    }

    /**
     * Callers here already hold the MasterStore lock, so this reads system.rid without taking it
     * again; it returns empty text when rid is null.
     */
    private static String getSystemRid(MasterStore masterDataHelper) {
        String id = "";
        if (masterDataHelper.masterData.system.rid != null) {
            id = masterDataHelper.masterData.system.rid;
        } else
            Log.d(LOG_TAG, "DBG null system rid");
        return id;
    }

    /**
     * Scans every aircon, not just the selected one, and keeps the status with the highest
     * getValue(), starting from noCode. An empty map or all-null statuses give noCode. On a tie
     * the earlier status stays, because only a strictly greater value replaces it.
     */
    public static AirconData.ActivationCodeStatus getActivationCodeStatus() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData.ActivationCodeStatus acs = AirconData.ActivationCodeStatus.noCode;
            for (AirconData aircon : masterDataHelper.masterData.aircons.values()) {
                if (aircon.info.activationCodeStatus != null) {
                    if (aircon.info.activationCodeStatus.getValue() > acs.getValue()) {
                        acs = aircon.info.activationCodeStatus;
                    }
                } else
                    Log.w(LOG_TAG, "DBG null aircon activationCodeStatus for aircon " + aircon.info.uid);
            }
            return acs;
        }
    }

    /**
     * Returns the unit type of the given aircon, or 0 when the aircon or the field is null.
     * Because of that fallback, getBrandName and the zone10 checks always receive a non-null
     * Integer.
     */
    private static Integer getUnitType(AirconData dataAircon) {
        Integer res;
        if ((dataAircon != null) && (dataAircon.info.unitType != null)) {
            res = dataAircon.info.unitType;
        } else {
            Log.w(LOG_TAG, "DBG null aircon zoneStationHasUnitControl for aircon " );
            res = 0;
        }
        return res;
    }

    /**
     * Returns the uid of the given aircon, or empty text when the aircon or uid is absent; this
     * path does not log.
     */
    private static String getAirconUid(AirconData dataAircon) {
        String uid = "";
        if (dataAircon != null) {
            if (dataAircon.info.uid != null) {
                uid = dataAircon.info.uid;
            }
        }
        return uid;
    }

    /**
     * Returns the selected aircon's constant1, or 0 when it is unknown. getConstant2 and
     * getConstant3 below follow the same pattern for their own fields.
     */
    public static Integer getConstant1() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Integer res = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.constant1 != null)
                res = aircon.info.constant1;
            else
                Log.w(LOG_TAG, "DBG null aircon constant1 for aircon ");

            return res;
        }
    }

    public static Integer getConstant2() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Integer res = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.constant2 != null)
                res = aircon.info.constant2;
            else
                Log.w(LOG_TAG, "DBG null aircon constant2 for aircon ");

            return res;
        }
    }

    public static Integer getConstant3() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Integer res = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.constant3 != null)
                res = aircon.info.constant3;
            else
                Log.w(LOG_TAG, "DBG null aircon constant3 for aircon ");

            return res;
        }
    }

    /**
     * Returns the dealer phone number from the system record, or empty text when it is null.
     */
    public static String getDealerPhoneNumber() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String dealerPhoneNumber = "";
            if (masterDataHelper.masterData.system.dealerPhoneNumber != null)
                dealerPhoneNumber = masterDataHelper.masterData.system.dealerPhoneNumber;
            else
                Log.w(LOG_TAG, "DBG null master data system");
            return dealerPhoneNumber;
        }
    }

    /**
     * Reports AppUtils.isDemo(). When it is true, buildAirconReport shows SALES DEMO in place of
     * the firmware version.
     */
    public static Boolean isDemoMode() {
        return AppUtils.isDemo();
    }

    /**
     * Returns the selected aircon's error code passed through AppUtils.sanitizeLabel, or empty
     * text. Callers treat "0000" and "00000" as no error themselves.
     */
    public static String getAirconErrorMessage() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String errorCode = "";
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if ((aircon != null) && (aircon.info.airconErrorCode != null))
                errorCode = AppUtils.sanitizeLabel(aircon.info.airconErrorCode);
            else
                Log.w(LOG_TAG, "DBG null aircon error for aircon" );

            return errorCode;
        }
    }

    /**
     * The filter counts as dirty only when filterCleanStatus equals exactly 1; 0, 2 or null all
     * give false.
     */
    static Boolean isFilterDirty() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.filterCleanStatus != null)
                res = aircon.info.filterCleanStatus.equals(1);
            else
                Log.w(LOG_TAG, "DBG null aircon filter warning for aircon ");

            return res;
        }
    }

    /**
     * Returns the fresh air status of the selected aircon, or FreshAirStatus.none when it is
     * unknown.
     */
    public static AirconData.FreshAirStatus getFreshAirStatus() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData.FreshAirStatus res = AirconData.FreshAirStatus.none;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.freshAirStatus != null)
                res = aircon.info.freshAirStatus;
            else
                Log.w(LOG_TAG, "DBG null aircon freshAirStatus for aircon ");

            return res;
        }
    }

    /**
     * MyZone is valid only within 1 to 10 inclusive, so 0, 11 or null give false.
     */
    public static boolean isMyZoneValid() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            boolean res = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.myZone != null)
                res = (aircon.info.myZone >= 1 && aircon.info.myZone <= 10);
            else
                Log.w(LOG_TAG, "DBG null aircon unitControlTempSetting for aircon " );

            return res;
        }
    }

    /**
     * True only when state is SwitchState.on; a null state or no selected aircon reads as off.
     */
    public static boolean isAirconOn() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            boolean res = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.state != null)
                res = aircon.info.state == SwitchState.on;
            else
                Log.w(LOG_TAG, "DBG null aircon state for aircon " );

            return res;
        }
    }

    /***
     * Whether temperature control is available in dry mode
     * @return boolean enabled
     */
    static boolean isDryTemperatureControlAvailable() {
        // Any non-null, non-zero myZone makes temperature control available without consulting the
        // aircon; otherwise AirconData.isTemperatureControlInDryAvailable decides. Unlike
        // isMyZoneValid, values above 10 also count here.
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon == null) {
                return false;
            }
            if (aircon.info.myZone != null && aircon.info.myZone != 0) {
                return true;
            }
            return aircon.isTemperatureControlInDryAvailable();
        }
    }

    /**
     * Returns only system.logoPIN, or empty text when it is null. buildAirconReport combines it
     * with the other PIN fields.
     */
    public static String getLogoPin() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String res = "";
            if (masterDataHelper.masterData.system.logoPIN != null) {
                res = masterDataHelper.masterData.system.logoPIN;
            }
            return res;
        }
    }

    /**
     * Reads the cached myZoneName, which syncAirconTarget keeps in step with
     * AirconData.getMyZoneZoneName.
     */
    static String getMyZoneName() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String res = "";
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.myZoneName != null)
                res = aircon.info.myZoneName;
            else
                Log.w(LOG_TAG, "DBG null aircon myzone name for aircon ");

            return res;
        }
    }

    /**
     * MyZone setting of the selected aircon, 0 if unknown
     * @return setting
     */
    public static Integer getMyZone() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Integer setting = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.myZone != null)
                setting = aircon.info.myZone;
            else
                Log.w(LOG_TAG, "DBG null aircon unitControlTempSetting for aircon ");

            return setting;
        }
    }

    /**
     * Returns the selected aircon's display name, or empty text. buildAirconReport prints it only
     * when the system has more than one aircon.
     */
    public static String getAirconName() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            String airconName = "";
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.name != null)
                airconName = aircon.info.name;
            else Log.w(LOG_TAG, "DBG null aircon name aircon");
            return airconName;
        }
    }

    public static Integer getNoOfConstants() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Integer numberOfConstants = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.noOfConstants != null)
                numberOfConstants = aircon.info.noOfConstants;
            else
                Log.w(LOG_TAG, "DBG null aircon noOfConstants for aircon ");

            return numberOfConstants;
        }
    }

    /**
     * Returns the zone count of the selected aircon, or 0 when unknown. hasAnyZoneError reads the
     * raw field directly for its loop bound.
     */
    public static Integer getNoOfZones() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Integer numberZones = 0;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.noOfZones != null)
                numberZones = aircon.info.noOfZones;
            else
                Log.w(LOG_TAG, "DBG null aircon noOfZones for aircon ");

            return numberZones;
        }
    }

    /**
     * Returns the quiet night mode enabled flag of the selected aircon; a missing aircon or flag
     * reads as false.
     */
    public static Boolean isQuietNightModeEnabled() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.quietNightModeEnabled != null)
                res = aircon.info.quietNightModeEnabled;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or quietNightModeEnabled!");

            return res;
        }
    }

    /**
     * Returns the quiet night mode running flag of the selected aircon, defaulting to false.
     */
    public static Boolean isQuietNightModeRunning() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.quietNightModeIsRunning != null)
                res = aircon.info.quietNightModeIsRunning;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or quietNightModeIsRunning!");

            return res;
        }
    }

    /**
     * Delegates to AirconData.isAutoFanAvailableAAVersion. isAutoFanAvailable below uses the other
     * availability check on the same aircon.
     */
    public static boolean isAutoFanAvailableAa() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon == null) {
                return false;
            }
            return aircon.isAutoFanAvailableAAVersion();
        }
    }

    /**
     * A non-null airconId looks up that aircon, and null falls back to the selected one. Any
     * lookup that yields no aircon gives false.
     */
    public static Boolean isQuietNightModeRunningFor(String airconId) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData aircon;
            if (airconId != null)
                aircon = masterDataHelper.getAircon(airconId);
            else
                aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.quietNightModeIsRunning != null)
                res = aircon.info.quietNightModeIsRunning;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or quietNightModeIsRunning!");

            return res;
        }
    }

    /**
     * Delegates to AirconData.isAutoFanAvailable; false without a selected aircon.
     */
    public static boolean isAutoFanAvailable() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon == null) {
                return false;
            }
            return aircon.isAutoFanAvailable();
        }
    }

    /**
     * Picks where the set point goes. A myZone of 0 or above 10 sends the degrees to the unit set
     * point. Any other non-null myZone, such as 3, sends them to that zone as a Float, so 24
     * becomes 24.0. A null myZone also uses the unit set point, and nothing happens without a
     * selected aircon.
     */
    static void setTargetTemperature(Context context,Integer degree) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon == null) {
                return;
            }
            if (aircon.info.myZone != null) {
                if (aircon.info.myZone == 0 || aircon.info.myZone > 10) {
                    masterDataHelper.setSetTemp(context, null, degree);
                } else {
                    masterDataHelper.setZoneSetTemp(context, aircon.info.myZone, Float.valueOf(degree.floatValue()));
                }
            } else {
                masterDataHelper.setSetTemp(context,null,degree);
            }
        }
        // Runs after the lock is released. syncAirconTarget takes the lock again to copy the
        // resulting target and MyZone name into the aircon info before listeners are told.
        syncAirconTarget();
        // Broadcasts every time a selected aircon exists. setMyZone, by contrast, broadcasts only
        // when syncAirconTarget reports a change.
        MasterStore.broadcastSystemUpdate(context);
    }

    /**
     * Returns system.myAppRev, or empty text when it is null; buildAirconReport calls it with the
     * lock already held.
     */
    private static String getMyAppRev(MasterStore masterDataHelper) {
        String version = "";
        if (masterDataHelper.masterData.system.myAppRev != null) {
            version = masterDataHelper.masterData.system.myAppRev;
        } else
            Log.d(LOG_TAG, "DBG null myAppRev");
        return version;
    }

    /**
     * An error is present in three cases, and each one needs a selected aircon. The first is that
     * zone 1 has the bit with value 4 set. The second is a non-empty aircon error code other than
     * "0000" or "00000". The third is a non-null system TSP error that is not noError.
     * isZone1InError re-enters the same monitor.
     */
    public static boolean isAirconErrorPresent() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            boolean result = false;
            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null &&
                        (isZone1InError() ||
                    (aircon.info.airconErrorCode != null && !aircon.info.airconErrorCode.isEmpty()
                            && !aircon.info.airconErrorCode.equals("0000") &&
                            !aircon.info.airconErrorCode.equals("00000"))
                    || (masterDataHelper.masterData.system.tspErrorCode != null && masterDataHelper.masterData.system.tspErrorCode != TspErrorCode.noError)))
                result = true;

            return result;
        }
    }

    /**
     * Builds one "Label: versionName (status)" line per companion package. CommonFuncs supplies
     * the version name and an int code that describeStatus turns into text. Anywair builds list
     * two packages; the others list seven, plus one extra line when AAService v1 is running.
     */
    private static String buildDiagnosticsReport(Context context) {
        CommonFuncs common = new CommonFuncs();
        String s1;
        if (AppUtils.isAnywair()) {
            int fgAssistStatus = common.getVersionCodeOrStatus(context, "com.dair.fgassist");
            s1 = "FGAssist: " + common.getVersionName(context, "com.dair.fgassist") + " (" + common.describeStatus(fgAssistStatus) + ")\n";
            int fgserviceStatus = common.getVersionCodeOrStatus(context, "com.dair.FGWakeUp");
            s1 = s1 + "FGWakeUp: " + common.getVersionName(context, "com.dair.FGWakeUp") + " (" + common.describeStatus(fgserviceStatus) + ")\n";
        } else {

            int aaserviceStatus = common.getVersionCodeOrStatus(context, "com.renrilin.advantage.aaservice");
            s1 = "AAService: " + common.getVersionName(context, "com.renrilin.advantage.aaservice") + " (" + common.describeStatus(aaserviceStatus) + ")\n";
            if (common.isRunningOnAaServiceV1(context)) {
                s1 += "AAService v1 is running\n";
            }
            int aaserviceStatus2 = common.getVersionCodeOrStatus(context, "com.renrilin.advantage.aaservice2");
            s1 += "AAService2: " + common.getVersionName(context, "com.renrilin.advantage.aaservice2") + " (" + common.describeStatus(aaserviceStatus2) + ")\n";

            int wacaStatus = common.getVersionCodeOrStatus(context, "com.advantage.air.aamyapp");
            s1 += "WACA: " + common.getVersionName(context, "com.advantage.air.aamyapp") + " (" + common.describeStatus(wacaStatus) + ")\n";

            int waca2Status = common.getVersionCodeOrStatus(context, "com.advantage.air.aamyapp2");
            s1 += "WACA2: " + common.getVersionName(context, "com.advantage.air.aamyapp2") + " (" + common.describeStatus(waca2Status) + ")\n";

            int aaconfigStatus = common.getVersionCodeOrStatus(context, "com.renrilin.advantage.aaconfig");
            s1 += "AAConfig: " + common.getVersionName(context, "com.renrilin.advantage.aaconfig") + " (" + common.describeStatus(aaconfigStatus) + ")\n";

            int aaconfigStatus2 = common.getVersionCodeOrStatus(context, "com.renrilin.advantage.aaconfig2");
            s1 += "AAConfig2: " + common.getVersionName(context, "com.renrilin.advantage.aaconfig2") + " (" + common.describeStatus(aaconfigStatus2) + ")\n";

            int tapTapToWakeStatus = common.getVersionCodeOrStatus(context, "com.renrilin.advantage.aawakeupscreen");
            s1 += "TapTapToWake: " + common.getVersionName(context, "com.renrilin.advantage.aawakeupscreen") + " (" + common.describeStatus(tapTapToWakeStatus) + ")\n";
        }
        // Every build ends with the Google Play Services line, which gets a version name but no
        // status code.
        String s2 = s1 + "Google Play Services: " + common.getVersionName(context, "com.google.android.gms") + "\n";

        return s2;
    }

    /**
     * True for a zone10 build whose unit type equals 0x1A (26). A null aircon has type 0 and so
     * gives false.
     */
    public static Boolean isZone10UnitType26(AirconData dataAircon) {
        return ((ActivityMain.getAppPackageName().contains("zone10")) && getUnitType(dataAircon).equals(0x1A));
    }

    /**
     * True for a zone10 build with a unit type other than 0x1A and 0. getUnitType also returns 0
     * for a missing aircon or field, so those cases give false too.
     */
    public static Boolean isZone10ControllableUnit(AirconData dataAircon) {
        return ((ActivityMain.getAppPackageName().contains("zone10")) && !getUnitType(dataAircon).equals(0x1A) && !getUnitType(dataAircon).equals(0));
    }

    /**
     * A plan for a unit the app cannot switch (zone10 unit type 0x1A) has a start time only; its
     * stop time is derived from the start.
     */
    public static boolean isStartTimeOnly(AirconData dataAircon) {
        return isZone10UnitType26(dataAircon);
    }

    /**
     * A zone10 unit the app has no power control for (type 0x1A: the zones screen shows no power
     * row) has to be running for the zones to work, so it is switched on when found off.
     */
    public static boolean needsPowerOn(AirconData dataAircon) {
        // The && short-circuit keeps a null aircon from reaching the state read, because
        // isZone10UnitType26 is false for it. A null state counts as not on.
        return isZone10UnitType26(dataAircon) && dataAircon.info.state != SwitchState.on;
    }


    /**
     * Assembles device and connectivity lines. Network, stored system, device id and token lines
     * appear only when AAService is not installed.
     */
    public static String buildDeviceReport(Context context) {
        String resp = "Android Version: " + Build.VERSION.RELEASE;
        resp += "\ndevice:" + getManufacturerName() + " " + Build.MODEL;
        resp += "\nApp Version: 15.834";
        try {
            // Decides from the fixed version text whether to append the bracketed build number.
            // For 15.834 the fraction is about 0.834, times 100 about 83.4, which rounds to 83. 83
            // is odd, so the number is appended; an even rounded value would append nothing.
            double version = Double.valueOf("15.834");
            int whole = (int) version;
            double decimal = version - whole;
            decimal *= 100;
            if (((int) Math.round(decimal) % 2) != 0) {
                resp += "(" + 7834 + ")";
            }
        } catch (NumberFormatException e) {
            AppUtils.logException(e);
        }
        // The service revision and TSP model are read from the store under its lock. Anywair
        // builds label the revision FGAssist and leave out the TSP model.
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            if (AppUtils.isAnywair()) {
                resp += "\nFGAssist Version: " + masterDataHelper.getAaServiceRev();
            } else {

                resp += "\nAAService Version: " + masterDataHelper.getAaServiceRev();
                resp += "\nTSP Model: " + masterDataHelper.getTspModel();
            }
        }
        if (!HardwareDetector.isAaserviceInstalled(context)) {
            resp += "\nWifi connected: ";
            // WiFi counts as connected when BaseActivity.ipAddress holds non-empty text.
            resp += (!BaseActivity.ipAddress.get().isEmpty()==true) ? "yes":"no";
            resp += "\nmobile connected: ";
            resp += (BaseActivity.isMobileNetwork==true) ? "yes":"no";
            resp += "\ninternet found:";
        }
        if (!HardwareDetector.isAaserviceInstalled(context)) {
            resp += "\nconnected via: ";
            // An appState value of 5 prints Internet; every other value prints WiFi.
            resp += (MasterStore.appState.get() == 5) ? "Internet" : "WiFi";

            resp += "\n\n# stored systems: " + RemoteSystemStore.getInstance(context).getSystemCount();

            resp += "\ndevice id: " + FirebaseComms.userId.get();
            // Shows at most the first 8 characters of the FCM token; a shorter token, such as one
            // of 6 characters, is printed whole.
            resp += "\nnid: " + (FirebaseComms.fcmToken.get().length() > 8 ? FirebaseComms.fcmToken.get().substring(0, 8) : FirebaseComms.fcmToken.get());
        }
        resp += "\ndevice ip: " + getDeviceIp();
        // The country code comes from the configuration's locale, or is empty text when that
        // locale has no country.
        resp += "\ndevice country: " + context.getResources().getConfiguration().locale.getCountry();
        // The TSP/Phone label and the MIRROR/MAIN value after it come from separate checks, which
        // join into one line such as "Phone type: MAIN".
        if (DeviceType.isTsp()) { //tsp
            resp += "\nTSP type: ";
        } else { //android device
            resp += "\nPhone type: ";
        }
        if (HardwareDetector.isAaconfigPresent(context)) {
            resp += "MIRROR";
        } else {
            resp += "MAIN";
        }
        if (DeviceType.isTsp()) { //tsp
            resp += "\nSerial number: " + AppUtils.getSerialNumber()
                    + "-" + AppUtils.getProductVersion();
        }
        // Both branches print the same WLAN MAC source; only the label changes with AAService
        // presence.
        if (!HardwareDetector.isAaserviceInstalled(context)) {
            resp += "\nphone mac: " + AppUtils.getWlanMacAddress();
        } else {
            resp += "\nTSP mac: " + AppUtils.getWlanMacAddress();
        }
        resp += "\nSSid: " + getWifiSsid(context);
        return resp;
    }

    /**
     * Returns the flag directly from inside the lock; false when there is no aircon or no flag.
     */
    public static boolean isAaAutoFanModeEnabled() {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.aaAutoFanModeEnabled != null)
                return aircon.info.aaAutoFanModeEnabled;
            else
                return false;
        }
    }


    /**
     * The enabled check reads the selected aircon, while the running flag is read from airconId's
     * aircon, or from the selected one when airconId is null. Both flags must be true.
     */
    public static Boolean isClimateControlModeRunningFor(String airconId) {
        Boolean result = false;
        if (isClimateControlModeEnabled() ) {
            synchronized (MasterStore.class) {
                MasterStore masterDataHelper = MasterStore.getInstance();

                AirconData aircon;
                if (airconId != null)
                    aircon = masterDataHelper.getAircon(airconId);
                else
                    aircon = masterDataHelper.getSelectedAircon();
                if (aircon != null && aircon.info.climateControlModeIsRunning != null
                        && aircon.info.climateControlModeIsRunning == true)
                    result = true;
            }
        }
        return result;
    }

    /**
     * The whole body is built under one lock. buildAirconList's temporary changes to the selected
     * aircon therefore happen while other code synchronizing on MasterStore.class waits. Sections
     * follow in order: blank contact fields, package diagnostics, device, things flags, then one
     * report per aircon.
     */
    public static String buildSupportEmailBody(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            String email = "Please write your name and phone number below:\n\n" +
                "Name: \n" +
                "Phone: \n" +
                "Message: \n\n\n\n\n\n" +
                "------------------------------------------------------------\n"+
                "The information below is to help us help you.\n\n";
            email += buildDiagnosticsReport(context);
            email += "\n" + buildDeviceReport(context) + "\n" + buildThingsReport(context) + "\n" + buildAirconList(context, masterDataHelper);
            return email;
        }
    }

    /**
     * Get the SSID of the WiFi the device is connected to.
     *
     * @param context Context
     * @return SSID
     */
    private static String getWifiSsid(Context context) {
        // Returns empty text without a context, without a WifiManager, or when the supplicant
        // state is not COMPLETED. The platform's placeholder containing "unknown ssid" is also
        // mapped to empty text.
        String ssid = "";
        if (context != null) {
            WifiManager wifiManager = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    ssid = wifiInfo.getSSID();
                    if (ssid.contains("unknown ssid"))
                        ssid = "";
                }
            }
        }
        return ssid;
    }

    /**
     * A non-null airconId selects that aircon for the lookup and null uses the selected one; a
     * missing aircon or flag gives false.
     */
    public static Boolean isQuietNightModeEnabledFor(String airconId) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData aircon;
            if (airconId != null)
                aircon = masterDataHelper.getAircon(airconId);
            else
                aircon = masterDataHelper.getSelectedAircon();
            if (aircon != null && aircon.info.quietNightModeEnabled != null)
                res = aircon.info.quietNightModeEnabled;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or quietNightModeEnabled!");

            return res;
        }
    }

    /**
     * Returns the master id for appendAppInfo, or empty text when it is null; the caller already
     * holds the lock.
     */
    private static String getMid(MasterStore masterDataHelper) {
        String masterID = "";
        if (masterDataHelper.masterData.system.mid != null) {
            masterID = masterDataHelper.masterData.system.mid;
        } else
            Log.d(LOG_TAG, "DBG null system mid");
        return masterID;
    }

    /**
     * Returns the minutes left before the aircon turns off, or 0 when unknown.
     * updateCountdownLabel therefore reads a missing value as no countdown.
     */
    private static Integer getCountDownToOff(AirconData dataAircon) {
        Integer res;
        if ((dataAircon != null) && (dataAircon.info.countDownToOff != null)) {
            res = dataAircon.info.countDownToOff;
        } else {
            Log.w(LOG_TAG, "DBG null aircon countDownToOff for aircon " );
            res = 0;
        }
        return res;
    }

    /**
     * Updates the in-memory name and MasterStore only when the name differs or the stored one is
     * null, so repeating the current name makes no store call. A null argument against an existing
     * name counts as different and is written.
     */
    public static void setSystemName(Context context, String name) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            if ((masterDataHelper.masterData.system.name == null) ||
                    (!masterDataHelper.masterData.system.name.equals(name)))  {
                masterDataHelper.masterData.system.name = name;
                masterDataHelper.setSystemName(context, name);
            }
        }
    }

    /**
     * Returns the minutes left before the aircon turns on, or 0 when the aircon or field is
     * missing.
     */
    private static Integer getCountDownToOn(AirconData dataAircon) {
        Integer res;
        if ((dataAircon != null) && (dataAircon.info.countDownToOn != null)) {
            res = dataAircon.info.countDownToOn;
        } else {
            Log.w(LOG_TAG, "DBG null aircon countDownToOn for aircon " );
            res = 0;
        }
        return res;
    }

    /**
     * Anywair builds report only the TSP ip and id. Other builds add brand, hasAircon, hasLights,
     * the update flag, postcode and the first Hue bridge. Null flags leave their label with
     * nothing after it.
     */
    public static String buildSystemReport(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            AirconData aircon = masterDataHelper.getSelectedAircon();

            String resp = "";
            if (AppUtils.isAnywair()) {
                resp += "TSP ip: " + getTspIpAddress() + "\n";
                resp += "TSP id: " + getSystemRid(masterDataHelper);
            } else {
                // getBrandName receives the unit type here. A listed type prints its brand name,
                // and an unlisted one, say 20, prints "20".
                resp += "unit: " + getBrandName(getUnitType(aircon));
                resp += "\nhasAircon: ";
                if (masterDataHelper.masterData.system.hasAircons != null)
                    resp += (masterDataHelper.masterData.system.hasAircons == true) ? "yes" : "no";

                resp += "\nhasLights: ";
                if (masterDataHelper.masterData.system.hasLights != null)
                    resp += (masterDataHelper.masterData.system.hasLights == true) ? "yes" : "no";

                resp += "\nTSP ip: " + getTspIpAddress();
                resp += "\nTSP update needed: ";
                // Only a true needsUpdate prints yes; false or null leave the value blank.
                if (masterDataHelper.masterData.system.needsUpdate != null && masterDataHelper.masterData.system.needsUpdate == true)
                    resp += "yes";
                resp += "\nTSP id: " + getSystemRid(masterDataHelper);

                if (masterDataHelper.masterData.system.postCode != null)
                    resp += ("\npostcode: " + masterDataHelper.masterData.system.postCode);
                String bridge;
                // Only the first entry of hueBridgesOrder is reported. Its ip is added only when
                // the bridge map holds that entry with a non-null address.
                if (masterDataHelper.masterData.myAddOns.hueBridgesOrder.size() > 0) {
                    bridge = masterDataHelper.masterData.myAddOns.hueBridgesOrder.get(0);
                    if (bridge != null) {
                        resp += "\nHue Bridge id: " + bridge;
                        HueBridge br = masterDataHelper.masterData.myAddOns.hueBridges.get(bridge);
                        if ((br != null) && (br.ipAddress != null)) {
                            resp += "\nHue Bridge ip: " + br.ipAddress;
                        }
                    }
                }
            }

            return resp;
        }
    }

    /**
     * Formats the firmware as major.minor, so 9 and 3 give "9.3". The result is "0.0" when either
     * part or the aircon is missing.
     */
    private static String getFirmwareVersion(AirconData aircon) {
        String version = "0.0";
        if ((aircon != null) && (aircon.info.cbFWRevMajor != null) && (aircon.info.cbFWRevMinor != null))
            version = aircon.info.cbFWRevMajor + "." + aircon.info.cbFWRevMinor;
        else
            Log.w(LOG_TAG, "DBG null aircon firmware version for aircon " );
        return version;
    }

    /**
     * Anywair builds get a lone newline. Other builds list five yes/no flags from the system
     * record, each left blank when null.
     */
    public static String buildThingsReport(Context context) {
        String info = "\n";
        if (!AppUtils.isAnywair()) {
            synchronized (MasterStore.class) {
                MasterStore masterDataHelper = MasterStore.getInstance();
                info = "\nhasThings: ";
                if (masterDataHelper.masterData.system.hasThings != null)
                    info += (masterDataHelper.masterData.system.hasThings == true) ? "yes" : "no";
                info += "\nhasThingsBOG: ";
                if (masterDataHelper.masterData.system.hasThingsBOG != null)
                    info += (masterDataHelper.masterData.system.hasThingsBOG == true) ? "yes" : "no";
                info += "\nhasThingsLight: ";
                if (masterDataHelper.masterData.system.hasThingsLight != null)
                    info += (masterDataHelper.masterData.system.hasThingsLight == true) ? "yes" : "no";
                info += "\ndrawLightsTab: ";
                if (masterDataHelper.masterData.system.drawLightsTab != null)
                    info += (masterDataHelper.masterData.system.drawLightsTab == true) ? "yes" : "no";
                info += "\ndrawThingsTab: ";
                if (masterDataHelper.masterData.system.drawThingsTab != null)
                    info += (masterDataHelper.masterData.system.drawThingsTab == true) ? "yes" : "no";
            }
        }

        return info;
    }

    /**
     * Sends a Program holding only the snapshot id and delete=true through updateSnapshot; a null
     * id does nothing.
     */
    static void deleteSnapshot(Activity activity, String id) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            if (id != null) {
                Program program = new Program();
                program.snapshotId = id;
                program.delete = true;
                masterDataHelper.updateSnapshot(activity.getApplicationContext(), program);
            }
        }
    }

    /**
     * Calls getCurrentAirconId first only for its side effect. That makes sure a selected key
     * exists, so getSelectedAircon below returns an aircon whenever any is known.
     */
    public static String buildAirconReport(Context context) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            getCurrentAirconId();
            String resp = "";
            AirconData dataAircon = masterDataHelper.getSelectedAircon();
            // The name line appears only when noOfAircons is above 1.
            if (masterDataHelper.masterData.system.noOfAircons != null && masterDataHelper.masterData.system.noOfAircons > 1) {
                resp += "aircon name: " + getAirconName() + "\n";
            }
            // Error codes "0000" and "00000" are reported as None, matching the rule in
            // isAirconErrorPresent.
            resp += "AC error code: ";
            //if there is an aircon error show it
            if ((!getAirconErrorMessage().isEmpty()) && !getAirconErrorMessage().equals("0000") && !getAirconErrorMessage().equals("00000")) {
                resp += AppUtils.sanitizeLabel(getAirconErrorMessage());
            } else {
                resp += "None";
            }
            resp += "\nTSP error code: ";
            //if there is tsp error show it
            if ((!AppUtils.getErrorCode(context).isEmpty()) && (!AppUtils.getErrorCode(context).equals(TspErrorCode.noError))) {
                resp += AppUtils.sanitizeLabel(AppUtils.getErrorCode(context));
            } else {
                resp += "None";
            }
            if (!AppUtils.isAnywair()) {
                resp += "\nCB Type: " + getCbTypeName(dataAircon);
            }
            resp += "\nsystem ver: " + getMyAppRev(masterDataHelper);
            resp += "\nsystem CB ver: ";
            if (isDemoMode()) {
                resp += "SALES DEMO";
            } else {
                resp += getFirmwareVersion(dataAircon);
            }
            // The master UID appears only outside Anywair builds and only when mid is set.
            if (masterDataHelper.masterData.system.mid != null && !AppUtils.isAnywair()) {
                resp += "\nmaster UID: " + masterDataHelper.masterData.system.mid;
            }
            if (!AppUtils.isAnywair()) {
                resp += "\naircon UID: " + getAirconUid(dataAircon);
                resp += "\nMyZone is: " + getMyZone();

                String pinsStr = "";
                int pinsDisplayed = 0;
                // With the MyPlace or MyLights feature, every non-null PIN is joined with dots and
                // tagged (P), (A) or (L), giving for example p(P).a(A).l(L), or just a(A) when
                // only logoPIN is set. Otherwise only logoPIN is shown, and string concatenation
                // prints a null one as the text null.
                if (AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_PLACE) || AppUtils.isFeatureAvailable(AppUtils.AppFeature.MY_LIGHTS)) {
                    //display all the keys
                    if (masterDataHelper.masterData.system.myPlaceLogoPIN != null) {
                        pinsStr += masterDataHelper.masterData.system.myPlaceLogoPIN + "(P)";
                        pinsDisplayed++;
                    }

                    if (masterDataHelper.masterData.system.logoPIN != null) {
                        if (pinsDisplayed > 0) {
                            pinsStr += ".";
                        }
                        pinsStr += masterDataHelper.masterData.system.logoPIN + "(A)";
                        pinsDisplayed++;
                    }
                    if (masterDataHelper.masterData.system.myLightsLogoPIN != null) {
                        if (pinsDisplayed > 0) {
                            pinsStr += ".";
                        }
                        pinsStr += masterDataHelper.masterData.system.myLightsLogoPIN + "(L)";
                    }
                } else {
                    pinsStr = masterDataHelper.masterData.system.logoPIN;
                }
                resp += "\nDealer code: " + pinsStr;
            }
            // The system type line is written only when an aircon is selected and a type is known;
            // "MyAir5" is shown as MyPlace.
            String sysType = masterDataHelper.getSysType();
            if (dataAircon != null && sysType != null) {
                if (sysType.equals("MyAir5")) {
                    resp += "\nsystem type: MyPlace";
                } else {
                    resp += " \nsystem type: " + sysType;
                }
            }
            // VAMS builds add FeatureGate's current detection mode.
            if (AppUtils.isVams()) {
                resp += "\nvams detection mode: " + FeatureGate.vamsDetectionMode.get();
            }
            return resp;
        }
    }

    /**
     * Copies the given program into a fresh Program through update before passing it to
     * updateSnapshot; a null program sends nothing.
     */
    static void sendSnapshotUpdate(Context context, Program program) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            if (program != null) {
                //just send the values of the program being set
                Program prog2 = new Program();
                prog2.update(program);
                masterDataHelper.updateSnapshot(context, prog2);
            }
        }
    }

    /**
     * Builds a separate AirconData whose info carries only the activation action, the unlock code
     * and a zero activation time. It serializes that with gsonForSendingExternally and posts it as
     * the body "json=..." to the setActivation request. It reads no shared store state, so it
     * takes no lock.
     */
    public static void sendActivationCode(Activity ma, String act_code, AirconData.ActivationAction action) {/* send setActivation cmd */
        AirconData w = new AirconData("00000");
        w.info.setActivationCode = action;
        w.info.unlockCode = act_code;
        w.info.setActivationTime = 0;
        String json = w.gsonForSendingExternally.toJson(w);
        Log.d(LOG_TAG,"DBG DB sending activation json");
        AppUtils.sendRequest(ma,"setActivation", "json=" + json);
    }

    /**
     * Forwards the fresh air status with the application context; no sync or broadcast follows.
     */
    static void setFreshAirStatus(Activity activity, AirconData.FreshAirStatus freshAirOn) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            masterDataHelper.setFreshAirStatus(activity.getApplicationContext(),null,freshAirOn);
        }
    }

    /**
     * Unlike the other methods that take an aircon id, a null airconId is passed straight to
     * getAircon instead of falling back to the selected aircon.
     */
    public static Boolean isAaAutoFanModeEnabledFor(String airconId) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            Boolean res = false;
            AirconData dataAircon = masterDataHelper.getAircon(airconId);
            if (dataAircon != null && dataAircon.info.aaAutoFanModeEnabled != null)
                res = dataAircon.info.aaAutoFanModeEnabled;
            else
                Log.v(LOG_TAG,"Null masterdata or dataAircon or aaAutoFanModeEnabled!");

            return res;
        }
    }

    /**
     * Sets MyZone, then recomputes the cached MyZone name and target. The local broadcast goes out
     * only when syncAirconTarget reports a change, and it is sent while the lock is still held.
     */
    static void setMyZone(Activity activity, Integer airconZoneIndex) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            masterDataHelper.setMyZone(activity.getApplicationContext(), null, airconZoneIndex);

            if (syncAirconTarget()) {
                Intent intent = new Intent("com.renrilin.advantage.systemDataUpdate");
                // LocalBroadcastManager delivers only within this app process.
                LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Appends the app name, device model and master id to the given text
     * @param userInputEmail text to extend
     * @return text with app name, model and master id
     */
    public static String appendAppInfo(String userInputEmail) {
        // The first matching substring in this order wins, so a package containing both "myair5"
        // and "zone10" is named MyPlace. No match leaves the name empty, which puts two spaces
        // before the model.
        String appName = "";
        if (ActivityMain.getAppPackageName().contains("myair5")) {
            appName = "MyPlace";
        } else if (ActivityMain.getAppPackageName().contains("ezone")) {
            appName = "e-zone";
        } else if (ActivityMain.getAppPackageName().contains("vams")) {
            appName = "vams";
        } else if (ActivityMain.getAppPackageName().contains("zone10")) {
            appName = "zone10e";
        } else if (ActivityMain.getAppPackageName().contains("myair4")) {
            appName = "MyAir4";
        } else if (ActivityMain.getAppPackageName().contains("anywair")) {
            appName = "anywAiR";
        }
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            userInputEmail += " " + appName;
            userInputEmail += " " + Build.MODEL;
            userInputEmail += " MID:" + getMid(masterDataHelper);
        }
        return userInputEmail;
    }

    // copies the MyZone name and target temperature into the aircon info,
    // returns true if either of them changed
    public static boolean syncAirconTarget() {
        // Null stored values count as changed. The name is checked first, and a change there is
        // only recorded in doAll. The temperature check then returns true on its own change, or
        // returns doAll when the temperature is unchanged. For example, an unchanged name with
        // 22.0 replacing 21.0 gives true, and both unchanged give false.
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData dataAircon = masterDataHelper.getSelectedAircon();
            if (dataAircon == null) {
                return false;
            }
            Float targetTemp = dataAircon.getTargetTemperature();
            String myZoneName = dataAircon.getMyZoneZoneName();
            boolean doAll = false;
            if (dataAircon.info.myZoneName == null ||
                    !dataAircon.info.myZoneName.equals(myZoneName)) {
                dataAircon.info.myZoneName = myZoneName;
                doAll = true;
            }
            if (dataAircon.info.myAirTargetTemperature == null ||
                    !dataAircon.info.myAirTargetTemperature.equals(targetTemp)) {
                dataAircon.info.myAirTargetTemperature = targetTemp;
            } else {
                //no change to the temperature
                return doAll;
            }
            return true;
        }
    }

    /**
     * Rounds upward past the input. Under 180 minutes the result is the next multiple of 30 above
     * the value, so 0 becomes 30, 45 becomes 60 and 60 becomes 90. From 180 it is the second
     * multiple above, so 180 and 200 both become 240. Results above 720 are clamped, so 690 gives
     * 720.
     */
    private static int roundToHalfHour(int minutes) {
        int nearestTenMinutes;
        if (minutes < 180) {
            nearestTenMinutes = ((minutes + 30) / 30) * 30;
        } else {
            nearestTenMinutes = ((minutes + 60) / 30) * 30;
        }
        if (nearestTenMinutes > 720) {
            return 720;
        }
        return nearestTenMinutes;
    }

    /**
     * Forwards the climate mode; unlike the temperature setters, it does not call
     * syncAirconTarget.
     */
    static void setMode(Activity activity, ClimateMode climateMode) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            masterDataHelper.setMode(activity.getApplicationContext(),null,climateMode);
        }
    }

    /**
     * Maps cbType codes 1, 2, 50 and 51 to labels; any other code, or a null field, gives empty
     * text.
     */
    private static String getCbTypeName(AirconData dataAircon) {
        String cbType = "";
        if ((dataAircon != null) && (dataAircon.info.cbType != null)) {
            switch (dataAircon.info.cbType) {
                case 1:
                    cbType = "CB";
                    break;
                case 2:
                    cbType = "CBZ";
                    break;
                case 50:
                    cbType = "CB_FUJITSU";
                    break;
                case 51:
                    cbType = "CBZ_FUJITSU";
                    break;
            }
        } else
            Log.w(LOG_TAG, "DBG null aircon cb type for aircon ");
        return cbType;
    }

    /**
     * Forwards the fan speed with the application context and null as the second argument; no sync
     * or broadcast follows.
     */
    static void setFanSpeed(Activity activity, FanSpeed fanSpeed) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            masterDataHelper.setFanSpeed(activity.getApplicationContext(),null,fanSpeed);
        }
    }

    /**
     * Fixed lower limit of 16 degrees, independent of the selected aircon.
     */
    static float getMinTemperature() {
        return 16.0F;
    }

    /**
     * Delegates to AirconData.isZoneConstant for the given zone; false without a selected aircon.
     */
    static boolean isZoneConstant(int zone) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();

            AirconData aircon = masterDataHelper.getSelectedAircon();
            if (aircon == null) {
                return false;
            }
            return aircon.isZoneConstant(zone);
        }
    }

    /**
     * Temporarily selects each aircon key so that buildFullReport and getRfSysId, which read the
     * selected aircon, describe that unit. Afterwards it restores the key that was selected
     * before, even if that key was null. With no aircons the output is just "No Aircon found".
     */
    private static String buildAirconList(Context context, MasterStore masterDataHelper) {
        StringBuilder str = new StringBuilder("\n");
        String oldAirconKey = masterDataHelper.getSelectedAirconKey();
        boolean error = true;
        for (String key  : masterDataHelper.masterData.aircons.keySet()) {
            masterDataHelper.setSelectedAirconKey(key);
            str.append(AirconSupport.buildFullReport(context));
            str.append("\n");
            str.append("RFID: ").append(getRfSysId()).append("\n\n");
            // error stays true only when the loop never ran, meaning the aircon map was empty.
            error = false;
        }
        if (error) {
            str = new StringBuilder("No Aircon found\n");
        }
        masterDataHelper.setSelectedAirconKey(oldAirconKey);
        return str.toString();
    }

    /**
     * Codes 17, 18, 19 and 25 map to brand names, and any other value comes back as its decimal
     * text. The argument must be non-null, which getUnitType's 0 fallback provides in
     * buildSystemReport.
     */
    public static String getBrandName(Integer cbType) {
        String res = cbType.toString();
        switch (cbType) {
            case 17 : res = "Daikin";
                break;
            case 18 : res = "Panasonic";
                break;
            case 19 : res = "Fujitsu";
                break;
            case 25 : res = "Samsung DVM";
                break;
        }
        return res;
    }

    /**
     * Puts the aircon report first, then the system report; both read the currently selected
     * aircon.
     */
    public static String buildFullReport(Context context) {
        return buildAirconReport(context) + "\n" + buildSystemReport(context);
    }

    /**
     * When airconId is given, the selected aircon switches to it and the switch persists. With
     * turnOn false, the on-countdown advances by roundToHalfHour and the off-countdown is cleared;
     * with turnOn true, the reverse happens. Repeated taps from no countdown therefore step 30, 60
     * and so on to 180, then 240, 300 and onward, up to 720 minutes.
     */
    static void applyCountdownTimer(Context context, boolean turnOn, String airconId, AutoScaleTextView3 countDownText, View countdownTimerButton) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            if (airconId != null) {
                masterDataHelper.setSelectedAirconKey(airconId);
            }
            AirconData aircon = masterDataHelper.getSelectedAircon();
            Integer minutesOff = getCountDownToOff(aircon);
            Integer minutesOn = getCountDownToOn(aircon);
            if (!turnOn) {
                Integer nearestHalfHour = roundToHalfHour(minutesOn);
                if (nearestHalfHour > 720) {
                    nearestHalfHour = 720;
                }
                minutesOn = nearestHalfHour;
                minutesOff = 0;
            } else {
                Integer nearestHalfHour = roundToHalfHour(minutesOff);
                if (nearestHalfHour > 720) {
                    nearestHalfHour = 720;
                }
                minutesOn = 0;
                minutesOff = nearestHalfHour;

            }
            // Writes both timers in one call, then refreshes the label from whatever the store now
            // holds. Passing null to updateCountdownLabel keeps the selection just made.
            masterDataHelper.setCountDownTimers(context, null,minutesOn,minutesOff);
            updateCountdownLabel(null,countDownText,countdownTimerButton);
        }
    }

    /**
     * An on-countdown takes precedence, so when both timers are positive only "ON in" is shown.
     * While a countdown runs, the timer button is hidden. With both timers at zero the button is
     * shown again and the text is left as it was.
     */
    static void updateCountdownLabel(String airconId, AutoScaleTextView3 countDownText, View countdownTimerButton) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            if (airconId != null) {
                masterDataHelper.setSelectedAirconKey(airconId);
            }
            AirconData aircon = masterDataHelper.getSelectedAircon();
            Integer countDownToOn = getCountDownToOn(aircon);
            Integer countDownToOff = getCountDownToOff(aircon);
            if (countDownToOn > 0) {
                countDownText.setText("ON in\n" + AppUtils.formatDuration(countDownToOn));
                countdownTimerButton.setVisibility(View.INVISIBLE);
            } else if (countDownToOff > 0) {
                countDownText.setText("OFF in\n" + AppUtils.formatDuration(countDownToOff));
                countdownTimerButton.setVisibility(View.INVISIBLE);
            } else {
                countdownTimerButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroes both countdowns. Once that is stored, updateCountdownLabel shows the timer button
     * again; a given airconId also stays selected afterwards.
     */
    static void clearCountdownAndUpdate(Context context, String airconId, AutoScaleTextView3 countDownText, View countdownTimerButton) {
        synchronized (MasterStore.class) {
            MasterStore masterDataHelper = MasterStore.getInstance();
            if (airconId != null) {
                masterDataHelper.setSelectedAirconKey(airconId);
            }

            masterDataHelper.setCountDownTimers(context, null,0,0);
            updateCountdownLabel(null,countDownText,countdownTimerButton);
        }
    }
}
