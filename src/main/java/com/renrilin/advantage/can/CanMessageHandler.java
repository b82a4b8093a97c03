/*
 * Bridges aircon control boards and the app's stored model: it parses hex CAN frames into
 * AirconInfo fields, builds the hex frames sent back (state, zone configuration, error request,
 * activation), and runs periodic jobs for countdown timers, scene schedules, the sunset scene,
 * quiet night, MyAuto, climate control and expiry. Board frames enter through
 * handleAirconCanMessage and JSON requests through processAirconJson and the other JSON entry
 * points. Both kinds of input reach the stored aircon through processAirconUpdate,
 * mergeAirconState and updateAirconInfo, which save through SystemUpdater and notify through
 * ActivityNotifier. Every method here that calls AppDataStore.load does so inside a lock on
 * AppDataStore.class, so jobs and incoming messages do not interleave on the same model. Quiet
 * night backups live in quietNightBackups and the sunset time in sunsetCalendar; both are shared
 * between the jobs that set them and the jobs that read them.
 */
package com.renrilin.advantage.can;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppSettings;
import com.renrilin.advantage.AppUpdateChecker;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.aircon.AirconSupport;
import com.renrilin.advantage.model.AirconData;
import com.renrilin.advantage.model.AirconInfo;
import com.renrilin.advantage.model.AirconState;
import com.renrilin.advantage.model.LightSystem;
import com.renrilin.advantage.model.MasterData;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.model.SceneId;
import com.renrilin.advantage.model.ScheduleUtils;
import com.renrilin.advantage.model.SystemInfo;
import com.renrilin.advantage.model.TspErrorCode;
import com.renrilin.advantage.model.ZoneData;
import com.renrilin.advantage.packages.ClimateMode;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.packages.DeviceType;
import com.renrilin.advantage.packages.FanSpeed;
import com.renrilin.advantage.packages.OpenCloseState;
import com.renrilin.advantage.packages.SwitchState;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Frames are read with parseUidField, parseHexByte and matchesAt from BaseCommandHandler, using
 * character offsets into the hex string. Every parser here treats a null result from them as an
 * invalid field. Field offsets step by two characters, matching the two-digit hex encoding the
 * builders below write.
 */
public class CanMessageHandler extends BaseCommandHandler {
    /**
     * Lazily created singleton. Marking it volatile, together with the double check in
     * getInstance, lets a thread see a fully built handler. reset() drops it, so the next
     * getInstance builds a fresh handler with an empty quietNightBackups and no sunset time.
     */
    private static volatile CanMessageHandler instance = null;
    /**
     * Read by updateNeedsUpdateFlag: while it is true, the system's needsUpdate is published as
     * false no matter which apps are installed. It is static and atomic, so it outlives any single
     * handler until reset() clears it.
     */
    public static final AtomicBoolean systemUpdateFlag = new AtomicBoolean(false);
    /**
     * Publisher for aircon state. Each send site fetches it from DataStore.getInstance() when it
     * finds it null, so it is set on first use. reset() clears it, and the next send fetches it
     * again.
     */
    private static DataStore messageSender = null;

    public final RampConfig dataStore = new RampConfig();
    public final RampV2Config scheduleCache = new RampV2Config();
    /**
     * Quiet night backups keyed by aircon UID. checkQuietNightMode stores a snapshot when quiet
     * night starts. handleAirconCanMessage reloads a persisted one when an aircon whose stored
     * flag says quiet night is running is recreated. restoreBackup reads entries to rebuild the
     * state from before the night. Entries are only put or replaced in this class, so each UID
     * keeps its last backup.
     */
    public final TreeMap<String, AirconData> quietNightBackups = new TreeMap<>();

    private static final String tag = CanMessageHandler.class.getSimpleName();

    /**
     * Today's official sunset as computed by updateSunsetTime. It stays null until coordinates are
     * known, and while it is null checkSunsetSchedule does nothing.
     */
    private Calendar sunsetCalendar;

    /**
     * One Gson instance shared by the JSON entry points for decoding requests into SystemInfo,
     * AirconData or a map of AirconState.
     */
    private Gson gson = new Gson();

    private CanMessageHandler() {
    }

    /**
     * After this call, getInstance builds a new handler, and the static flag and publisher start
     * from scratch. A handler reference already held by a caller keeps its own backups and sunset
     * time.
     */
    public static void reset() {
        instance = null;
        systemUpdateFlag.set(false);
        messageSender = null;
    }

    public static CanMessageHandler getInstance() {
        // The unsynchronised test avoids taking the class lock on every call once the handler
        // exists. The second test, inside the lock, stops two threads that both saw null from each
        // building a handler.
        if (instance == null) {
            synchronized (CanMessageHandler.class) {
                if (instance == null) {
                    instance = new CanMessageHandler();
                }
            }
        }
        return instance;
    }

    // JZ6 - zone configuration message
    private String buildZoneConfigMessage(AirconInfo ai) {
        // Writes each count and constant as two-digit uppercase hex after a fixed prefix and the
        // whole UID. For example, noOfZones 6 with noOfConstants 3 and constants 1, 2 and 0 gives
        // 06 03 01 02 00. A value above 255 would print more digits and shift every later field.
        // filterCleanStatus is reduced to 00 for 0 and 01 for any other value. processAirconUpdate
        // calls this with completed aircon data.
        StringBuilder msg = new StringBuilder("");
        msg.append("07");
        msg.append("01");
        msg.append(ai.uid.substring(0, ai.uid.length()));
        msg.append("01");
        msg.append("11");
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.noOfZones));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.noOfConstants));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.constant1));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.constant2));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.constant3));
        if (ai.filterCleanStatus.equals(0))
            msg.append("00");
        else
            msg.append("01");
        return msg.toString();
    }

    // command 09 02 - aircon activation status
    private String applyActivationStatus(AirconInfo data, String message) {
        // Uses the same pattern as the other parsers: each bad field appends a line to report, and
        // the model changes only when report stays empty, so a frame with any bad field changes
        // nothing. An empty return means success, and handleAirconCanMessage decides validity from
        // that.
        String report = "";
        String uid;
        Integer status;
        Integer unitType;

        uid = parseUidField(message, 4);
        if (uid == null) {
            report += "Rejected CB status message - invalid UID\n";
        }

        // Offset 11 is the first field after the message type, which handleAirconCanMessage
        // matches at offset 9.
        unitType = parseHexByte(message, 11);
        if (unitType == null) {
            report += "Rejected CB status message - invalid unitType\n";
        }

        status = parseHexByte(message, 13);
        // Only 0, 1 and 2 pass, so the default branch of the switch below is reached only with
        // status 2.
        if (status == null || (status < 0) || (status > 2)) {
            report += "Rejected CB status message - invalid activationCodeStatus\n";
        }

        // store to data object
        if (report.equals("")) {
            if (data.uid == null || !data.uid.equals(uid))
                data.uid = uid;

            if (data.unitType == null || !data.unitType.equals(unitType))
                data.unitType = unitType;

            // Compares the stored status with the reported one.
            if (data.activationCodeStatus == null || data.activationCodeStatus.getValue() != status) {
                switch (status) {
                    case 0:
                        data.activationCodeStatus = AirconData.ActivationCodeStatus.noCode;
                        break;
                    case 1:
                        data.activationCodeStatus = AirconData.ActivationCodeStatus.codeEnabled;
                        break;
                    case 2:
                    default:
                        data.activationCodeStatus = AirconData.ActivationCodeStatus.expired;
                        break;
                }
            }
        } else {
            Log.d(tag, report);
        }

        return report;
    }

    // JZ14 - aircon state message
    String buildStateMessage(AirconInfo ai) {
        // setTemp is encoded in half degrees as one hex byte: 22.5 becomes (int) 45, written as
        // 2D. The cast truncates, so 22.3 gives 44, written as 2C, which parseAirconState reads
        // back as 22.0. State, mode and fan are written through getValue(), so callers pass merged
        // or completed data where these are set.
        StringBuilder msg = new StringBuilder("");
        msg.append("07");
        msg.append("01");
        msg.append(ai.uid.substring(0, ai.uid.length()));
        msg.append("05");
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.state.getValue()));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.mode.getValue()));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.fan.getValue()));
        msg.append(String.format(Locale.ENGLISH, "%02X", (int) (ai.setTemp * 2)));
        msg.append(String.format(Locale.ENGLISH, "%02X", ai.myZone));
        // A missing freshAirStatus is sent as 00, the same code parseAirconState turns into
        // FreshAirStatus.none.
        if (ai.freshAirStatus != null)
            msg.append(String.format(Locale.ENGLISH, "%02X", ai.freshAirStatus.getValue()));
        else
            msg.append("00");
        msg.append("00");

        return msg.toString();
    }

    public void checkSunsetSchedule(Context context) {

        // The time and weekday are read once, before the lock, so every check in this run uses the
        // same instant.
        Calendar calendar = Calendar.getInstance();
        int currentTime = ScheduleUtils.getCurrentMinutesOfTheDay(calendar);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        Scene scene = null;

        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            if (sunsetCalendar != null) {
                final FirebaseComms firebase = FirebaseComms.getInstance();
                scene = md.myScenes.getScene(SceneId.SCENE_MY_SUNSET.id);
                if (scene != null) {
                    // The loaded scene's start time is overwritten with the sunset in minutes of
                    // the day; a 19:42 sunset gives 19*60+42 = 1182. sceneIsScheduledAtGivenTime
                    // then decides whether the current minute is that start. The change is made
                    // only on the loaded object and is not saved by this method.
                    scene.startTime = ScheduleUtils.getCurrentMinutesOfTheDay(sunsetCalendar);
                    // every day of the week
                    scene.activeDays = 0x7F;

                    if (Scene.sceneIsScheduledAtGivenTime(scene, currentDay, currentTime) == ScheduleUtils.ScheduleState.startTimeIsScheduled) {
                        // Uses the same sequence as a scheduled scene start in
                        // checkAndRunSceneSchedule: prepare and resolve the scene's aircons, build
                        // one CAN string, send it, then publish the first aircon's state.
                        final DeviceCommandHandler ch = DeviceCommandHandler.getInstance();
                        Scene resolvedInfoScene = ch.resolveSceneAircons(context, ch.prepareSceneAircons(context, scene, md), md);
                        String messageToCan = ch.buildSceneCanMessages(context, resolvedInfoScene);
                        boolean sentToCAN = ch.sendSceneCanMessages(context, messageToCan, resolvedInfoScene, md);
                        if (sentToCAN)
                            Log.d(tag, "checkSunsetSchedule - sending out scene CAN msgs from Scheduler: " + messageToCan);
                        // send the scene's aircon state
                        boolean sentNets = sendSceneAirconState(context, resolvedInfoScene);
                        if (firebase != null) {
                            final StringBuilder builder = new StringBuilder();
                            builder.append("Sunset Scene start");
                            if (sentToCAN)
                                builder.append(", CAN msg sent");
                            if (sentNets)
                                builder.append(", XML msg sent");
                            firebase.sendFormattedMessage(builder.toString(), "T");
                        }
                    }
                }
            }
        }
    }

    public void checkCountDownTimers(Context context) {
        // Each call lowers every positive countdown by one; null or zero counters are idle. The
        // call that moves a counter from 1 to 0 switches the aircon on or off. For example,
        // countDownToOn 3 needs three calls: 3 to 2, 2 to 1, then 1 to 0 with state on. Changes
        // are collected in ag, a blank AirconData for the same UID, so only countdowns and state
        // are requested.
        synchronized (AppDataStore.class) {
            final MasterData md = AppDataStore.load(context);
            Log.d(tag, "DBG checkTimer called");
            boolean somethingChanged = false;
            for (String id : md.aircons.keySet()) {
                boolean publishUpdate = false;
                AirconData ad = md.aircons.get(id);
                AirconData ag = new AirconData(ad.info.uid);
                if (ad.info.countDownToOn != null && ad.info.countDownToOn > 0) {
                    if (ad.info.countDownToOn.equals(1)) {
                        ag.info.state = SwitchState.on;
                        publishUpdate = true;
                    }
                    ag.info.countDownToOn = ad.info.countDownToOn - 1;
                    somethingChanged = true;
                }
                if (ad.info.countDownToOff != null && ad.info.countDownToOff > 0) {
                    if (ad.info.countDownToOff.equals(1)) {
                        publishUpdate = true;
                        ag.info.state = SwitchState.off;
                    }
                    ag.info.countDownToOff = ad.info.countDownToOff - 1;
                    somethingChanged = true;
                }
                // process changes
                if (publishUpdate) {
                    try {
                        // processAirconUpdate sends the frames and publishes the new state. A
                        // CommandException is only logged, and the counter has already reached
                        // zero, so later calls do not trigger this aircon again.
                        processAirconUpdate(context, md, ag, id, false);
                    } catch (CommandException e) {
                        AppUtils.logException(e);
                    }
                    final FirebaseComms firebase = FirebaseComms.getInstance();
                    if (firebase != null) {
                        firebase.sendFormattedMessage("Aircon timer triggered.", "T");
                    }
                }
                // finally update the snapshot
                ad.info.update(ag.info, null);
            }

            // One notification covers every aircon whose counter moved on this call.
            if (somethingChanged)
                ActivityNotifier.getInstance(context).notifyChange(md, "Timer");
        }
    }

    public void refreshSensorPairing(Context context) {
        // Resends every aircon's stored sensor assignments as pairing frames. Each stored aircon
        // is passed as its own request, so sendSensorPairing compares each zone with itself. An
        // aircon with a null UID makes sendSensorPairing throw, which ends the loop.
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            for (AirconData ad : md.aircons.values()) {
                sendSensorPairing(context, md, ad);
            }
        }
    }

    /**
     * Builds a JZ18
     * @param   ai   which aircon needs the message - only the UID is used
     * @return      the JZ18 message to send to get error code, or null if nothing to send
     */
    public String buildErrorCodeRequest(AirconInfo ai) {
        // The UID is placed between a fixed prefix and fixed padding. handleAirconCanMessage sends
        // this right after each valid JZ17 and logs when null comes back.
        if (ai.uid != null) {
            return "0701" + ai.uid + "0700000000000000";
        } else return null;
    }

    // command 09 06 - control board firmware and type
    public String parseCbInfo(AirconInfo data, String message) {
        // Reads firmware major, minor and board type at offsets 11, 13 and 15. Only parsing is
        // checked; there are no range limits. A board type of 3 changes how handleAirconCanMessage
        // sets hasAircons and how it handles error codes.
        String report = "";
        String uid;
        Integer cbFWRevMajor;
        Integer cbFWRevMinor;
        Integer cbType;

        uid = parseUidField(message, 4);
        if (uid == null) {
            report += "Rejected CB status message - invalid UID\n";
        }

        cbFWRevMajor = parseHexByte(message, 11);
        if (cbFWRevMajor == null) {
            report += "Rejected CB status message - invalid CB FW Major\n";
        }

        cbFWRevMinor = parseHexByte(message, 13);
        if (cbFWRevMinor == null) {
            report += "Rejected CB status message - invalid CB FW Minor\n";
        }

        cbType = parseHexByte(message, 15);
        if (cbType == null) {
            report += "Rejected CB status message - invalid CB Type\n";
        }

        // store to data object
        if (report.equals("")) {
            if ((data.uid == null) || (!data.uid.equals(uid))) data.uid = uid;
            if ((data.cbFWRevMajor == null) || (!data.cbFWRevMajor.equals(cbFWRevMajor))) data.cbFWRevMajor = cbFWRevMajor;
            if ((data.cbFWRevMinor == null) || (!data.cbFWRevMinor.equals(cbFWRevMinor))) data.cbFWRevMinor = cbFWRevMinor;
            if ((data.cbType == null) || (!data.cbType.equals(cbType))) data.cbType = cbType;
        } else {
            Log.d(tag, report);
        }
        return report;
    }

    /**
     * Builds a JZ23 activation code message.
     *
     * @param ai        aircon info holding the activation code fields
     * @return          message manufactured ready to send out to CAN, or empty if a field is missing
     */
    private String buildActivationMessage(AirconInfo ai) {

        // Built by plain concatenation with no UID, unlike the other builders, which insert
        // ai.uid. Any missing field aborts with an empty string, which sendActivationCode treats
        // as nothing to send.
        String message = "";

        // build header
        message += "07";
        message += "01";
        message += "00000"; // build aircon message
        message += "09"; // build activation code

        if (ai.setActivationCode != null) {
            message += String.format(Locale.ENGLISH, "%02X", ai.setActivationCode.getValue());
        } else {
            Log.d(tag, "Error in generating JZ23-setActivationCode is null");
            return "";
        }

        if (ai.unlockCode != null) {
            // unlockCode is split into two hex pairs, and each pair is reparsed and written back
            // in uppercase: "a1b2" gives A1 then B2. A code shorter than four characters, or one
            // with non-hex characters, throws from substring or parseInt instead of returning
            // empty.
            message += String.format(Locale.ENGLISH, "%02X", Integer.parseInt(ai.unlockCode.substring(0, 2), 16));
        } else {
            Log.d(tag, "Error in generating JZ23-unlockCode is null");
            return "";
        }

        if (ai.unlockCode != null) {
            message += String.format(Locale.ENGLISH, "%02X", Integer.parseInt(ai.unlockCode.substring(2, 4), 16));
        } else {
            Log.d(tag, "Error in generating JZ23-unlockCode is null");
            return "";
        }

        if (ai.setActivationTime != null) {
            // setActivationTime is written as a two-digit hex byte, so 30 becomes 1E. Values above
            // 255 produce more digits.
            message += String.format(Locale.ENGLISH, "%02X", ai.setActivationTime);
        } else {
            Log.d(tag, "Error in generating JZ23-setActivationTime is null");
            return "";
        }

        message += "000000";

        return message;
    }

    // command 09 08
    private String parseErrorCode(AirconInfo data, String message) {
        // parse aircon error code
        String report = "";
        String uid;
        Integer errChar0;
        Integer errChar1;
        Integer errChar2;
        Integer errChar3;
        Integer errChar4;

        uid = parseUidField(message, 4);
        if (uid == null) {
            report += "Rejected CB status message - invalid UID\n";
        }

        // The five bytes at offsets 11 to 19 are taken as character codes and joined. The result
        // is then trimmed, so padding spaces at either end disappear before the code is compared
        // or stored.
        errChar0 = parseHexByte(message, 11);
        if (errChar0 == null) {
            report += "Rejected CB status message - invalid errChar0\n";
        }

        errChar1 = parseHexByte(message, 13);
        if (errChar1 == null) {
            report += "Rejected CB status message - invalid errChar1\n";
        }

        errChar2 = parseHexByte(message, 15);
        if (errChar2 == null) {
            report += "Rejected CB status message - invalid errChar2\n";
        }

        errChar3 = parseHexByte(message, 17);
        if (errChar3 == null) {
            report += "Rejected CB status message - invalid errChar3\n";
        }

        errChar4 = parseHexByte(message, 19);
        if (errChar4 == null) {
            report += "Rejected CB status message - invalid errChar4\n";
        }

        // store to data object
        if (report.equals("")) {
            if ((errChar0 != null) && (errChar1 != null) && (errChar2 != null) && (errChar3 != null) && (errChar4 != null)) {
                if ((data.uid == null) || (!data.uid.equals(uid))) data.uid = uid;
                // For example, the bytes for 'E', 'E', '1', '2' and a space give "EE12". The
                // stored value is replaced only when this trimmed code, or its rewritten form, is
                // checked against what is already held.
                String code = (Character.toString((char) errChar0.intValue()) +
                        Character.toString((char) errChar1.intValue()) +
                        Character.toString((char) errChar2.intValue()) +
                        Character.toString((char) errChar3.intValue()) +
                        Character.toString((char) errChar4.intValue())).trim();
                if ((data.airconErrorCode == null) || (!data.airconErrorCode.equals(code))) {
                    // On anywAiR builds the prefix is rewritten: "EE12" becomes "ER12", "AA05"
                    // becomes "FG05", an empty code stays empty, and any other code such as "123"
                    // becomes "ER123". Other builds store the trimmed code unchanged.
                    if (AppUtils.isAnywair()) {
                        if (code.startsWith("AA")) {
                            data.airconErrorCode = "FG" + code.substring(2).trim();
                        } else if (code.startsWith("EE")) {
                            data.airconErrorCode = "ER" + code.substring(2).trim();
                        } else if (code.equals("")) {
                            data.airconErrorCode = code;
                        } else {
                            data.airconErrorCode = "ER" + code;
                        }
                    } else {
                        data.airconErrorCode = code;
                    }
                }
            } else {
                report = "Rejected CB status message - Invalid aircon error code\n";
            }
        } else {
            Log.d(tag, report);
        }

        return report;
    }


    // command 09 05
    public String parseAirconState(AirconInfo data, String message) {
        // parse aircon general data details
        String report = "";
        String uid;
        Integer systemOn;
        Integer systemMode;
        Integer systemFan;
        Integer setTemp;
        Integer unitControlTempSet; // aka myZone
        Integer freshAirStatus;
        Integer rfSysID;
        Float convertedSetTemp = 0.0F;

        uid = parseUidField(message, 4);
        if (uid == null) {
            report += "Rejected CB status message - invalid UID\n";
        }

        // Accepted ranges are: systemOn 0 or 1, mode 0 to 5, fan up to 5, setTemp up to 80 half
        // degrees (40.0), myZone up to 10, fresh air up to 2 and rfSysID up to 16. Any value
        // outside its range rejects the whole frame.
        systemOn = parseHexByte(message, 11);
        if ((systemOn == null) || (systemOn > 1) || (systemOn < 0)) {
            report += "Rejected CB status message - invalid systemON\n";
        }

        systemMode = parseHexByte(message, 13);
        if ((systemMode == null) || (systemMode > 5) || (systemMode < 0)) {
            report += "Rejected CB status message - invalid systemMODE\n";
        }

        systemFan = parseHexByte(message, 15);
        if ((systemFan == null) || (systemFan > 5)) {
            report += "Rejected CB status message - invalid systemFAN\n";
        }

        setTemp = parseHexByte(message, 17);
        // setTemp arrives in half degrees, so a byte of 45 becomes 22.5. The conversion runs
        // before the range check, but the result is stored only when no field was rejected.
        if (setTemp != null)
            convertedSetTemp = ((float) setTemp) / 2;
        if ((setTemp == null) || (setTemp > 80)) {
            report += "Rejected CB status message - invalid setTemp\n";
        }

        unitControlTempSet = parseHexByte(message, 19);
        if ((unitControlTempSet == null) || (unitControlTempSet > 10)) {
            report += "Rejected CB status message - invalid unitControlTempSet\n";
        }

        freshAirStatus = parseHexByte(message, 21);
        if ((freshAirStatus == null) || (freshAirStatus > 2)) {
            report += "Rejected CB status message - invalid freshAirStatus\n";
        }

        rfSysID = parseHexByte(message, 23);
        if ((rfSysID == null) || (rfSysID > 16)) {
            report += "Rejected CB status message - invalid rfSysID\n";
        }

        // store to data object

        if (report.equals("")) {
            if ((data.uid == null) || (!data.uid.equals(uid))) data.uid = uid;

            if (systemOn != null) {
                if ((data.state == null) || !systemOn.equals(data.state.getValue())) {
                    if (systemOn == SwitchState.off.getValue()) {
                        data.state = SwitchState.off;
                    } else {
                        data.state = SwitchState.on;
                    }
                }
            }

            if (systemMode != null) {
                if ((data.mode == null) || (!systemMode.equals(data.mode.getValue()))) {
                    // Mode codes 0 and 4 both become auto. Any code outside the listed cases
                    // cannot reach this switch, because of the range check above.
                    switch (systemMode) {
                        case 1:
                            data.mode = ClimateMode.cool;
                            break;
                        case 2:
                            data.mode = ClimateMode.heat;
                            break;
                        case 3:
                            data.mode = ClimateMode.vent;
                            break;
                        case 5:
                            data.mode = ClimateMode.dry;
                            break;
                        case 4:
                        case 0:
                        default:
                            data.mode = ClimateMode.auto;
                            break;
                    }
                }
            }

            if (systemFan != null) {
                if ((data.fan == null) || (!systemFan.equals(data.fan.getValue()))) {
                    // Fan code 5 becomes autoAA. handleAirconCanMessage may then override the
                    // reported speed with autoAA when the stored aircon already uses it.
                    switch (systemFan) {
                        case 0:
                            data.fan = FanSpeed.off;
                            break;
                        case 1:
                            data.fan = FanSpeed.low;
                            break;
                        case 2:
                            data.fan = FanSpeed.medium;
                            break;
                        case 3:
                            data.fan = FanSpeed.high;
                            break;
                        case 4:
                            data.fan = FanSpeed.auto;
                            break;
                        case 5:
                        default:
                            data.fan = FanSpeed.autoAA;
                            break;
                    }
                }
            }

            // myZone is stored exactly as reported, including 0. checkMyAutoMode,
            // checkClimateControl and processAirconUpdate treat 0 as no MyZone.
            if ((data.setTemp == null) || (!convertedSetTemp.equals(data.setTemp))) data.setTemp = convertedSetTemp;
            if ((data.myZone == null) || (!data.myZone.equals(unitControlTempSet))) data.myZone = unitControlTempSet;

            if (freshAirStatus != null) {
                if ((data.freshAirStatus == null) || (data.freshAirStatus.getValue() != freshAirStatus)) {
                    switch (freshAirStatus) {
                        case 0:
                            data.freshAirStatus = AirconData.FreshAirStatus.none;
                            break;
                        case 1:
                            data.freshAirStatus = AirconData.FreshAirStatus.off;
                            break;
                        case 2:
                        default:
                            data.freshAirStatus = AirconData.FreshAirStatus.on;
                            break;
                    }
                }
            }
            if ((data.rfSysID == null) || (!data.rfSysID.equals(rfSysID))) {
                data.rfSysID = rfSysID;
            }
        } else {
            Log.d(tag, report);
        }
        return report;
    }

    public void checkAndRunSceneSchedule(Context context) {
        // Works in two passes over scenesOrder. The first pass collects every scene whose stop
        // time is this minute, and the second runs the scenes starting this minute. Stops are
        // applied first, so a scene that starts in the same minute another stops ends with its own
        // settings rather than all aircons off.
        Calendar calendar = Calendar.getInstance();
        int currentTime = ScheduleUtils.getCurrentMinutesOfTheDay(calendar);
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);

        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            FirebaseComms firebase = FirebaseComms.getInstance();
            StringBuilder sb = new StringBuilder();
            boolean match = false;
            boolean isLegacy = false;
            if (md.aircons.size() > 0) {
                // The legacy check looks only at the first aircon key in sorted order. On such
                // systems a stop time sends nothing at all.
                String uid = md.aircons.firstKey();
                final AirconData ad = md.aircons.get(uid);
                isLegacy = AirconSupport.isZone10UnitType26(ad);
            }
            for (String id : md.myScenes.scenesOrder) {
                Scene thisScene = md.myScenes.getScene(id);
                if (Scene.sceneIsScheduledAtGivenTime(thisScene, currentDay, currentTime) == ScheduleUtils.ScheduleState.stopTimeIsScheduled) {
                    if (match)
                        sb.append(", ");
                    else
                        match = true;
                    sb.append(id);
                }
            }
            // a scene stop time turns all aircons off
            if (match && !isLegacy) {
                // Every aircon is switched off, not only those in the stopping scenes. A running
                // quiet night is ended first: changeAirconMode rebuilds the state from before the
                // night out of the backup, or returns null without one. That state is layered over
                // a copy of the aircon before the state is forced off.
                for (String id : md.aircons.keySet()) {
                    AirconData offDataAircon = null;
                    AirconData oldAircon = md.aircons.get(id);

                    // if quiet night is running, cancel it
                    if (oldAircon.info.quietNightModeIsRunning != null && oldAircon.info.quietNightModeIsRunning) {
                        oldAircon.info.quietNightModeIsRunning = false;
                        offDataAircon = changeAirconMode(context, oldAircon, null, false);
                    }

                    AirconData nac = new AirconData();
                    nac.update(null, oldAircon, null, null);

                    if (offDataAircon != null) {
                        nac.update(null, offDataAircon, null, null);
                    }
                    nac.info.state = SwitchState.off;
                    // fix things up if needed
                    AirconData mergedAircon = mergeAirconState(context, nac, oldAircon);
                    String message = buildStateMessage(mergedAircon.info);

                    final CanSender sender = CanSender.getInstance();
                    sender.send(context, message);
                    // Send any zone updates
                    if (offDataAircon != null && nac.zones.size() > 0) {
                        for (String zoneKey : nac.zones.keySet()) {
                            ZoneData zd = nac.zones.get(zoneKey);
                            if (zd != null) {
                                if (zd.type != null) {
                                    if (zd.type == 0) {
                                        zd.value = 100;
                                    } else {
                                        zd.setTemp = 16.0f;
                                    }
                                }
                                final AirconCommandBuilder acb = AirconCommandBuilder.getInstance();
                                String m = acb.buildZoneMessage(oldAircon.info.uid, zd);
                                sender.send(context, m);
                                Log.d(tag, "Sending JZ10 for UID - " + oldAircon.info.uid + " - zone " + zd.number.toString() + ":" + m);
                            }

                        }
                    }
                    if (messageSender == null)
                        messageSender = DataStore.getInstance();

                    // The published state depends on the path. With a restored backup, the merged
                    // state is sent, so listeners see the restored settings with the aircon off.
                    // Otherwise only the UID and the off state are sent.
                    if (offDataAircon != null) {
                        // provide the merged aircon data so the restored state is kept
                        AirconData tempAircon = new AirconData();
                        tempAircon.update(null, mergedAircon, null, null);
                        tempAircon.info.uid = oldAircon.info.uid;
                        tempAircon.info.state = SwitchState.off;
                        messageSender.sendAirconState(context, tempAircon);
                    } else {
                        AirconData tempAircon = new AirconData();
                        tempAircon.info.uid = oldAircon.info.uid;
                        tempAircon.info.state = SwitchState.off;
                        messageSender.sendAirconState(context, tempAircon);
                    }
                }
                if (firebase != null)
                    firebase.sendFormattedMessage("Scene stop time processed for sceneId: " + sb.toString(), "T");
            }

            // Each scene starting now runs on its own, so two scenes starting in the same minute
            // both send their frames, in scenesOrder order.
            for (String id : md.myScenes.scenesOrder) {
                Scene thisScene = md.myScenes.getScene(id);
                if (Scene.sceneIsScheduledAtGivenTime(thisScene, currentDay, currentTime) == ScheduleUtils.ScheduleState.startTimeIsScheduled) {
                    final DeviceCommandHandler ch = DeviceCommandHandler.getInstance();
                    Scene resolvedInfoScene = ch.resolveSceneAircons(context, ch.prepareSceneAircons(context, thisScene, md), md);
                    String messageToCan = ch.buildSceneCanMessages(context, resolvedInfoScene);
                    boolean sentToCAN = ch.sendSceneCanMessages(context, messageToCan, resolvedInfoScene, md);
                    if (sentToCAN)
                        Log.d(tag, "checkAndRunSceneSchedule - sending out scene CAN msgs from Scheduler: " + messageToCan);
                    // send the scene's aircon state
                    boolean sentNets = sendSceneAirconState(context, resolvedInfoScene);
                    if (firebase != null) {
                        final StringBuilder builder = new StringBuilder();
                        builder.append("Scene start, ");
                        if (resolvedInfoScene.id != null)
                            builder.append(id).append(" - ");
                        else
                            builder.append("null scene.id - ");
                        if (resolvedInfoScene.name != null)
                            builder.append(thisScene.name);
                        else
                            builder.append("null scene.name");
                        if (sentToCAN)
                            builder.append(", sent CAN");
                        if (sentNets)
                            builder.append(", sent XML");
                        firebase.sendFormattedMessage(builder.toString(), "T");
                    }
                }
            }
        }
    }

    // command 09 01
    public String parseZoneInfo(AirconInfo data, String message) {
        // parse aircon zone status details
        String report = "";
        String uid;
        Integer noOfZones;
        Integer noOfConstants;
        Integer constant1;
        Integer constant2;
        Integer constant3;
        Integer filterCleanStatus = 0;

        // Offset 11 is skipped; the zone count is read at 13, followed by the constant count and
        // three constants. Zones and constants are limited to 0..10, and the constant count to
        // 0..3. filterCleanStatus is not read from the frame: it starts at 0 and is stored as 0 on
        // every valid frame.
        uid = parseUidField(message, 4);
        if (uid == null) {
            report += "Rejected CB status message - invalid UID\n";
        }

        noOfZones = parseHexByte(message, 13);
        if ((noOfZones == null) || (noOfZones > 10) || (noOfZones < 0)) {
            report += "Rejected CB status message - invalid number of Zones\n";
        }

        noOfConstants = parseHexByte(message, 15);
        if ((noOfConstants == null) || (noOfConstants > 3) || (noOfConstants < 0)) {
            report += "Rejected CB status message - invalid number of constants\n";
        }

        constant1 = parseHexByte(message, 17);
        if ((constant1 == null) || (constant1 > 10) || (constant1 < 0)) {
            report += "Rejected CB status message - invalid constant1 value\n";
        }

        constant2 = parseHexByte(message, 19);
        if ((constant2 == null) || (constant2 > 10) || (constant2 < 0)) {
            report += "Rejected CB status message - invalid constant2 value\n";
        }

        constant3 = parseHexByte(message, 21);
        if ((constant3 == null) || (constant3 > 10) || (constant3 < 0)) {
            report += "Rejected CB status message - invalid constant3 value\n";
        }

        // store to data object
        if (report.equals("")) {
            if ((data.uid == null) || (!data.uid.equals(uid))) data.uid = uid;

            if ((data.noOfZones == null) || (!data.noOfZones.equals(noOfZones))) data.noOfZones = noOfZones;
            if ((data.noOfConstants == null) || (!data.noOfConstants.equals(noOfConstants)))
                data.noOfConstants = noOfConstants;
            if ((data.constant1 == null) || (!data.constant1.equals(constant1))) data.constant1 = constant1;
            if ((data.constant2 == null) || (!data.constant2.equals(constant2))) data.constant2 = constant2;
            if ((data.constant3 == null) || (!data.constant3.equals(constant3))) data.constant3 = constant3;
            if ((data.filterCleanStatus == null) || (!data.filterCleanStatus.equals(filterCleanStatus)))
                data.filterCleanStatus = filterCleanStatus;
        } else {
            Log.d(tag, report);
        }

        return report;
    }

    /**
     * a helper method that reads the system storage and does any necessary data migration
     * and defaulting of system settings, then saves the result.
     *
     * @param context a context object
     * @param masterData the data object whose system settings are filled in
     */
    void initialiseSystem(Context context, final MasterData masterData) {
        // The order matters. Stored settings load first, so the defaults below only fill gaps, and
        // build-dependent fields are then overwritten on every call. The result is saved, and only
        // then is the sunset computed from the stored coordinates.
        SystemUpdater du = SystemUpdater.getInstance(context);

        SystemInfo systemInfoInStorage = du.loadSystem(context);
        if (systemInfoInStorage != null) {
            masterData.system.update(systemInfoInStorage, null);
        }
        // do the defaulting
        if (masterData.system.name == null || masterData.system.name.isEmpty()) {
            // The default name is chosen by package-name substring in the order listed, and the
            // first match wins. A package name matching none of them gets "Aircon".
            if (ActivityMain.getAppPackageName().contains("myair5")) {
                masterData.system.name = "MyPlace";
            } else if (ActivityMain.getAppPackageName().contains("ezone")) {
                masterData.system.name = "e-zone";
            } else if (ActivityMain.getAppPackageName().contains("myair4")) {
                masterData.system.name = "MyAir4";
            } else if (ActivityMain.getAppPackageName().contains("zone10")) {
                masterData.system.name = "zone10e";
            } else {
                masterData.system.name = "Aircon";
            }
        }
        // always override the stored my app rev
        masterData.system.myAppRev = "15.834";
        if (AppUtils.isMyAir5()) {
            masterData.system.sysType = "MyAir5";
        } else if (DeviceType.isMyAir4()) {
            masterData.system.sysType = "MyAir4";
        } else if (DeviceType.isEzone()) {
            if (AppUtils.isAnywair()) {
                masterData.system.sysType = "anywAiR";
            } else {
                masterData.system.sysType = "e-zone";
            }
        } else if (DeviceType.isZone10()) {
            masterData.system.sysType = "zone10e";
        } else if (AppUtils.isVams()) {
            masterData.system.sysType = "vams";
        } else {
            masterData.system.sysType = "";
        }
        masterData.system.tspErrorCode = TspErrorCode.noError;
        if (masterData.system.hasAircons == null)
            masterData.system.hasAircons = false;
        if (masterData.system.hasLights == null)
            masterData.system.hasLights = false;
        if (masterData.system.hasThings == null)
            masterData.system.hasThings = false;
        if (masterData.system.hasThingsLight == null)
            masterData.system.hasThingsLight = false;
        if (masterData.system.hasThingsBOG == null)
            masterData.system.hasThingsBOG = false;
        if (masterData.system.hasSensors == null)
            masterData.system.hasSensors = false;

        masterData.system.drawThingsTab = false;
        masterData.system.drawLightsTab = false;

        // versions is emptied on every call, so entries loaded from storage do not survive a
        // restart.
        if (masterData.system.versions == null)
            masterData.system.versions = new HashMap<>();
        else
            masterData.system.versions.clear();
        if (masterData.system.garageDoorReminderWaitTime == null) {
            masterData.system.garageDoorReminderWaitTime = 2;
        }
        masterData.system.tspModel = Build.MODEL;

        CommonFuncs commonFuncs = new CommonFuncs();
        if (AppUtils.isAnywair()) {
            // aaServiceRev is the installed version of a companion package. Outside anywAiR
            // builds, the second package name is tried only when the first lookup returns an empty
            // result.
            masterData.system.aaServiceRev = commonFuncs.getVersionName(context, "com.dair.fgassist");
        } else {
            masterData.system.aaServiceRev = commonFuncs.getVersionName(context, "com.renrilin.advantage.aaservice2");
            if (masterData.system.aaServiceRev.isEmpty()) {
                masterData.system.aaServiceRev = commonFuncs.getVersionName(context, "com.renrilin.advantage.aaservice");
            }
        }
        // update the IP address
        masterData.system.tspIp = AppUtils.getIpAddress(true);
        // migrate the device ids to the V2 map
        if (masterData.system.deviceIds != null && masterData.system.deviceIds.size() > 0 && masterData.system.deviceIdsV2 == null) {
            masterData.system.deviceIdsV2 = new HashMap<>();
            for (String id : masterData.system.deviceIds) {
                masterData.system.deviceIdsV2.put(id, "");
            }
        }
        // clear the stored MID
        masterData.system.mid = null;
        // make sure system settings in correct state
        setSystemDefaults(masterData);
        // now save updates to system settings
        du.saveMasterData(context, masterData);
        // update the sunset time
        updateSunsetTime(context, masterData);
    }

    public void updateStoreAndSendSystemRid(Context context, String rid) {
        // A null rid is ignored. The update object carries only rid, and listeners are notified
        // only when updateSystem reports a change, which also means it was saved.
        if (rid == null)
            return;
        SystemInfo systemUpdate = new SystemInfo();
        systemUpdate.rid = rid;
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            boolean updated = updateSystem(context, md, systemUpdate);
            if (updated) {
                ActivityNotifier.getInstance(context).notifyChange(md, "updateStoreAndSendSystemRid");
            }
        }
    }

    public void checkQuietNightMode(Context context) {
        // For each aircon with quiet night enabled, one of three actions is chosen from the
        // current minute: keep a running quiet night at its night settings, end it in daytime, or
        // start it at night. Night is any minute at or after 1320 or before 360, so 1400 and 300
        // are night while 720 is day.
        java.util.Calendar now = Calendar.getInstance();
        int currentTime = ScheduleUtils.getCurrentMinutesOfTheDay(now);
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            for (String id : md.aircons.keySet()) {
                AirconData ad = md.aircons.get(id);
                // if not qn enabled don't touch
                if (ad.info.quietNightModeEnabled != null && ad.info.quietNightModeEnabled) {
                    // Holds whether quiet night was cancelled by hand for this UID. A cancelled
                    // aircon is not restarted that night, and the next daytime check clears the
                    // flag.
                    boolean isCancellable = AppSettings.getInstance().isQuietNightModeCancelled(context, ad.info.uid);
                    AirconData qnData = null;
                    if (ad.info.quietNightModeIsRunning != null && ad.info.quietNightModeIsRunning) {
                        if (currentTime >= 1320 || currentTime < 360) { // 360 == 6am 1320 == 10pm
                            // still night - keep the aircon in quiet night settings
                            if (ad.info.mode != null && !ad.info.mode.equals(ClimateMode.vent)) {
                                // Corrections are collected in qnData, which is copied from the
                                // aircon only when the first difference from night settings is
                                // found. An aircon already at night settings therefore sends
                                // nothing.
                                qnData = new AirconData(ad.info.uid);
                                qnData.update(null, ad, null, null);
                                qnData.info.mode = ClimateMode.vent;
                            }
                            // The unit setTemp is corrected only when myZone is 0. With a MyZone
                            // set, the zone temperatures below are corrected instead.
                            if (ad.info.myZone != null && ad.info.myZone == 0 && ad.info.setTemp != 16.0f) {
                                if (qnData == null) {
                                    qnData = new AirconData(ad.info.uid);
                                    qnData.update(null, ad, null, null);
                                }
                                qnData.info.setTemp = 16.0f;
                            }
                            // force open any open zone to 100%
                            for (String zoneKey : ad.zones.keySet()) {
                                ZoneData zd = ad.zones.get(zoneKey);
                                if (zd != null && zd.type != null) {
                                    if (zd.type == 0 && zd.value != null && zd.value != 100) {
                                        if (qnData == null) {
                                            qnData = new AirconData(ad.info.uid);
                                            qnData.update(null, ad, null, null);
                                        }
                                        ZoneData zoneData = qnData.zones.get(zoneKey);
                                        if (zoneData != null)
                                            zoneData.value = 100;
                                    } else if (zd.type != 0 && zd.setTemp != null && zd.setTemp != 16.0f) {
                                        if (qnData == null) {
                                            qnData = new AirconData(ad.info.uid);
                                            qnData.update(null, ad, null, null);
                                        }
                                        ZoneData zoneData = qnData.zones.get(zoneKey);
                                        if (zoneData != null)
                                            zoneData.setTemp = 16.0f;
                                    }
                                }
                            }
                            if (qnData != null) {
                                qnData = mergeAirconState(context, qnData, ad);
                            }
                        } else {
                            // day time - end quiet night and restore the backup
                            ad.info.quietNightModeIsRunning = false;
                            // changeAirconMode is called with cancelled false, so ending the night
                            // normally does not block the next night. Without a stored backup it
                            // returns null and nothing is sent, although the running flag is still
                            // cleared.
                            AirconData nac = changeAirconMode(context, ad, null, false);
                            if (nac != null) {
                                qnData = new AirconData(ad.info.uid);
                                qnData.update(null, ad, null, null);
                                qnData.update(null, nac, null, null);
                                qnData = mergeAirconState(context, qnData, ad);
                            }
                        }
                    } else {
                        // not running yet should we start?
                        if (currentTime < 1320 && currentTime >= 360) { // 360 == 6am 1320 == 10pm
                            // reset cancellable
                            if (isCancellable) {
                                AppSettings.getInstance().setQuietNightModeCancelled(context, ad.info.uid, false);
                            }
                        } else if (!isCancellable && // not been manually canceled
                                ad.info.state.equals(SwitchState.on) && // aircon is on
                                (ad.info.mode.equals(ClimateMode.cool) || // cool mode or automode with current cool setting
                                        (ad.info.mode.equals(ClimateMode.myauto) && ad.info.myAutoModeCurrentSetMode != null && ad.info.myAutoModeCurrentSetMode.equals(ClimateMode.cool))
                                )) {
                            // save the aircon snapshot and force it to vent mode
                            // settemp 16 and all zones 100% open
                            ad.info.quietNightModeIsRunning = true;
                            // Starting requires the aircon to be on and cooling, either in cool or
                            // in myauto with cool as the current set mode. The backup holds what
                            // updateForAutoModeBackup copies plus the mode. It is kept in memory
                            // and also persisted, so a recreated aircon can reload it.
                            AirconData backup = new AirconData();
                            backup.updateForAutoModeBackup(ad);
                            backup.info.mode = ad.info.mode;
                            quietNightBackups.put(ad.info.uid, backup);
                            AppSettings.getInstance().saveAirconBackup(context, ad.info.uid, backup);

                            qnData = new AirconData();
                            qnData.update(null, ad, null, null);
                            qnData.info.mode = ClimateMode.vent;
                            qnData.info.setTemp = 16.0f;
                            if (qnData.zones.size() > 0) {
                                for (String zoneKey : qnData.zones.keySet()) {
                                    ZoneData zone = qnData.zones.get(zoneKey);
                                    if (zone != null) {
                                        if (zone.type != null) {
                                            if (zone.type == 0) {
                                                zone.value = 100;
                                            } else {
                                                zone.setTemp = 16.0f;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Whichever branch produced qnData, every zone in it is sent, changed or not.
                    // One state frame built from the merged data follows, and the merged state is
                    // published under the aircon's UID.
                    if (qnData != null) {
                        // upload any pending zone changes
                        if (qnData.zones.size() > 0) {
                            for (String zoneKey : qnData.zones.keySet()) {
                                ZoneData zone = qnData.zones.get(zoneKey);
                                if (zone != null) {
                                    String m = AirconCommandBuilder.getInstance().buildZoneMessage(ad.info.uid, zone);
                                    CanSender.getInstance().send(context, m);
                                    Log.d(tag, "Sending JZ10 for UID - " + ad.info.uid + " - zone " + zone.number.toString() + ":" + m);
                                }
                            }
                        }
                        // upload the changes
                        AirconData mad = mergeAirconState(context, qnData, ad);
                        String cbMessage = buildStateMessage(mad.info);
                        CanSender.getInstance().send(context, cbMessage);
                        mad.info.uid = ad.info.uid;
                        if (messageSender == null)
                            messageSender = DataStore.getInstance();
                        messageSender.sendAirconState(context, mad);
                    }
                } else {
                    // With quiet night disabled, the running flag is cleared without restoring a
                    // backup or sending anything.
                    ad.info.quietNightModeIsRunning = false;
                }
            }
        }
    }

    /**
     * @param context   A context upon which to perform this action
     * @param jsonMessage  the aircon JSON holding the activation code fields
     */
    public String sendActivationCode(Context context, String jsonMessage) {
        // build the CAN aircon message
        AirconData data = gson.fromJson(jsonMessage, AirconData.class);
        // A JsonSyntaxException from fromJson reaches the caller. An invalid code is logged and
        // not sent, but the decoded aircon is published in both cases.
        String message = buildActivationMessage(data.info);
        if (!message.isEmpty()) {
            CanSender.getInstance().send(context, message);
            Log.d(tag, "Sending JZ23 to UID - " + data.info.uid + ":" + message);
        } else {
            Log.d(tag, "Invalid JZ23 generated, ignoring request to send");
        }
        if (messageSender == null)
            messageSender = DataStore.getInstance();
        messageSender.sendAirconState(context, data);

        return message;
    }

    public void checkMyAutoMode(Context context) {
        // Runs only for aircons in myauto with MyAuto enabled and no quiet night running. A zone
        // counts only if it is open, of a non-zero type and has a measured temperature. It is hot
        // at 24.5 or above and cold below 20, and temperatures in between count as neither.
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            for (String id : md.aircons.keySet()) {
                AirconData ad = md.aircons.get(id);
                if (ad == null)
                    continue;
                // sys mode must be myauto and auto enabled and qnmode not running
                if (ad.info.myAutoModeEnabled != null && ad.info.myAutoModeEnabled &&
                        ad.info.mode != null && ad.info.mode.equals(ClimateMode.myauto) && !(ad.info.quietNightModeIsRunning != null && ad.info.quietNightModeIsRunning)) {
                    ad.info.myAutoModeIsRunning = true;
                    // Both candidates start at the current myZone. If no zone is hot, or none is
                    // cold, the matching candidate stays the current MyZone.
                    int coldestZoneSoFar = ad.info.myZone;
                    int warmestZoneSoFar = ad.info.myZone;
                    Float warmestZoneDelta = 0.0f;
                    Float coldestZoneDelta = 0.0f;
                    if (ad.zones.size() > 0) {
                        int hotZones = 0;
                        int coldZones = 0;
                        for (String zoneKey : ad.zones.keySet()) {
                            ZoneData zd = ad.zones.get(zoneKey);
                            if (zd == null || zd.type == null || zd.state == null || zd.measuredTemp == null || zd.number == null || zd.type.equals(0) || !zd.state.equals(OpenCloseState.open))
                                continue;
                            // Example: zones at 26.0, 18.5 and 19.0 give one hot zone (1.5 over)
                            // and two cold ones (1.5 and 1.0 under). Heat wins, with the 18.5 zone
                            // as MyZone and setTemp 20. Because the comparison is strictly
                            // greater, the first zone seen wins on equal deltas.
                            if (zd.measuredTemp >= 24.5f) {
                                hotZones++;
                                float diff = zd.measuredTemp - 24.5f;
                                if (diff > warmestZoneDelta) {
                                    warmestZoneSoFar = zd.number;
                                    warmestZoneDelta = diff;
                                }
                            } else if (zd.measuredTemp < 20) {
                                coldZones++;
                                float diff = 20 - zd.measuredTemp;
                                if (diff > coldestZoneDelta) {
                                    coldestZoneSoFar = zd.number;
                                    coldestZoneDelta = diff;
                                }
                            }
                        }

                        // The new snapshot starts from the stored aircon. Only the set mode,
                        // myZone, setTemp and the zone set temperatures are changed below.
                        AirconData nac = new AirconData();
                        nac.updateForSnapshot(ad);

                        // heat if more zones are cold than hot, otherwise cool
                        if (hotZones > 0 || coldZones > 0) {
                            if (coldZones > hotZones) {
                                nac.info.myAutoModeCurrentSetMode = ClimateMode.heat;
                                nac.info.myZone = coldestZoneSoFar;
                                nac.info.setTemp = 20.0f;
                            } else {
                                nac.info.myAutoModeCurrentSetMode = ClimateMode.cool;
                                nac.info.myZone = warmestZoneSoFar;
                                nac.info.setTemp = 24.0f;
                            }
                        } else {
                            if (ad.info.myAutoModeCurrentSetMode != null && ad.info.myAutoModeCurrentSetMode.equals(ClimateMode.heat)) {
                                nac.info.myZone = coldestZoneSoFar;
                                nac.info.setTemp = 20.0f;
                            } else {
                                // default
                                nac.info.myAutoModeCurrentSetMode = ClimateMode.cool;
                                nac.info.myZone = warmestZoneSoFar;
                                nac.info.setTemp = 24.0f;
                            }
                        }
                        // set temperature zones to match the setTemp
                        for (String zoneKey : ad.zones.keySet()) {
                            ZoneData zd = ad.zones.get(zoneKey);
                            if (zd == null || zd.type == null || zd.type.equals(0))
                                continue;
                            ZoneData zoneData = nac.zones.get(zoneKey);
                            if (zoneData != null)
                                zoneData.setTemp = nac.info.setTemp;
                        }
                        // a myZone of 0 is not sent
                        if (nac.info.myZone != null && nac.info.myZone == 0)
                            nac.info.myZone = null;
                        // Called on every run, even with no change. processAirconUpdate sends CAN
                        // frames only where its own checks find a difference, but it always
                        // publishes state. A CommandException from it is not caught here.
                        processAirconUpdate(context, md, nac, id, false);
                    }
                } else {
                    // Outside MyAuto, the current mode is copied into myAutoModeCurrentSetMode, so
                    // that field follows the real mode whenever MyAuto is not running.
                    ad.info.myAutoModeIsRunning = false;
                    ad.info.myAutoModeCurrentSetMode = ad.info.mode;
                }
            }
        }
    }

    // command 09 0A - system MID
    private String parseSystemMid(SystemInfo si, String message) {
        String report = "";
        String uid;

        // The MID is the UID field of the frame itself, that is, the sender's own UID.
        uid = parseUidField(message, 4);
        if (uid == null) {
            report += "Rejected CB status message - invalid UID\n";
        }

        // store to data object
        if (report.equals("")) {
            si.mid = uid;
        } else {
            Log.d(tag, report);
        }

        return report;
    }

    private void setSystemDefaults(final MasterData masterData) {
        // Only showMeasuredTemp is defaulted here. initialiseSystem calls this just before saving.
        if (masterData.system.showMeasuredTemp == null) {
            masterData.system.showMeasuredTemp = false;
        }
    }

    // restores the quiet night backup and clears it
    public AirconData changeAirconMode(Context context, AirconData aircon, @Nullable ClimateMode mode, Boolean cancelled) {
        // Returns null, changing nothing, when no backup is held for the UID. An explicit mode
        // replaces the restored one. Without one, a restored myauto is kept only if MyAuto is
        // enabled, and the live aircon is then switched into myauto with cool as the set mode;
        // otherwise the restored mode becomes cool.
        AirconData dataAircon = restoreBackup(aircon.info.uid, aircon);
        if (dataAircon != null) {
            // override the mode so it doesn't get set to cool again
            if (mode != null) {
                dataAircon.info.mode = mode;
            } else {
                if (dataAircon.info.mode != null && dataAircon.info.mode.equals(ClimateMode.myauto)) {
                    if (aircon.info.myAutoModeEnabled != null && aircon.info.myAutoModeEnabled) {
                        aircon.info.mode = ClimateMode.myauto;
                        aircon.info.myAutoModeIsRunning = true;
                        aircon.info.myAutoModeCurrentSetMode = ClimateMode.cool;
                    } else {
                        dataAircon.info.mode = ClimateMode.cool;
                    }
                }
            }

            // With a MyZone above 0, the restored unit setTemp is dropped from the result. The
            // persisted backup is cleared and the cancelled flag written only on this path, where
            // a backup existed.
            if (dataAircon.info.myZone != null && dataAircon.info.myZone > 0) {
                dataAircon.info.setTemp = null;
            }
            // clear cache
            AppSettings.getInstance().saveAirconBackup(context, aircon.info.uid, (AirconData) null);
            // set cancelled
            AppSettings.getInstance().setQuietNightModeCancelled(context, aircon.info.uid, cancelled);
        }
        return dataAircon;
    }

    public void processDataSystemMessageFromJSON(final Context context, String jsonMessage, boolean restrictMessage) {
        SystemInfo systemFromDecode;
        try {
            // Malformed JSON is logged and ignored rather than thrown. restrictMessage has
            // SystemInfo sanitise the decoded fields before they reach the stored system.
            systemFromDecode = gson.fromJson(jsonMessage, SystemInfo.class);
        } catch (JsonSyntaxException e) {
            AppUtils.logException(e);
            return;
        }
        if (systemFromDecode == null) {
            return;
        }
        if (restrictMessage) {
            systemFromDecode.sanitiseData();
        }
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            boolean updated = updateSystem(context, md, systemFromDecode);
            if (updated) {
                ActivityNotifier.getInstance(context).notifyChange(md, "processDataSystemMessageFromJSON");
            }
        }
    }

    public void processTspIp(Context context, String tspIp) {
        if (tspIp == null) // skip nulls
            return;
        synchronized (AppDataStore.class) {
            // This merges straight into md.system and does not call saveSystem, so only the model
            // in memory and its listeners see the new IP.
            MasterData md = AppDataStore.load(context);
            SystemInfo systemFromDecode = new SystemInfo();
            systemFromDecode.tspIp = tspIp;
            boolean changed = md.system.update(systemFromDecode, null);
            if (changed) {
                ActivityNotifier.getInstance(context).notifyChange(md, "processTspIp");
            }
        }
    }

    // Parses an aircon CAN message and updates the stored aircon.
    // Message types not handled here are passed on to AirconCommandBuilder.
    public boolean handleAirconCanMessage(final Context context, String message) {
        boolean processed = false;

        // The header checks run before the AppDataStore lock is taken, so rejected frames return
        // false without loading the model. A false return means rejected and true means consumed
        // here. Any other frame falls through to AirconCommandBuilder at the end.
        if (!matchesAt(message, 0, "07")) {
            Log.d(tag, "Rejected can message - incorrect system type " + message);
            return false;
        }
        if (!matchesAt(message, 2, "03")) {
            Log.d(tag, "Rejected can message - incorrect device type");
            return false;
        }
        if (
                (matchesAt(message, 4, "00")) &&
                        (matchesAt(message, 6, "00")) &&
                        (matchesAt(message, 7, "00"))
                ) {
            Log.d(tag, "Rejected can message - UID is zero! - " + message);
            return false;
        }

        String uid = parseUidField(message, 4);
        if (uid == null) {
            Log.d(tag, "Rejected CB status message - invalid UID");
            return false;
        }

        if (matchesAt(message, 9, "08")) {
            Log.d(tag, "Error message received");
        }

        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            AirconInfo data = new AirconInfo();
            // oneAirconOnly is recomputed on every frame from the build: MyAir5 builds allow
            // several aircons, and every other build shows one.
            if (AppUtils.isMyAir5()) {
                md.oneAirconOnly = false;
            } else {
                md.oneAirconOnly = true;
            }
            // set the mid
            if (matchesAt(message, 9, "0a")) {
                SystemInfo ids = new SystemInfo();
                String pd = parseSystemMid(ids, message);
                if (pd.equals("")) {
                    md.system.mid = ids.mid;
                }
            }
            md.multipleAirconDetectedOnOneAirconOnlySystem = false;
            // On single-aircon builds, frames from any UID other than the stored MID are consumed
            // with true after setting multipleAirconDetectedOnOneAirconOnlySystem. That flag is
            // reset to false on every frame.
            if (md.oneAirconOnly) {
                if (md.system.mid != null && !md.system.mid.equals(uid)) {
                    md.multipleAirconDetectedOnOneAirconOnlySystem = true;
                    Log.d(tag, "Warning extra cb7 detected but configured to only show one");
                    return true;
                }
            }
            // try to get aircon from memory
            AirconData ad = md.getAirconByUid(uid);
            // if none found and this is a JZ17, make one
            if (ad == null && matchesAt(message, 9, "06")) {
                Log.d(tag, "DBG DB dataAircon mem object is created by JZ17, for uid " + uid);
                ad = SystemUpdater.getInstance(context).createAircon(context, uid);
                md.aircons.put(uid, ad);
                md.sortAircons(false);
                refreshSensorPairing(context);
                // if the aircon is running in qn mode load the saved backup
                if (ad.info.quietNightModeIsRunning != null && ad.info.quietNightModeIsRunning) {
                    quietNightBackups.put(uid, AppSettings.getInstance().loadAirconBackup(context, uid));
                }
                if (ad.info.myFanSpeedIsRunning != null && ad.info.myFanSpeedIsRunning) {
                    ad.info.fan = FanSpeed.autoAA;
                }
            }
            if (ad == null) {
                Log.d(tag, "DBG DB dataAircon mem object is null, for uid " + uid);
                return true;
            }
            // Any frame from a known aircon clears the pending-response flag and moves its expiry
            // 80 seconds ahead. An aircon heard at uptime 1000 counts as expired for
            // checkExpiredAircons once uptime passes 1080.
            DataStore.responsePending.set(false);
            ad.info.expireTime = CommonFuncs.uptimeSeconds() + 80L;
            // report starts non-empty, so frame types not handled below, and JZ35, fall through to
            // AirconCommandBuilder at the end. Each handled branch leaves it empty on success.
            String report = "Invalid";
            // parse JZ15 - aircon general data details from CB and update JSON
            if (matchesAt(message, 9, "05")) {
                report = parseAirconState(data, message);
                if (!report.equals("")) {
                    Log.d(tag, "Invalid CB JZ15 msg - " + report);
                    return false;
                }
                // remove countdown if overridden
                if (data.state.equals(SwitchState.on)) {
                    data.countDownToOn = 0;
                }
                if (data.state.equals(SwitchState.off)) {
                    data.countDownToOff = 0;
                }
                // keep the stored autoAA fan speed
                if (ad.info.fan == FanSpeed.autoAA) {
                    data.fan = FanSpeed.autoAA;
                }
                // handle myauto
                if ((ad.info.myAutoModeIsRunning != null) && ad.info.myAutoModeIsRunning) {
                    if (data.mode != null) {
                        data.myAutoModeCurrentSetMode = data.mode;
                    }
                    data.mode = ClimateMode.myauto;
                }
                Log.v(tag, "Valid CB JZ15 message. " +
                        "UID - " + data.uid + " " +
                        "systemOn - " + data.state + " " +
                        "systemMode - " + data.mode + " " +
                        "systemFAN - " + data.fan + " " +
                        "setTemp - " + data.setTemp + " " +
                        "unitControlTempSet - " + data.myZone + " " +
                        "freshAirStatus - " + data.freshAirStatus + " " +
                        "rfSysID - " + data.rfSysID);
                processed = true;
            }

            // parse JZ17 - response when asked for system name
            else if (matchesAt(message, 9, "06")) {
                report = parseCbInfo(data, message);
                if (!report.equals("")) {
                    Log.d(tag, "Invalid CB JZ17 msg - " + report);
                    return false;
                }

                // once device has declared itself to be an aircon
                md.system.hasAircons = true;
                // make sure others are cleared
                if (md.system.hasLights == null) {
                    md.system.hasLights = false;
                }
                if (md.system.hasThings == null) {
                    md.system.hasThings = false;
                }
                if (md.system.hasThingsLight == null) {
                    md.system.hasThingsLight = false;
                }
                if (md.system.hasThingsBOG == null) {
                    md.system.hasThingsBOG = false;
                }
                if (data.cbType != null && data.cbType == 3) {
                    if (AppUtils.isMyAir5()) {
                        md.system.hasAircons = false;
                    } else {
                        md.system.hasAircons = true;
                        md.system.hasThings = false;
                        md.system.hasLights = false;
                        md.system.hasThingsLight = false;
                        md.system.hasThingsBOG = false;
                    }
                }
                // needsUpdate is re-evaluated and saved on every JZ17.
                updateNeedsUpdateFlag(context, md);

                // logic to ensure a valid aircon name is set
                if (ad.info.name == null || ad.info.name.isEmpty() || ad.info.name.equals("AC??"))
                    data.name = "AC";
                else
                    data.name = ad.info.name;

                // A missing, empty or "AC??" name is published as "AC", and any other stored name
                // is sent back unchanged. JZ17 is the only branch here that sets enabled to true,
                // which re-enables an aircon that checkExpiredAircons disabled.
                data.enabled = true;

                Log.v(tag, "Valid CB JZ17 message. " +
                        "UID - " + data.uid + " " +
                        "CB FW Major - " + data.cbFWRevMajor + " " +
                        "CB FW Minor - " + data.cbFWRevMinor + " " +
                        "CB Type - " + data.cbType);

                processed = true;
                Log.d(tag, "Now sending JZ18 to this aircon " + data.uid);
                // Every accepted JZ17 triggers an error code request to the same UID.
                String msg18 = buildErrorCodeRequest(data);
                if (msg18 != null) {
                    CanSender.getInstance().send(context, msg18);
                } else {
                    Log.d(tag, "JZ18 msg is null!!!");
                }
            }

            // parse JZ7 - response when asked for # zones and constants
            else if (matchesAt(message, 9, "01")) {
                report = parseZoneInfo(data, message);
                if (!report.equals("")) {
                    Log.d(tag, "Invalid CB JZ7 msg - " + report);
                    return false;
                }

                // remove zones above the reported number of zones
                if (ad.zones != null) {
                    // When the reported zone count differs from the stored map size, keys above
                    // the count up to 10 are removed. For example, noOfZones 6 with eight stored
                    // zones removes zones 7 to 10. Missing zones are not added here.
                    if ((data.noOfZones != null) && (!data.noOfZones.equals(ad.zones.size()))) {
                        for (int i = (data.noOfZones + 1); i <= 10; i++) {
                            ad.zones.remove(ZoneData.getZoneKey(i));
                        }
                    }
                }

                Log.v(tag, "Valid CB JZ7 message. " +
                        "UID - " + data.uid + " " +
                        "noOfZones - " + data.noOfZones + " " +
                        "noOfConstants - " + data.noOfConstants + " " +
                        "constant1 - " + data.constant1 + " " +
                        "constant2 - " + data.constant2 + " " +
                        "constant3 - " + data.constant3 + " " +
                        "filterCleanStatus - " + data.filterCleanStatus);

                processed = true;
            }

            // parse JZ9 - response when asked for system activation status
            else if (matchesAt(message, 9, "02"))
            {
                report = applyActivationStatus(data, message);
                if (!report.equals("")) {
                    Log.d(tag, "Invalid CB JZ9 msg - " + report);
                    return false;
                }
                Log.v(tag, "Valid CB JZ9 message. " +
                        "UID - " + data.uid + " " +
                        "unitType - " + data.unitType + " " +
                        "activationCodeStatus - " + data.activationCodeStatus);

                processed = true;
            }

            // parse JZ22 - response about aircon error details
            else if (matchesAt(message, 9, "08")) {
                report = parseErrorCode(data, message);
                if (!report.equals("")) {
                    Log.d(tag, "Invalid CB JZ22 msg - " + report);
                    return false;
                }
                // On MyAir5 builds, an aircon whose stored board type is 3 always publishes an
                // empty error code.
                if (ad.info.cbType != null && ad.info.cbType == 3) {
                    if (AppUtils.isMyAir5()) {
                        data.airconErrorCode = "";
                    }
                }

                Log.v(tag, "Valid CB JZ22 message. " +
                        "UID - " + data.uid + " " +
                        "error code - " + data.airconErrorCode);

                processed = true;
            }

            // parse JZ24 - extra cb7
            else if (matchesAt(message, 9, "0a")) {
                // This branch saves the MID through updateSystem and returns true directly,
                // skipping the commit below.
                SystemInfo ids = new SystemInfo();
                String pd = parseSystemMid(ids, message);
                if (pd.equals("")) {
                    if (updateSystem(context, md, ids)) {
                        ActivityNotifier.getInstance(context).notifyChange(md, "handlerAirconCan");
                    }
                    return true;
                } else {
                    Log.d(tag, "Invalid CB JZ24 msg - " + pd);
                    return false;
                }
            }

            // JZ33 - zone sensor pairing
            else if (matchesAt(message, 9, "12")) {
                // The sensor UID is the six characters at offsets 11 to 16. The info byte at 17
                // must have bit 0x40 set; an all-zero UID or a clear bit rejects the frame. A
                // valid pairing is only broadcast through LocalBroadcastManager, and nothing is
                // stored.
                Integer sensorInfoByte = parseHexByte(message, 17);
                Integer sensorMajorFw = parseHexByte(message, 19);
                if (sensorInfoByte == null || sensorMajorFw == null) {
                    Log.d(tag, "Invalid CB JZ33 message - unable to parse infoByte or sensorMajorRev");
                    return false;
                }

                if (message.length() <= 17) {
                    Log.d(tag, "Invalid CB JZ33 message, message too short! unable to get sensor UID");
                    return false;
                }
                String sensorUid = message.substring(11, 17);
                if (sensorUid.equals("000000") ||
                        ((sensorInfoByte & 0x40) != 0x40)) {
                    Log.d(tag, "Invalid CB JZ33 message, sensor UID is 000000!!");
                    return false;
                }

                Log.d(tag, "Valid CB JZ33 message. Sensor uid: " + sensorUid + ", info byte: " + Integer.toHexString(sensorInfoByte));
                // broadcast sensor pairing msg.
                final Intent intent = new Intent("com.renrilin.advantage.zoneSensorPairingMessageReceived");
                intent.putExtra("airconUid", uid);
                intent.putExtra("sensorUid", sensorUid);
                intent.putExtra("sensorMajorRev", sensorMajorFw);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                report = "";
            } else if (matchesAt(message, 9, "13")) {
                // JZ35
                Integer infoByte = parseHexByte(message, 11);
                // A parsable JZ35 resends all sensor pairings. report stays non-empty, so the
                // frame is still passed on to AirconCommandBuilder.
                if (infoByte != null) {
                    Log.d(tag, "Valid CB JZ35 message received, info byte (hex): " + Integer.toHexString(infoByte));
                    refreshSensorPairing(context);
                } else {
                    Log.d(tag, "Invalid CB JZ35 message - unable to parse infoByte!");
                }
            }
            // commit any changes
            if (processed) {
                // With hasAircons false, only the fields copied by updateForCBZL are applied, and
                // ActivityNotifier.updatePending is reset. updateAirconInfo saves any change,
                // which is then notified.
                boolean changed;
                if (md.system.hasAircons) {
                    changed = updateAirconInfo(context, ad, data);
                } else {
                    AirconInfo updatedInfo = new AirconInfo();
                    updatedInfo.updateForCBZL(data);
                    changed = updateAirconInfo(context, ad, updatedInfo);
                    ActivityNotifier.updatePending.set(false);
                }
                if (changed) {
                    ActivityNotifier.getInstance(context).notifyChange(md, "handlerAirconCan");
                }
            }
            if (report.isEmpty()) {
                return true;
            }
        }
        // Reached outside the lock for frame types not handled above and for JZ35, so the result
        // comes from AirconCommandBuilder.
        return AirconCommandBuilder.getInstance().handleCanMessage(context, message);
    }

    // Sets MyZone to the open zone furthest from its set temperature
    public void checkClimateControl(final Context context) {
        // For each aircon in cool or heat with climate control enabled and no quiet night, the
        // open temperature zone furthest on the wrong side of its set temperature becomes MyZone.
        // Example in cool: zone 1 set to 22 and measuring 25 is 3 over, and zone 2 set to 22 and
        // measuring 23 is 1 over, so zone 1 wins. In heat the difference is reversed.
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            for (String id : md.aircons.keySet()) {
                Integer mostToChangeZone = 0;
                Float mostToChangeAmount = 0.0f;
                AirconData ad = md.aircons.get(id);
                if (ad == null)
                    continue;
                // climate control must be enabled and qnmode not running
                if (ad.info.climateControlModeEnabled != null && ad.info.climateControlModeEnabled &&
                        !(ad.info.quietNightModeIsRunning != null && ad.info.quietNightModeIsRunning)) {
                    if (ad.info.mode != null &&
                            (ad.info.mode == ClimateMode.cool || ad.info.mode == ClimateMode.heat)) {
                        ad.info.climateControlModeIsRunning = true;
                        if (ad.info.setTemp != null && ad.zones != null && ad.zones.size() > 0) {
                            for (String zoneKey : ad.zones.keySet()) {
                                ZoneData zd = ad.zones.get(zoneKey);
                                if (zd == null || zd.type == null || zd.state == null || zd.setTemp == null || zd.measuredTemp == null
                                        || zd.number == null || ad.info.mode == null
                                        || zd.type == 0 || !zd.state.equals(OpenCloseState.open))
                                    continue;
                                Float diff;
                                if (ad.info.mode == ClimateMode.heat)
                                    diff = zd.setTemp - zd.measuredTemp;
                                else // cool
                                    diff = zd.measuredTemp - zd.setTemp;
                                if (diff > mostToChangeAmount) {
                                    mostToChangeZone = zd.number;
                                    mostToChangeAmount = diff;
                                }
                            }
                        }
                        // Zones already on the right side give negative differences and never win.
                        // Then mostToChangeZone stays 0 and no request is made. The request
                        // carries only myZone.
                        if (mostToChangeZone != 0 && mostToChangeZone != ad.info.myZone) {
                            AirconData nac = new AirconData();
                            nac.info.myZone = mostToChangeZone;
                            processAirconUpdate(context, md, nac, id, false);
                            Log.d(tag, "Climate Control: Change MyZone from " + ad.info.myZone + " to " + mostToChangeZone);
                        }
                    } else {
                        ad.info.climateControlModeIsRunning = false;
                    }
                } else {
                    ad.info.climateControlModeIsRunning = false;
                }
            }
        }
    }

    /**
     * Computes today's official sunset in the device time zone from the stored coordinates and
     * keeps it in sunsetCalendar for checkSunsetSchedule. It also stores the sunset, formatted
     * like "07:42 PM", as the lights system's sunset time. Without coordinates an empty time is
     * stored, and sunsetCalendar keeps any earlier value.
     */
    public void updateSunsetTime(final Context context, final MasterData md) {
        String newSunset = "";
        if (md.system.latitude != null && md.system.longitude != null) {
            Location location = new Location(md.system.latitude, md.system.longitude);
            sunsetCalendar = new SunriseSunsetCalculator(location, TimeZone.getDefault()).getOfficialSunsetCalendarForDate(Calendar.getInstance());
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.US);
            newSunset = sdf.format(sunsetCalendar.getTime());
        } else {
            Log.d(tag, "DBG location null");
        }
        LightSystem lightSystem = new LightSystem();
        lightSystem.sunsetTime = newSunset;
        Log.d(tag, "DBG location sunset time: " + newSunset);
        boolean updated = md.myLights.system.update(lightSystem, null);
        if (updated)
            ActivityNotifier.getInstance(context).notifyChange(md, "lightSystemUpdate");
    }

    public void processSensorPairingMessage(Context context, String jsonMessage) {
        AirconData aircon = null;
        // Decode errors become CommandException. The decoded aircon is checked and sent by
        // sendSensorPairing under the model lock, and that method throws for a missing aircon or
        // UID.
        try {
            aircon = gson.fromJson(jsonMessage, AirconData.class);
        } catch (JsonSyntaxException e) {
            Log.d(tag, "Failed to parse message");
            throw new CommandException("Failed to parse message");
        }
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            sendSensorPairing(context, md, aircon);
        }
    }

    private boolean isAirconExpired(AirconData ad) {
        // True for a missing aircon, a missing or empty UID, no expire time, or uptime past
        // expireTime. An aircon without an expire time therefore counts as expired.
        return (ad == null || ad.info.uid == null || ad.info.uid.isEmpty() || ad.info.expireTime == null || (CommonFuncs.uptimeSeconds() > ad.info.expireTime));
    }

    public Address getAddressFromPostCode(Context context, @Nullable final String postCode, @Nullable final String country) {
        // Asks the platform Geocoder for one match of "postCode,country". The match is used only
        // when its country name equals the given country exactly, so "Australia" and "australia"
        // do not match. Null is returned for missing inputs, no match, a mismatch or an
        // IOException.
        final Geocoder coder = new Geocoder(context);
        if (postCode != null && country != null) {
            try {
                final List<Address> addresses = coder.getFromLocationName(postCode + "," + country, 1);
                if (addresses == null || addresses.isEmpty())
                    return null;
                Address address = addresses.get(0);
                if (!address.getCountryName().equals(country)) {
                    Log.d(tag, "Can't geocode");
                    return null;
                }
                final String myLocation = String.format(Locale.US, "Latitude: %f, Longitude: %f",
                        address.getLatitude(), address.getLongitude());
                Log.d(tag, myLocation);
                return address;
            } catch (IOException e) {
                Log.d(tag, "Exception - Can't geocode:" + e.getMessage());
                return null;
            }
        } else
            return null;
    }


    boolean updateAirconInfo(final Context context, AirconData ad, AirconInfo incomingAirconSnapshot) {
        // Saves through SystemUpdater only when merging the snapshot reports a change, and returns
        // that result so the caller can decide whether to notify.
        if (ad.info.update(incomingAirconSnapshot, null)) {
            SystemUpdater.getInstance(context).saveAircon(context, ad.info.uid, ad);
            return true;
        }
        return false;
    }

    private void updateAirconDataSaveToDbAndSend(Context context, MasterData md, AirconData ad, AirconData updatedAircon) {
        // Applies an update object to the stored aircon: info first, then each of its zones.
        // Missing stored zones are created through getOrMakeDataZone. One save and one
        // notification follow if anything changed.
        boolean updateNeeded = ad.info.update(updatedAircon.info, null);

        for (String zoneKey : updatedAircon.zones.keySet()) {
            ZoneData newZoneData = updatedAircon.zones.get(zoneKey);
            final ZoneData zoneData = ad.getOrMakeDataZone(zoneKey);
            if (zoneData.update(newZoneData, null))
                updateNeeded = true;
        }

        if (updateNeeded) {
            SystemUpdater.getInstance(context).saveAircon(context, ad.info.uid, ad);
            ActivityNotifier.getInstance(context).notifyChange(md, "updateAirconDataSaveToDbAndSend");
        }
    }

    boolean updateSystem(Context context, MasterData md, SystemInfo incomingSystem) {
        // Null updates are ignored. A change is saved and reported, so the caller can notify.
        if (incomingSystem != null && md.system.update(incomingSystem, null)) {
            SystemUpdater.getInstance(context).saveSystem(context, md.system);
            return true;
        }
        return false;
    }

    boolean updateNeedsUpdateFlag(Context context, MasterData md) {
        // needsUpdate becomes true only while systemUpdateFlag is false and AppUpdateChecker finds
        // an app installed.
        SystemInfo updatedSystem = new SystemInfo();
        final AppUpdateChecker appUpdateChecker = AppUpdateChecker.getInstance(context);
        updatedSystem.needsUpdate = (!systemUpdateFlag.get() && appUpdateChecker.isAnyAppInstalled(context));
        return updateSystem(context, md, updatedSystem);
    }

    // disables aircons that haven't been heard from before their expire time
    public void checkExpiredAircons(Context context) {

        // Each expired aircon is passed to SystemUpdater.expireAircon and disabled. The test only
        // looks at the UID and expiry, so aircons that are already disabled are handled again on
        // later runs. The aircon list is resorted and notified once if any aircon expired.
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            Log.d(tag, "DBG checkTimer called");
            boolean listChanged = false;
            for (String id : md.aircons.keySet()) {
                AirconData ad = md.aircons.get(id);
                if (isAirconExpired(ad)) {
                    Log.d(tag, "Aircon is expired - " + id);
                    SystemUpdater.getInstance(context).expireAircon(context, ad.info.uid, ad);
                    ad.info.enabled = false; // make sure this is set to false
                    listChanged = true;
                }
            }
            if (listChanged) {
                md.sortAircons(false);
                ActivityNotifier.getInstance(context).notifyChange(md, "Timer");
            }
        }
    }

    // sends the state of the scene's first aircon
    public boolean sendSceneAirconState(Context context, Scene scene) {
        // Only the lowest key in sorted order is published: keys ac2 and ac1 publish ac1. Returns
        // false when the scene has no aircons or that entry is null.
        if (scene.aircons != null && scene.aircons.size() > 0) {
            ArrayList<String> airconKeys = new ArrayList<>(scene.aircons.keySet());
            if (airconKeys.size() > 1)
                Collections.sort(airconKeys);
            final AirconData ad = scene.aircons.get(airconKeys.get(0)); // just do the first one
            if (ad != null) {
                if (messageSender == null)
                    messageSender = DataStore.getInstance();
                messageSender.sendAirconState(context, ad);
                Log.d(tag, "checkAndRunSceneSchedule - running scene id:" + scene.id);
                return true;
            }
        }
        return false;
    }

    // Send out sensor pairing messages (JZ32s)
    // incomingDataAircon is the new requested sensor assignments
    private void sendSensorPairing(final Context context, final MasterData md, final AirconData incomingDataAircon) {
        // Builds one JZ32 for each requested zone that exists on the stored aircon and sends them
        // all as one space-separated CAN string. A sensor UID is moved rather than shared:
        // assigning it to one zone first clears it from every other zone.
        if (incomingDataAircon == null || incomingDataAircon.info.uid == null) {
            Log.d(tag, "Incoming DataAircon is null or has null aircon uid!, cannot process sensor pairing message request");
            throw new CommandException("Incoming DataAircon is null or has null aircon uid!, cannot process sensor pairing message request");
        }
        final AirconData ad = md.getAirconByUid(incomingDataAircon.info.uid);
        if (ad == null || ad.info.uid == null) {
            Log.d(tag, "No aircon found in memory, can't generate CAN from JSON");
            throw new CommandException("No aircon found with uid " + incomingDataAircon.info.uid + " in memory, please check if the uid is correct.");
        }
        AirconData assignedZones = new AirconData(ad.info.uid);
        if (incomingDataAircon.zones.size() != 0) {
            StringBuffer zoneBuffer = new StringBuffer();
            boolean appendSpace = false;
            for (String zoneKey : incomingDataAircon.zones.keySet()) {
                ZoneData incomingZoneData = incomingDataAircon.zones.get(zoneKey);
                incomingZoneData.setNumberFromKey(zoneKey);
                ZoneData localZoneData = ad.zones.get(zoneKey);
                if (localZoneData != null) {
                    // A real sensor UID is unpaired elsewhere, recorded in assignedZones and sent.
                    // "000000" is sent and clears the local zone. An empty or missing UID clears
                    // the local zone and sends a frame with the blank assignment. Zones unknown to
                    // the stored aircon are skipped without any message.
                    if (incomingZoneData.sensorUid != null && !incomingZoneData.sensorUid.isEmpty()) {
                        // clear this sensor from any other zone it was assigned to
                        if (!incomingZoneData.sensorUid.equals("000000")) {
                            for (String zoneKey1 : ad.zones.keySet()) {
                                if (!zoneKey1.equals(incomingZoneData.getZoneKey())) {
                                    ZoneData zd = ad.zones.get(zoneKey1);
                                    if (zd.sensorUid != null && zd.sensorUid.equals(incomingZoneData.sensorUid)) {
                                        zd.clearSensorData();
                                    }
                                }
                            }
                            // copy the sensor assignments for new zones
                            ZoneData newZoneData = new ZoneData(zoneKey);
                            newZoneData.sensorUid = incomingZoneData.sensorUid;
                            newZoneData.sensorMajorRev = incomingZoneData.sensorMajorRev;
                            assignedZones.zones.put(zoneKey, newZoneData);
                        }
                        final AirconCommandBuilder acb = AirconCommandBuilder.getInstance();
                        String m = acb.buildSensorPairingMessage(ad.info.uid, incomingZoneData);
                        if (appendSpace) {
                            zoneBuffer.append(" ");
                        } else {
                            appendSpace = true;
                        }
                        zoneBuffer.append(m);
                        Log.d(tag, "Generating JZ32 for Aircon UID - " + incomingDataAircon.info.uid + " - zone " + incomingZoneData.number.toString() + ":" + m);
                        if (incomingZoneData.sensorUid.equals("000000")) {
                            localZoneData.clearSensorData();
                        }
                    } else {
                        // clear sensor uid and broadcast assignment change
                        localZoneData.clearSensorData();
                        final AirconCommandBuilder acb = AirconCommandBuilder.getInstance();
                        String m = acb.buildSensorPairingMessage(ad.info.uid, incomingZoneData);
                        if (appendSpace) {
                            zoneBuffer.append(" ");
                        } else {
                            appendSpace = true;
                        }
                        zoneBuffer.append(m);
                        Log.d(tag, "Generating JZ32 with blank sensorUid for Aircon UID - " + incomingDataAircon.info.uid + " - zone " + incomingZoneData.number.toString() + ":" + m);
                    }
                }
            }
            if (appendSpace) {
                final CanSender cs = CanSender.getInstance();
                Log.d(tag, "Sending Sensor Pairing CAN messages (JZ32s) - " + zoneBuffer.toString());
                cs.send(context, zoneBuffer.toString());
            }
        }
        // Runs even when no zone was assigned; updateAirconDataSaveToDbAndSend saves and notifies
        // only on a difference.
        updateAirconDataSaveToDbAndSend(context, md, ad, assignedZones);
    }

    public ArrayList<String> processAirconJson(Context context, String jsonMessage, boolean restrictMessage) {
        ArrayList<String> reply = null;
        // Decodes a map of aircon key to state, but handles only the first key in sorted order,
        // such as ac1 when ac1 and ac2 are sent. Malformed JSON, an empty map, or an entry that
        // changes nothing in an empty AirconData is refused with CommandException. The result is
        // processAirconUpdate's list of changes and frames, or null when there are none.
        AirconData systemFromDecode = new AirconData("dummy");
        Type type = new TypeToken<TreeMap<String, AirconState>>() {
        }.getType();
        AirconData savedState = null;
        String airconKey = null;
        try {
            TreeMap<String, AirconState> incomingJsonAircons = gson.fromJson(jsonMessage, type);
            if (incomingJsonAircons != null && incomingJsonAircons.size() > 0) {
                airconKey = incomingJsonAircons.firstKey(); // only handle the first aircon
                if (airconKey != null) {
                    AirconState as = incomingJsonAircons.get(airconKey);
                    savedState = as.getDataAircon();
                    boolean changed = systemFromDecode.update(null, savedState, null, null);
                    if (!changed) {
                        Log.d(tag, "Valid JSON, but nothing useful there.");
                        throw new CommandException("Valid JSON, but nothing useful there.");
                    }
                }
            } else {
                airconKey = null;
                Log.d(tag, "Valid JSON, but no aircon there.");
                throw new CommandException("Valid JSON, but no aircon there.");
            }
        } catch (JsonSyntaxException e) {
            Log.d(tag, "Failed to parse message");
            throw new CommandException("Failed to parse message");
        }
        // the actual call to process the message
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            reply = processAirconUpdate(context, md, savedState, airconKey, restrictMessage);
        }
        return reply;
    }

    @Nullable
    private AirconData findAirconByName(MasterData md, String airconNumberOREemail) {
        // Looks up by map key first and falls back to the aircon UID, logging when the fallback
        // was needed.
        AirconData ad = md.aircons.get(airconNumberOREemail); // ac1-4
        // not ac1-4
        if (ad == null) {
            ad = md.getAirconByUid(airconNumberOREemail);
            if (ad != null) {
                Log.d(tag, "Warning getting aircon via uid not ac1-4");
            }
        }
        return ad;
    }

    private ArrayList<String> processAirconUpdate(final Context context, final MasterData md, final AirconData receivedDataAircon, String airconNumber, boolean restrictMessage) {
        // Builds finalNewState from the request and checks each field against the stored aircon,
        // collecting differences in broadcastUpdate and outgoingCanMessages. It then publishes the
        // state and sends zone frames (JZ10, JZ12) and aircon frames (JZ6, JZ14) where stored data
        // differs. Finally it saves broadcastUpdate into the stored aircon. The returned list
        // mixes change labels with raw CAN strings. Zone validation errors are thrown after the
        // state has been published.
        final ArrayList<String> outgoingCanMessages = new ArrayList<>();
        AirconData ad = findAirconByName(md, airconNumber);
        if (ad == null || ad.info.uid == null) {
            Log.d(tag, "No aircon found in memory, can't generate CAN from JSON");
            throw new CommandException("No aircon found with name " + airconNumber + " use ac1-4, uid or check the number of aircons");
        }
        // broadcastUpdate is kept separate from finalNewState, so only fields found to differ are
        // saved and notified at the end.
        AirconData finalNewState = new AirconData(ad.info.uid);
        // merge the new state with the airconData
        finalNewState.update(null, receivedDataAircon, null, null);
        // new object for publishing only non null fields
        AirconData broadcastUpdate = new AirconData(ad.info.uid);
        // For restricted callers, the data is sanitised and further limited. A none fresh air
        // status is never requested, and fresh air cannot be changed while the aircon reports
        // none. zone10 builds cannot change mode, and aircons matched by
        // AirconSupport.isZone10UnitType26 cannot change state.
        if (restrictMessage) {
            finalNewState.sanitiseData();
            // handle none
            if (ad.info.freshAirStatus != null) {
                if (ad.info.freshAirStatus.equals(AirconData.FreshAirStatus.none)) {
                    finalNewState.info.freshAirStatus = null;
                } else if (finalNewState.info.freshAirStatus != null && finalNewState.info.freshAirStatus.equals(AirconData.FreshAirStatus.none)) {
                    finalNewState.info.freshAirStatus = null;
                }
            }
            // if zone10 then drop the sysMode merged data.
            if (ActivityMain.getAppPackageName().contains("zone10")) {
                finalNewState.info.mode = null;
            }
            // legacy aircons can't handle state
            if (AirconSupport.isZone10UnitType26(ad)) {
                finalNewState.info.state = null;
            }
        }

        // The UID is set back to the stored one, whatever the request carried.
        finalNewState.info.uid = ad.info.uid;

        // compare each field to what is stored in the record and add to the broadcast if there is a mismatch
        if (finalNewState.info.aaAutoFanModeEnabled != null && (ad.info.aaAutoFanModeEnabled == null || !ad.info.aaAutoFanModeEnabled.equals(finalNewState.info.aaAutoFanModeEnabled))) {
            broadcastUpdate.info.aaAutoFanModeEnabled = finalNewState.info.aaAutoFanModeEnabled;
            outgoingCanMessages.add("aaAutoFanModeEnabledChange");
        }

        // Turning auto fan off while the aircon is on autoAA replaces autoAA with auto where
        // available, otherwise high. While auto fan is or becomes enabled, needsAutoFanChange
        // decides whether a fan goes into the broadcast: the requested real speed, or autoAA.
        if (finalNewState.info.aaAutoFanModeEnabled != null && (!finalNewState.info.aaAutoFanModeEnabled)) {
            // auto fan disabled - set a real fan speed
            if (ad.info.fan == FanSpeed.autoAA) {
                if (ad.isAutoFanAvailable()) {
                    finalNewState.info.fan = FanSpeed.auto;
                    broadcastUpdate.info.fan = FanSpeed.auto;
                } else {
                    finalNewState.info.fan = FanSpeed.high;
                    broadcastUpdate.info.fan = FanSpeed.high;
                }
            }
        }
        else if ((finalNewState.info.aaAutoFanModeEnabled != null && finalNewState.info.aaAutoFanModeEnabled) ||
                (ad.info.aaAutoFanModeEnabled != null && ad.info.aaAutoFanModeEnabled)) {
            if (needsAutoFanChange(finalNewState, ad)) {
                if (finalNewState.info.fan != null && finalNewState.info.fan != FanSpeed.autoAA) {
                    broadcastUpdate.info.fan = finalNewState.info.fan;
                } else {
                    broadcastUpdate.info.fan = FanSpeed.autoAA;
                }
            }
        }
        if (finalNewState.info.myAutoModeEnabled != null && (ad.info.myAutoModeEnabled == null || !ad.info.myAutoModeEnabled.equals(finalNewState.info.myAutoModeEnabled))) {
            broadcastUpdate.info.myAutoModeEnabled = finalNewState.info.myAutoModeEnabled;
            // Disabling MyAuto restores the mode it was really running. If quiet night is running,
            // this happens only when the same request also disables quiet night; otherwise the
            // night mode stays.
            if (broadcastUpdate.info.myAutoModeEnabled == false) {
                if (ad.info.quietNightModeIsRunning != null && ad.info.quietNightModeIsRunning) {
                    if (finalNewState.info.quietNightModeEnabled != null && !finalNewState.info.quietNightModeEnabled) {
                        broadcastUpdate.info.mode = ad.info.myAutoModeCurrentSetMode;
                    }
                } else {
                    broadcastUpdate.info.mode = ad.info.myAutoModeCurrentSetMode;
                }
                broadcastUpdate.info.myAutoModeIsRunning = false;
            }
            outgoingCanMessages.add("myAutoModeEnabledChanged");
        }
        if (finalNewState.info.mode != null) {
            // Entering myauto from another mode records the current mode as the set mode and marks
            // the live aircon as running at once. While MyAuto is already running, the requested
            // set mode is passed on. Any other mode stops MyAuto and ends climate control unless
            // the new mode is cool or heat.
            if (finalNewState.info.mode.equals(ClimateMode.myauto)) {
                if (ad.info.myAutoModeIsRunning != null && ad.info.myAutoModeIsRunning) {
                    broadcastUpdate.info.myAutoModeCurrentSetMode = finalNewState.info.myAutoModeCurrentSetMode;
                } else {
                    // store the existing mode so it can be restored
                    ad.info.myAutoModeIsRunning = true;
                    broadcastUpdate.info.myAutoModeCurrentSetMode = ad.info.mode;
                }
                broadcastUpdate.info.mode = ClimateMode.myauto;
            } else {
                ad.info.myAutoModeIsRunning = false;
                broadcastUpdate.info.myAutoModeIsRunning = false;
                broadcastUpdate.info.myAutoModeCurrentSetMode = finalNewState.info.mode;
                broadcastUpdate.info.mode = finalNewState.info.mode;
                // climate control only runs in cool or heat
                if (ad.info.climateControlModeIsRunning != null && ad.info.climateControlModeIsRunning) {
                    if (!finalNewState.info.mode.equals(ClimateMode.cool) && !finalNewState.info.mode.equals(ClimateMode.heat))
                        ad.info.climateControlModeIsRunning = false;
                }
            }
        }
        boolean sentInitialQnMessage = false;
        if (finalNewState.info.quietNightModeEnabled != null &&
                (ad.info.quietNightModeEnabled == null ||
                        !ad.info.quietNightModeEnabled.equals(finalNewState.info.quietNightModeEnabled))) {
            broadcastUpdate.info.quietNightModeEnabled = finalNewState.info.quietNightModeEnabled;
            outgoingCanMessages.add("nightModeEnabledChange");
            // Changing quietNightModeEnabled in either direction clears the cancelled flag. It
            // also counts as a trigger for ending a running quiet night below.
            sentInitialQnMessage = true;
            // reset cancelled flag
            AppSettings.getInstance().setQuietNightModeCancelled(context, ad.info.uid, false);
        }

        // A running quiet night ends when the request changes mode, turns the aircon off, changes
        // the running flag or changes quietNightModeEnabled. The restored backup is layered under
        // the request, so requested fields win. Ending it counts as a manual cancel unless the
        // request turns the aircon off.
        if (ad.info.quietNightModeIsRunning != null && ad.info.quietNightModeIsRunning) {
            if ((finalNewState.info.mode != null &&
                    !ad.info.mode.equals(finalNewState.info.mode)) ||
                    (finalNewState.info.state != null &&
                            finalNewState.info.state.equals(SwitchState.off)) ||
                    (finalNewState.info.quietNightModeIsRunning != null &&
                            !(ad.info.quietNightModeIsRunning.equals(finalNewState.info.quietNightModeIsRunning))) ||
                    sentInitialQnMessage
                    ) {
                // stop quiet night and restore from the backup
                broadcastUpdate.info.quietNightModeIsRunning = false;
                AirconData nad = findAirconByName(md, airconNumber);
                AirconData nac;
                if (finalNewState.info.state != null && finalNewState.info.state.equals(SwitchState.off)) {
                    nac = changeAirconMode(context, nad, finalNewState.info.mode, false);
                } else {
                    nac = changeAirconMode(context, nad, finalNewState.info.mode, true);
                }
                if (nac != null) {
                    nac.update(null, finalNewState, null, null);
                    finalNewState.update(null, nac, null, null);
                }
            } else if (finalNewState.zones.size() != 0) {
                // keep opened zones at quiet night values
                for (String zoneKey : finalNewState.zones.keySet()) {
                    ZoneData zone = finalNewState.zones.get(zoneKey);
                    if (zone == null) continue;
                    if ((zone.state != null) && (zone.state.equals(OpenCloseState.open))) {
                        ZoneData ezone = ad.zones.get(zoneKey);
                        if (ezone != null) {
                            if (ezone.type != null) {
                                if (ezone.type == 0) {
                                    zone.value = 100;
                                } else {
                                    zone.setTemp = 16.0f;
                                }
                            } else {
                                zone.value = 100;
                                zone.setTemp = 16.0f;
                            }
                        }
                    }
                }
            }
        }

        if (finalNewState.info.climateControlModeEnabled != null &&
                (ad.info.climateControlModeEnabled == null ||
                        !ad.info.climateControlModeEnabled.equals(finalNewState.info.climateControlModeEnabled))) {
            broadcastUpdate.info.climateControlModeEnabled = finalNewState.info.climateControlModeEnabled;
            // Climate control is marked running only if the stored mode is cool or heat at the
            // moment it is enabled.
            if (broadcastUpdate.info.climateControlModeEnabled) {
                if (ad.info.mode != null && (ad.info.mode.equals(ClimateMode.cool) || ad.info.mode.equals(ClimateMode.heat)))
                    broadcastUpdate.info.climateControlModeIsRunning = true;
                else
                    broadcastUpdate.info.climateControlModeIsRunning = false;
            } else {
                broadcastUpdate.info.climateControlModeIsRunning = false;
            }

            outgoingCanMessages.add("climateControlModeEnabledChange");
        }

        // Replaces autoAA and myauto in finalNewState with a concrete fan and mode, filling gaps
        // from the stored aircon. It may also save the stored aircon's myFanSpeedIsRunning flag.
        finalNewState.update(null, mergeAirconState(context, finalNewState, ad), null, null);

        boolean nameChanged = true;
        // update name - also possibly the system name
        if (finalNewState.info.name != null && (ad.info.name == null || !ad.info.name.equals(finalNewState.info.name))) {
            // Names over 12 characters are refused. On a single-aircon system, the system name
            // follows the aircon name in memory. nameChanged later triggers a full notification.
            if (finalNewState.info.name.length() > 12) {
                throw new CommandException("Aircon name is too long - maximum length is 12");
            }
            broadcastUpdate.info.name = finalNewState.info.name;
            outgoingCanMessages.add("nameChange");
            // A single aircon systems name is the aircon name
            if (md.aircons.size() == 1) {
                md.system.name = finalNewState.info.name;
            }
        } else {
            nameChanged = false;
        }

        if (finalNewState.info.countDownToOn != null && (ad.info.countDownToOn == null || !ad.info.countDownToOn.equals(finalNewState.info.countDownToOn))) {
            // Countdowns must lie in 0..720; the exception text gives the unit as minutes.
            if (finalNewState.info.countDownToOn < 0) {
                throw new CommandException("Aircon countDownToOn cannot be less than 0");
            }
            if (finalNewState.info.countDownToOn > 720) {
                throw new CommandException("Aircon countDownToOn cannot be greater than 720 minutes");
            }
            broadcastUpdate.info.countDownToOn = finalNewState.info.countDownToOn;
            outgoingCanMessages.add("countDownToOnChange");
        }

        if (finalNewState.info.countDownToOff != null && (ad.info.countDownToOff == null || !ad.info.countDownToOff.equals(finalNewState.info.countDownToOff))) {
            if (finalNewState.info.countDownToOff < 0) {
                throw new CommandException("Aircon countDownToOff cannot be less than 0");
            }
            if (finalNewState.info.countDownToOff > 720) {
                throw new CommandException("Aircon countDownToOff cannot be greater than 720 minutes");
            }
            broadcastUpdate.info.countDownToOff = finalNewState.info.countDownToOff;
            outgoingCanMessages.add("countDownToOffChange");
        }
        if (messageSender == null)
            messageSender = DataStore.getInstance();
        // This send happens after the name and countdown checks, so a request they reject
        // publishes nothing.
        messageSender.sendAirconState(context, finalNewState);
        // apply the setTemp to the chosen zone
        Integer zoneToTouch = null;
        // A new setTemp is copied to one zone: the request's myZone if it is 1 to 10, otherwise
        // the stored MyZone if it is above 0. Example: setTemp 23 with no myZone and stored MyZone
        // 3 sets zone 3 to 23, adding that zone entry if the request lacked it. An out-of-range
        // myZone is reported, not thrown, and falls back.
        if (finalNewState.info.setTemp != null) {
            if (finalNewState.info.myZone != null) {
                if (finalNewState.info.myZone > 0 && finalNewState.info.myZone <= 10) {
                    zoneToTouch = finalNewState.info.myZone;
                } else {
                    AppUtils.reportException(new RuntimeException("Invalid myZone supplied myZone should be 1-10"));
                }
            }
            // zone not specified use myzone
            if (zoneToTouch == null) {
                if (ad.info.myZone != null && ad.info.myZone > 0) {
                    zoneToTouch = ad.info.myZone;
                }
            }
            if (zoneToTouch != null && zoneToTouch > 0) {
                if (finalNewState.zones == null) {
                    finalNewState.zones = new TreeMap<>();
                }
                final String zoneKey = ZoneData.getZoneKey(zoneToTouch);
                ZoneData zoneData = finalNewState.zones.get(zoneKey);
                if (zoneData == null) {
                    zoneData = new ZoneData(zoneToTouch);
                    finalNewState.zones.put(zoneKey, zoneData);
                }
                zoneData.setTemp = finalNewState.info.setTemp;
            }
        }
        // loop through & send each zone
        if (finalNewState.zones.size() != 0) {
            for (String zoneKey : finalNewState.zones.keySet()) {
                ZoneData zone = finalNewState.zones.get(zoneKey);
                // setNumberFromKey fills zone.number from the key before it is compared with
                // noOfZones and logged.
                zone.setNumberFromKey(zoneKey);
                ZoneData czone = ad.zones.get(zoneKey);
                // A zone not in the stored aircon accepts only a name change, and only if its
                // number is within finalNewState's noOfZones; a number beyond that throws. Other
                // fields for such a zone are ignored.
                if (czone == null) {
                    if (zone.number == null || finalNewState.info.noOfZones == null || zone.number > finalNewState.info.noOfZones) {
                        throw new CommandException("Zone " + zoneKey + " is not found - check the noOfZones for this aircon and use z01-z10");
                    }
                    // only the name is updated for a zone not in memory
                    if (zone.name != null) {
                        if (zone.name.length() > 12) {
                            throw new CommandException("Zone name for zone " + zoneKey + " is too long - maximum length is 12");
                        }
                        ZoneData bzone = new ZoneData(zoneKey);
                        bzone.name = zone.name;
                        broadcastUpdate.zones.put(zoneKey, bzone);
                        outgoingCanMessages.add("zoneNameChange");
                    }
                    continue;
                }
                if (zone.name != null && (czone.name == null || !czone.name.equals(zone.name))) {
                    if (zone.name.length() > 12) {
                        throw new CommandException("Zone name for zone " + zoneKey + " is too long - maximum length is 12");
                    }
                    ZoneData bzone = new ZoneData(zoneKey);
                    bzone.name = zone.name;
                    broadcastUpdate.zones.put(zoneKey, bzone);
                    outgoingCanMessages.add("zoneNameChange");
                }
                // Any settings change
                boolean jz10 = czone.hasJZ10UpdateToSend(zone, false);
                // Any config change
                boolean jz12 = czone.hasJZ12UpdateToSend(zone, false);
                // keep the stored zone config that isn't part of the message
                if (jz10 || jz12) {
                    // Each frame is built from a copy of the stored zone overlaid with the request
                    // and completed, so fields the request left out are sent with their stored
                    // values.
                    ZoneData jZone = czone.copy();
                    jZone.update(zone, null);
                    jZone.completeZoneData();
                    if (jz10) {
                        final AirconCommandBuilder acb = AirconCommandBuilder.getInstance();
                        String m = acb.buildZoneMessage(ad.info.uid, jZone);
                        CanSender.getInstance().send(context, m);
                        outgoingCanMessages.add(m);
                        Log.d(tag, "Sending JZ10 for UID - " + ad.info.uid + " - zone " + zone.number.toString() + ":" + m);
                    }

                    if (jz12) {
                        final AirconCommandBuilder acb = AirconCommandBuilder.getInstance();
                        String m = acb.buildZoneConfigMessage(ad.info.uid, jZone);
                        CanSender.getInstance().send(context, m);
                        outgoingCanMessages.add(m);
                        Log.d(tag, "Sending JZ12 for UID - " + finalNewState.info.uid + " - zone " + zone.number.toString() + ":" + m);
                    }
                }
            }
        }

        // Both aircon & zone commands require data from both sources
        boolean jz14 = ad.hasJZ14UpdateToSend(finalNewState);
        // The aircon frames are built the same way: the stored aircon is copied, overlaid with
        // finalNewState's info and completed. JZ6 and JZ14 are each sent only when their own check
        // finds a difference.
        boolean jz6 = ad.hasJZ6UpdateToSend(finalNewState);
        if (jz6 || jz14) {
            // combine the new state with the old state as we're sending everything
            AirconData fullAirconPack = new AirconData(ad.info.uid);
            fullAirconPack.update(airconNumber, ad, null, null);
            fullAirconPack.info.update(finalNewState.info, null);
            fullAirconPack.info.completeAirconData();
            if (jz6) {
                String m = buildZoneConfigMessage(fullAirconPack.info);
                CanSender.getInstance().send(context, m);
                outgoingCanMessages.add(m);
                Log.d(tag, "Sending JZ6 to UID - " + fullAirconPack.info.uid + ":" + m);
            }


            if (jz14) {
                String cbMessage = buildStateMessage(fullAirconPack.info);
                CanSender.getInstance().send(context, cbMessage);
                outgoingCanMessages.add(cbMessage);
                Log.d(tag, "Sending JZ14 to UID - " + fullAirconPack.info.uid + ":" + cbMessage);
            }
        }

        // Only the fields gathered in broadcastUpdate are written to the stored aircon here. The
        // requested state, mode or setTemp are not copied into it by this method.
        updateAirconDataSaveToDbAndSend(context, md, ad, broadcastUpdate);
        if (nameChanged) {
            ActivityNotifier.getInstance(context).notifyChange(md, "snapShotUpdate");
        }

        return (outgoingCanMessages.isEmpty()) ? null : outgoingCanMessages;
    }

    public AirconData mergeAirconState(Context context, AirconData newState, AirconData oldState) {
        // Returns newState with autoAA and myauto turned into concrete values, reading gaps from
        // oldState, or null when either input is null. When the new state names a fan, the stored
        // aircon's myFanSpeedIsRunning is set to whether that fan is autoAA, and saved.
        if (newState == null || oldState == null) return null;
        AirconData outState = new AirconData(newState.info.uid);
        outState.update(null, newState, null, null);

        if (newState.info.fan != null) {
            AirconData lc = new AirconData();
            lc.update(null, oldState, null, null);
            //set the fan status.
            if (newState.info.fan.equals(FanSpeed.autoAA)) {
                lc.info.myFanSpeedIsRunning = true;
            } else {
                lc.info.myFanSpeedIsRunning = false;
            }
            updateAirconInfo(context, oldState, lc.info);
        }
        // combined old and new state
        AirconData lc = new AirconData(oldState.info.uid);
        lc.update(null, oldState, null, null);
        lc.update(null, newState, null, null);
        // set fan speed & auto fan based on zone
        if (lc.info.fan != null && lc.info.fan.equals(FanSpeed.autoAA)) {
            // auto fan mode enabled
            if ((lc.info.aaAutoFanModeEnabled != null) && lc.info.aaAutoFanModeEnabled) {
                outState.info.fan = calculateFanFromZones(lc);
            } else {
                // hard set the fan speed on the aircon
                if (lc.isAutoFanAvailable()) {
                    outState.info.fan = FanSpeed.auto;
                } else {
                    outState.info.fan = FanSpeed.high;
                }
            }
        }
        // handle mode conditions
        if (lc.info.mode != null && lc.info.mode.equals(ClimateMode.myauto)) {
            if (lc.info.myAutoModeIsRunning != null && lc.info.myAutoModeIsRunning && lc.info.myAutoModeCurrentSetMode != null) {
                // honour the original myAutoModeCurrentSetMode
                if (lc.info.myAutoModeCurrentSetMode.equals(ClimateMode.myauto)) {
                    outState.info.mode = ClimateMode.cool;
                } else {
                    outState.info.mode = lc.info.myAutoModeCurrentSetMode;
                }
            } else {
                outState.info.mode = ClimateMode.cool;
            }
        }
        return outState;
    }

    // check zone values and generate Max Fan Speed required.
    public FanSpeed calculateFanFromZones(AirconData ad) {
        // The speed follows the share of open zones: up to 49% gives low, up to 75% gives medium,
        // and above that gives high. For example, 1 of 3 (33%) gives low, 2 of 4 (50%) medium, 3
        // of 4 (75%) medium and 4 of 5 (80%) high. No zones gives low.
        FanSpeed autoSysFanSpeed = FanSpeed.low;
        if (ad.zones.size() > 0) {
            int openZones = 0;
            for (String zoneKey : ad.zones.keySet()) {
                ZoneData zoneData = ad.zones.get(zoneKey);
                if (zoneData.state == OpenCloseState.open)
                    openZones++;
            }
            float openPercentage = ((float) openZones / (float) ad.zones.size()) * 100;
            if (openPercentage <= 49)
                autoSysFanSpeed = FanSpeed.low;
            else if (openPercentage <= 75)
                autoSysFanSpeed = FanSpeed.medium;
            else if (openPercentage <= 100)
                autoSysFanSpeed = FanSpeed.high;
        }
        return autoSysFanSpeed;
    }

    // check if the auto fan change needs to be sent to the aircon
    private boolean needsAutoFanChange(@NonNull AirconData newDataAircon, @NonNull AirconData oldDataAircon) {
        // user wants auto fan mode
        if ((newDataAircon.info.fan != null && newDataAircon.info.fan == FanSpeed.autoAA) &&
                (oldDataAircon.info.fan != FanSpeed.autoAA)) {
            return true;
        }
        // the aircon is currently in auto fan mode
        if (oldDataAircon.info.fan != null && oldDataAircon.info.fan == FanSpeed.autoAA) {
            return true;
        }
        // auto fan mode enabled while the aircon is on auto
        if ((newDataAircon.info.aaAutoFanModeEnabled != null && newDataAircon.info.aaAutoFanModeEnabled) &&
                (oldDataAircon.info.fan != null && oldDataAircon.info.fan == FanSpeed.auto)) {
            return true;
        }
        return false;
    }

    public AirconData restoreBackup(String uid, @NonNull final AirconData ad) {
        // Returns null without a backup for the UID. Otherwise it starts from the current aircon,
        // overlays what updateForAutoModeBackup takes from the backup, and forces a cooling mode:
        // myauto with cool as the set mode if the backup was myauto, otherwise cool. The backup
        // entry stays in the map.
        AirconData dataAircon = new AirconData();
        if (quietNightBackups.containsKey(uid)) {
            dataAircon.update(null, ad, null, null);
            AirconData backup = quietNightBackups.get(uid);
            if (backup != null) {
                dataAircon.updateForAutoModeBackup(backup);
                if (backup.info.mode.equals(ClimateMode.myauto)) {
                    dataAircon.info.mode = ClimateMode.myauto;
                    dataAircon.info.myAutoModeCurrentSetMode = ClimateMode.cool;
                } else {
                    dataAircon.info.mode = ClimateMode.cool;
                }
            } else {
                dataAircon = null; // no snapshot for this aircon
            }
        } else {
            dataAircon = null; // no snapshot for this aircon
        }
        return dataAircon;
    }

    public void storeLocation(Context context, String postCode, String country, Double lat, Double lon, String sunSet) {
        // silently fail if not given a time
        if (sunSet == null || sunSet.isEmpty())
            return;
        // Stores a supplied sunset time together with the location. The non-short-circuit | makes
        // updateSystem run even when the lights update already reported a change. sunsetCalendar
        // is not touched, so checkSunsetSchedule keeps using the last computed sunset.
        LightSystem ls = new LightSystem();
        ls.sunsetTime = sunSet;
        SystemInfo si = new SystemInfo();

        si.country = country;
        si.postCode = postCode;
        si.latitude = lat;
        si.longitude = lon;
        Log.d(tag, "DBG location sunset time: " + sunSet);
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            boolean updated = md.myLights.system.update(ls, null);
            updated = updateSystem(context, md, si) | updated;
            if (updated) {
                ActivityNotifier.getInstance(context).notifyChange(md, "storeSunsetTime");
            }
        }
    }

    public String formatSunsetTime(double latitude, double longitude) {
        // Does the same computation as updateSunsetTime for any coordinates, returning only the
        // formatted time and storing nothing.
        Location location = new Location(latitude, longitude);
        Calendar sunset = new SunriseSunsetCalculator(location, TimeZone.getDefault()).getOfficialSunsetCalendarForDate(Calendar.getInstance());
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
        return format.format(sunset.getTime());
    }

    public void addClientRecord(Context context, String clientRecord, String deviceId) {
        // if no devices id record this client
        synchronized (AppDataStore.class) {
            final MasterData md = AppDataStore.load(context);
            // Records a client in both lists. The legacy list gets the new record followed by the
            // existing ones. The V2 map is rebuilt when the client is missing or mapped to a
            // different device id: the new pair is put first and every other existing pair is
            // copied after it.
            boolean changed = false;
            SystemInfo si = new SystemInfo();

            if (md.system.deviceIds == null || !md.system.deviceIds.contains(clientRecord)) {
                si.deviceIds = new ArrayList<>();
                si.deviceIds.add(clientRecord);
                if (md.system.deviceIds != null) {
                    si.deviceIds.addAll(md.system.deviceIds);
                }
                changed = true;
            }
            if (md.system.deviceIdsV2 != null && md.system.deviceIdsV2.containsKey(clientRecord) &&
                    (!md.system.deviceIdsV2.containsKey(clientRecord) || md.system.deviceIdsV2.get(clientRecord).equals(deviceId))) {
                // ok we're good - nothing to do
            } else {
                // either record missing || device id doesn't match
                si.deviceIdsV2 = new HashMap<>();
                si.deviceIdsV2.put(clientRecord, deviceId);
                if (md.system.deviceIdsV2 != null) {
                    for (String id : md.system.deviceIdsV2.keySet()) {
                        // don't copy the record that was just added
                        if (id.equals(clientRecord))
                            continue;
                        si.deviceIdsV2.put(id, md.system.deviceIdsV2.get(id));
                    }
                }
                changed = true;
            }
            if (changed && updateSystem(context, md, si)) {
                ActivityNotifier.getInstance(context).notifyChange(md, "addClientRecord");
            }
        }
    }

    public void updateFcmToken(final Context context, Map<String, String> record) {
        // Requires a non-empty uid and fcmToken in the record. Only a client already present in
        // deviceIdsV2 gets its value replaced by the token, and unknown clients are ignored.
        String clientUid = record.get("uid");
        String fcmToken = record.get("fcmToken");
        if (clientUid != null && fcmToken != null && !clientUid.isEmpty() && !fcmToken.isEmpty()) {
            synchronized (AppDataStore.class) {
                final MasterData md = AppDataStore.load(context);
                SystemInfo si = new SystemInfo();
                si.update(md.system);
                if (si.deviceIdsV2 != null && si.deviceIdsV2.containsKey(clientUid)) {
                    si.deviceIdsV2.put(clientUid, fcmToken);
                    if (updateSystem(context, md, si)) {
                        ActivityNotifier.getInstance(context).notifyChange(md, "updateFcmToken");
                    }
                }
            }
        }
    }

    public String getClearMessage() {
        return "0701000000600000000000000";
    }
}
