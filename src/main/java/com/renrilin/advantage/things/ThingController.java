/*
 * Builds thing, group and sensor messages, sends them to the bridge, and keeps local SceneItem
 * values in step. Each send serialises the object with one shared Gson instance and sends it as a
 * json= form request under a command name. When HardwareDetector reports the service installed and
 * a FirebaseComms instance exists, it also sends the command name followed by the raw JSON through
 * FirebaseComms. The value setters send first, then change the local item only when the value
 * differs, optionally recheck group state, and tell the item to update. Access goes through a
 * lazily created singleton.
 */
package com.renrilin.advantage.things;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.gson.Gson;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.SensorData;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingData;
import com.renrilin.advantage.model.ThingGroup;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.state.MasterStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ThingController {

    private static final String TAG = "m";
    /**
     * volatile so the double-checked lock in getInstance hands other threads a fully built
     * controller.
     */
    private static volatile ThingController instance = null;
    /**
     * Gson leaves out null fields by default, so nulling a field before sending drops it from the
     * message.
     */
    private Gson gson;

    private ThingController() {
        gson = new Gson();
    }

    public static ThingController getInstance() {
        if (instance == null) {
            synchronized (ThingController.class) {
                if (instance == null) {
                    instance = new ThingController();
                }
            }
        }
        return instance;
    }

    private void sendDimOffsetIfPresent(Context context, SceneItem sceneItem) {
        if (sceneItem != null) {
            sendThingDimOffset(context, sceneItem);
        }
    }

    //***********************************************************************************
    // These are calls for dim buttons
    //***********************************************************************************

    public void setThingDimmed(Context context, MasterStore masterStore, SceneItem sceneItem) {
        // Dims to a fixed 10 percent: sends value 100 with dimPercent 10, without the group check,
        // then sends the item again as a dim offset.
        sceneItem.dimPercent = 10;
        setThingValueWithDim(context, masterStore, sceneItem, 100, sceneItem.dimPercent, true, false); // send thing with dimPercent
        sendDimOffsetIfPresent(context, sceneItem);
    }

    /**
     * Same two-channel send as sendThing, under setThingDimOffset, with the whole item serialised.
     */
    private void sendThingDimOffset(Context context, SceneItem sceneItem) {
        String serialisedItem = gson.toJson(sceneItem);
        String request = "json=" + serialisedItem;
        Log.d(TAG, "DBG Sending setThingDimOffset," + request);
        AppUtils.sendRequest(context, "setThingDimOffset", request);
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setThingDimOffset" + serialisedItem, "T");
            }
        }
    }

    /**
     * Keeps drawing prefix plus CommonFuncs.randomHex(5) until the thing store returns no item for
     * that id, checking under the MasterStore lock each time.
     */
    String uniqueThingId(String prefix) {
        boolean isUnique = false;
        String id = "";
        while (!isUnique) {
            id = prefix + CommonFuncs.randomHex(5);
            synchronized (MasterStore.class) {
                if (MasterStore.getInstance().stores.thingStore.getItem(id) == null) {
                    isUnique = true;
                }
            }
        }
        return id;
    }

    private void sendThingIfPresent(Context context, ThingData dataThingToSend) {
        if (dataThingToSend != null) {
            sendThing(context, dataThingToSend);
        }
    }

    /**
     * Sends the item with value and type nulled so Gson omits them and the remaining fields go
     * out, then updates the local item, all under the MasterStore lock.
     */
    void resetThingNameAndButtonType(Context context, SceneItem sceneItem) {
        synchronized (MasterStore.class) {

            Log.d(TAG, "setThingNameAndButtonType " + sceneItem.id + " " + sceneItem.name);
            ThingData dataThingToSend = sceneItem.getItemAsDataThing();
            dataThingToSend.value = null;
            dataThingToSend.type = null;
            sendThingIfPresent(context, dataThingToSend);
            sceneItem.doUpdate(context);
        }
    }

    /**
     * Send value to the bridge and set in local view model
     *
     * @param context       android context
     * @param masterStore   the app data we update
     * @param sceneItem     Item to set
     * @param value         Value to set
     * @param sendMessage   Should we send message to bridge
     * @param checkGroup    Should we check if this thing is part of a group and change group state
     */
    public boolean setThingValue(Context context, MasterStore masterStore, SceneItem sceneItem, Integer value, boolean sendMessage,
            boolean checkGroup) {
        Log.d(TAG, "setThingValue " + sceneItem.id + " value " + sceneItem.value + " sendMessage " + sendMessage);
        // Demo builds only: a thing with channelDipState 3 set to 100 schedules a notification
        // five seconds later. This does not stop the normal send and update below.
        if (HardwareDetector.isDemoBuild(context)) {
            ThingData dataThing = sceneItem.getItemAsDataThing();
            if (dataThing != null) {
                if ((dataThing.channelDipState == 3) && (value == 100)) {
                    // The single tick equals the whole duration, so only onFinish does work.
                    new CountDownTimer(5000, 5000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            SimpleDateFormat formatter = new SimpleDateFormat("MMddHHmmss", Locale.US);

                            // Month, day, hour, minute and second as digits, for example
                            // 1231235959 at the last second of a year. That is below
                            // Integer.MAX_VALUE, so parseInt succeeds and the result serves as the
                            // notification id.
                            String idFormat = formatter.format(new Date());
                            int notifId = Integer.parseInt(idFormat);
                            formatter = new SimpleDateFormat("h:mm a", Locale.US);
                            String meTimeString = formatter.format(new Date());
                            ActivityMain.requireInstance().sendNotification("TSP_GARAGE",
                                    notifId,
                                    "DEMO Garage Door Alert!",
                                    "Garage was open at " + meTimeString
                            );
                        }
                    }.start();
                }
            }

            // End DEMO injections
        }
        // On the object to send, value is set and name, type and buttonType are nulled so Gson
        // leaves them out.
        if (sendMessage) {
            ThingData dataThingToSend = sceneItem.getItemAsDataThing();
            if (dataThingToSend != null) {
                dataThingToSend.value = value;
                dataThingToSend.name = null;
                dataThingToSend.type = null;
                dataThingToSend.buttonType = null;
                sendThingIfPresent(context, dataThingToSend);
            } else {
                Log.d(TAG, "setThingValue - error got null dataThingToSend - unable to send message!");
            }
        }

        // The message is sent even when the value is unchanged. Local state, the group check and
        // doUpdate run only on a change, which the return value reports. Type 7 items never
        // trigger the group check.
        if (!value.equals(sceneItem.value)) {
            sceneItem.value = value;
            if (checkGroup) {
                if (sceneItem.type != 7) {
                    masterStore.stores.thingStore.checkGroupState(context, masterStore, sceneItem.id);
                }
            }
            sceneItem.doUpdate(context);

            // In demo mode the matching master thing gets the same value, so later reads of master
            // data agree with the local item.
            if (AppUtils.isDemo()) {
                // Ensure the master data matches the local in memory thing object
                ThingData listThingFound = masterStore.masterData.myThings.things.get(sceneItem.id);
                if (listThingFound != null) {
                    listThingFound.value = sceneItem.value;
                }
            }
            return true; // we need to update
        }
        return false; // nothing to change
    }

    public void toggleDimThing(Context context, MasterStore masterStore, SceneItem sceneItem) {
        // Only type 19 items toggle: 100 becomes 0 and any other value becomes 100. The item's
        // stored dimPercent is kept and group state is checked.
        if (sceneItem.type == 19) {
            if (sceneItem.value.equals(100)) {
                setThingValueWithDim(context, masterStore, sceneItem,  0, sceneItem.dimPercent, true, true);
            } else {
                setThingValueWithDim(context, masterStore, sceneItem, 100, sceneItem.dimPercent, true, true);
            }
        }
    }

    //***********************************************************************************
    // These are calls for dim buttons
    //***********************************************************************************

    /**
     * Send value to the bridge and set in local view model
     *
     * @param context    android context
     * @param masterStore AppData we need for comms
     * @param sceneItem  Item to set
     * @param value      Value to set
     * @param dimPercent Value in % percentage
     * @param checkGroup Should we check if this thing is part of a group and change group state
     */
    boolean setThingValueWithDim(Context context, MasterStore masterStore, SceneItem sceneItem, Integer value, Integer dimPercent,
            boolean sendMessage, boolean checkGroup) {
        // Same flow as setThingValue with dimPercent added to the message and no demo steps.
        // dimPercent is sent but not stored on the local item.
        Log.d(TAG, "setThingValue " + sceneItem.id + ", value " + sceneItem.value + ", dimPercent " + dimPercent + ", sendMessage " + sendMessage);
        if (sendMessage) {
            ThingData dataThingToSend = sceneItem.getItemAsDataThing();
            if (dataThingToSend != null) {
                dataThingToSend.value = value;
                dataThingToSend.dimPercent = dimPercent;
                dataThingToSend.name = null;
                dataThingToSend.type = null;
                dataThingToSend.buttonType = null;
                sendThingIfPresent(context, dataThingToSend);
            } else {
                Log.d(TAG, "setThingValue - error got null dataThingToSend - unable to send message!");
            }
        }
        if (!value.equals(sceneItem.value)) {
            sceneItem.value = value;
            if (checkGroup) {
                if (sceneItem.type != 7) {
                    masterStore.stores.thingStore.checkGroupState(context, masterStore, sceneItem.id);
                }
            }
            sceneItem.doUpdate(context);
            return true; // we need to update
        }
        return false; // nothing to change
    }

    /**
     * Sends under the setThing command; the Firebase copy puts the command name directly before
     * the JSON with no separator.
     */
    private void sendThing(Context context, ThingData dataThingToSend) {
        String serialisedThing = gson.toJson(dataThingToSend);
        String request = "json=" + serialisedThing;
        Log.d(TAG, "DBG Sending setThing," + request);
        AppUtils.sendRequest(context, "setThing", request);
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setThing" + serialisedThing, "T");
            }
        }
    }

    /**
     * Same two-channel send as sendThing, for a whole group under setGroupThing.
     */
    public void sendGroupThing(Context context, ThingGroup groupToSend) {
        String serialisedThing = gson.toJson(groupToSend);
        String request = "json=" + serialisedThing;
        Log.d(TAG, "DBG Sending setGroupThing," + request);
        AppUtils.sendRequest(context, "setGroupThing", request);
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setGroupThing" + serialisedThing, "T");
            }
        }
    }

    //***********************************************************************************
    // These are calls for sensors..
    //***********************************************************************************

    /**
     * Send sensor data to the bridge
     *
     * @param context android context
     * @param dataSensor sensor to send
     */
    public void sendSensor(Context context, SensorData dataSensor) {
        // Same two-channel send as sendThing, under the setSensor command.
        String serialisedThing = gson.toJson(dataSensor);
        String request = "json=" + serialisedThing;
        Log.d(TAG, "DBG Sending setSensor," + request);
        AppUtils.sendRequest(context, "setSensor", request);
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setSensor" + serialisedThing, "T");
            }
        }
    }
}
