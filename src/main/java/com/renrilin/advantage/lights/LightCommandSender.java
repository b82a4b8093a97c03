/*
 * Turns light, scene, group and alarm changes into outgoing commands. Each send method serializes
 * its object with one shared Gson instance and posts it through AppUtils.sendRequest as a json=
 * parameter under a command name. When HardwareDetector reports the AAService installed and a
 * FirebaseComms instance exists, it also sends the command name directly followed by the JSON. The
 * dispatch methods only put a null check in front of these. State setters change the Light in
 * memory, send a trimmed copy where needed, then call doUpdate on the light itself; the class is a
 * lazily created singleton.
 */
package com.renrilin.advantage.lights;

import android.content.Context;
import android.util.Log;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseActivity;
import com.renrilin.advantage.FirebaseComms;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.model.AppData;
import com.renrilin.advantage.model.GroupUpdate;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.LightAlarm;
import com.renrilin.advantage.model.Scene;
import com.renrilin.advantage.packages.CommonFuncs;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.google.gson.Gson;

public class LightCommandSender {
    /**
     * Log lines from this class are tagged with BaseActivity's simple name, not this class's name.
     */
    private final static String TAG = BaseActivity.class.getSimpleName();
    private Gson gson = new Gson();
    /**
     * volatile so the double-checked getInstance cannot hand out a partly constructed instance.
     */
    private static volatile LightCommandSender instance ;


    private LightCommandSender() {

    }

    public static LightCommandSender getInstance() {
        if (instance == null) {
            synchronized (LightCommandSender.class) {
                if (instance == null) {
                    instance = new LightCommandSender();
                }
            }
        }
        //a double-check idiom
        return instance;
    }


    /**
     * Sends the whole light under setLightDimOffset. Within this class it is reached only from
     * turnLightOn through dispatchLightDimOffset.
     */
    private void sendLightDimOffset(Context context, Light light) {
        //send request
        String json = gson.toJson(light);
        String params = "json=" + json;
        Log.d(TAG, "DBG Sending setLightDimOffset," + params);

        AppUtils.sendRequest(context, "setLightDimOffset", params);

        //also send AAService Message
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                // The Firebase message has no separator: the command name is immediately followed
                // by the JSON text, e.g. setLightDimOffset{...}.
                firebaseComms.sendFormattedMessage("setLightDimOffset" + json, "T");
            }
        }
    }

    private void dispatchLightDimOffset(Context context, Light light) {
        if (light != null) {
            sendLightDimOffset(context, light);
        }
    }

    /**
     * Shared by setLightName, setLightState and setLightValue. Each of them decides which fields
     * the sent light carries.
     */
    private void sendLight(Context context, Light light) {
        //send request
        String json = gson.toJson(light);
        String params = "json=" + json;
        Log.d(TAG, "DBG Sending setLight," + params);

        AppUtils.sendRequest(context, "setLight", params);

        //also send AAService Message
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setLight" + json, "T");
            }
        }
    }

    private void dispatchLightIfPresent(Context context, Light light) {
        if (light != null) {
            sendLight(context, light);
        }
    }






    private void dispatchLightSceneIfPresent(Context context, Scene scene) {
        if (scene != null) {
            sendLightScene(context, scene);
        }
    }

    private void dispatchLightAlarm(Context context, LightAlarm lightAlarm) {
        if (lightAlarm != null) {
            sendLightAlarm(context, lightAlarm);
        }
    }


    private void sendLightScene(Context context, Scene scene) {
        //send request
        String json = gson.toJson(scene);
        String params = "json=" + json;
        Log.d(TAG, "DBG Sending setLightScene," + params);

        AppUtils.sendRequest(context, "setLightScene", params);

        //also send AAService Message
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setLightScene" + json, "T");
            }
        }
    }

    /**
     * Serializes the scene the same way as sendLightScene, but under the runLightScene command.
     */
    private void sendRunLightScene(Context context, Scene scene) {
        //send request
        String json = gson.toJson(scene);
        String params = "json=" + json;
        Log.d(TAG, "DBG Sending runLightScene," + params);

        AppUtils.sendRequest(context, "runLightScene", params);

        //also send AAService Message
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("runLightScene" + json, "T");
            }
        }
    }

    /**
     * Builds the prefix plus CommonFuncs.randomHex(5) and retries until getLight finds no light
     * with that id. Each check takes the MasterStore lock on its own, so the id is only known to
     * be unused at the moment it is checked.
     */
    String generateUniqueLightId(String prefix) {
        boolean foundUniqueId = false;
        String lightId = "";
        while (!foundUniqueId) {
            lightId = prefix + CommonFuncs.randomHex(5);
            // The id is assumed unique until the store lookup below finds a match.
            foundUniqueId = true;

            //test to see if this light id is unique
            // by checking to see if it apears in list of lights.
            synchronized (MasterStore.class) {

                @SuppressWarnings("UnusedAssignment")
                MasterStore masterStore = MasterStore.getInstance();
                AppData localData = masterStore.stores;
                if (masterStore.stores.lightStore.getLight(lightId)!=null) {
                    foundUniqueId = false;
                }
            }
        }
        return lightId;
    }


    private void sendLightAlarm(Context context, LightAlarm lightAlarm) {
        //send request
        String json = gson.toJson(lightAlarm);
        String params = "json=" + json;
        Log.d(TAG, "DBG Sending setLightAlarm," + params);

        AppUtils.sendRequest(context, "setLightAlarm", params);

        //also send AAService Message
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setLightAlarm" + json, "T");
            }
        }

    }

    private void dispatchRunLightScene(Context context, Scene scene) {
        if (scene!=null) {
            sendRunLightScene(context, scene);
        }
    }

    /**
     * Sends only the id and name. The copy's state and type are nulled, and Gson leaves null
     * fields out by default, so the message carries no power change. The real light is then saved
     * through doUpdate.
     */
    void setLightName(Context context, Light light) {

        synchronized (MasterStore.class) {
            Log.d(TAG, "setLightName " + light.id+ " " + light.name);

            // PowerState.off only satisfies the constructor; the next line discards it.
            Light lightCopy = new Light(light.id, light.name, PowerState.off);
            lightCopy.state = null;
            lightCopy.type = null;
            dispatchLightIfPresent(context, lightCopy);

            //also update to container
            light.doUpdate(context);
        }
    }

    /**
     * Sets the level to 10 and switches the light on without checking its parent group, which
     * sends setLight. It then sends the whole light again as a dim offset.
     */
    public void turnLightOn(Context context, MasterStore masterStore, Light light) {
        light.value=10;
        setLightState(context, masterStore,light, PowerState.on, true, false);
        dispatchLightDimOffset(context, light);
    }



    void dispatchLightScene(Context context,Scene scene) {
        dispatchLightSceneIfPresent(context,scene);
    }


    /**
     * @param checkGroup check if the parent group state needs to be updated
     * @return always true
     */
    public boolean setLightState(Context context, MasterStore masterStore, Light light, PowerState lightState, boolean sendMessage, boolean checkGroup) {

        Log.d(TAG, "setLightState " + light.id + " isOn " + light.state + " sendMessage " + sendMessage);

        // HUE modules change state only when reachable is Boolean true. A null or false reachable
        // keeps the old state, but the group check, message and doUpdate below still run.
        if (light.moduleType!=null && light.moduleType.equals("HUE")) {
            //only change the state of a reachable HUE device
            if (light.reachable!=null && light.reachable) {
                light.state=lightState;
            }
        } else {
            //not a HUE device
            light.state=lightState;
        }

        // Types 1 and 4 are skipped. For other types, the store recomputes the parent group's
        // state from this light.
        if (checkGroup && light.type.intValue() != 1 && light.type.intValue() != 4) {
            //check if the parent group state needs to be updated
            masterStore.stores.lightStore.checkGroupState(context,masterStore, light.id);
        }

        if (sendMessage) {
            //send to service
            Light lightCopy = new Light();
            // The copy takes the light's fields, then drops name and type so that Gson serializes
            // only the remaining status fields.
            lightCopy.update(null, light, null);
            lightCopy.name = null;
            lightCopy.type = null;

            //ensure that value is set on any status update
            if (lightCopy.value==null) {
                // For example, a light whose value is null goes out with value 100, while the
                // in-memory light keeps null.
                lightCopy.value=100;
            }

            dispatchLightIfPresent(context, lightCopy);

        }
        //also update to container
        light.doUpdate(context);

        return (true);
    }


    /**
     * Called directly, without a dispatch wrapper or null check in front of it.
     */
    public void sendLightGroup(Context context, GroupUpdate group) {
        //send request
        String json = gson.toJson(group);
        String params = "json=" + json;
        Log.d(TAG, "DBG Sending setLightGroup," + params);

        AppUtils.sendRequest(context, "setLightGroup", params);

        //also send AAService Message
        if (HardwareDetector.isAaserviceInstalled(context)) {
            FirebaseComms firebaseComms = FirebaseComms.getInstance();
            if (firebaseComms != null) {
                firebaseComms.sendFormattedMessage("setLightGroup" + json, "T");
            }
        }
    }

    public void toggleLight(Context context, MasterStore masterStore, Light light) {
        // Only types 2 and 3 toggle; any other type is ignored. Any state other than PowerState.on
        // counts as off, so such a light is switched on, and the parent group is checked.
        if (light.type.intValue() == 2 || light.type.intValue() == 3) {
            if (light.state.equals(PowerState.on)) {
                setLightState(context, masterStore, light, PowerState.off, true, true);
            } else {
                setLightState(context, masterStore, light, PowerState.on, true, true);
            }
        }
    }

    public void setLightValue(Context context, Light light, int value) {
        setLightValue(context,light,value,true);
    }

    /**
     * Sends only when the value actually changes, under the MasterStore lock. For example, 40 on a
     * light already at 40 does nothing, while a null value is always replaced. The full light is
     * sent rather than a trimmed copy, and doUpdate is not called.
     */
    public void setLightValue(Context context, Light light, int value, boolean sendMessage) {

        synchronized (MasterStore.class) {
            if (light.value == null || light.value != value) {
                light.value = value;
                if (sendMessage) {
                    dispatchLightIfPresent(context, light);
                }
            }
        }
    }

    public void runLightScene(Context context, Scene scene) {
        dispatchRunLightScene(context, scene);
    }


    void setLightAlarm(Context context, LightAlarm alarm) {
        dispatchLightAlarm(context, alarm);
    }
}
