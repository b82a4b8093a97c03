package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.PowerState;

/**
 * A light (/myLights/lights/{id}). The UI stores reuse it for a row: type 1 group, 2 dimmable,
 * 3 relay (see workOutType).
 */
public class Light {
    @SerializedName("dimOffset")
    public Integer dimOffset;
    @SerializedName("enableInScene")
    public Boolean enableInScene;
    // Starts at 0 ("reset after reboot" to DeviceCommandHandler's expiry pass): a new or reloaded
    // one has a null expiry otherwise, which that pass cannot compare.
    @SerializedName("expiryTime")
    public Long expiryTime = 0L;
    @SerializedName("id")
    public String id;
    @SerializedName("idOnHueBridge")
    public String idOnHueBridge;
    @SerializedName("moduleType")
    public String moduleType;
    @SerializedName("name")
    public String name;
    @SerializedName("reachable")
    public Boolean reachable;
    @SerializedName("relay")
    public Boolean relay;
    @SerializedName("state")
    public PowerState state;
    @SerializedName("type")
    public Integer type;
    @SerializedName("value")
    public Integer value;

    public Light() {
    }

    public Light(String id, String name, PowerState state) {
        this.id = id;
        this.name = name;
        this.state = state;
        workOutType();
    }

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(Context context, Light delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }

    /** Tells the screens showing this light that it changed. */
    public void doUpdate(Context context) {
        Intent intent = new Intent("com.renrilin.advantage.lightDataUpdate");
        intent.putExtra("roomId", id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /** The state, off when unknown. */
    public PowerState getLightState() {
        return state != null ? state : PowerState.off;
    }

    /** Sets the row type from the data unless already set: 3 for a relay, else 2 (dimmable). */
    public void workOutType() {
        if (type == null) {
            type = Boolean.TRUE.equals(relay) ? 3 : 2;
        }
    }

    /** Takes what a scene keeps of a light: id, state and level. */
    public void updateLightDataForScene(Light src) {
        id = src.id;
        state = src.state;
        value = src.value;
    }

    /** Takes what an alarm keeps of a light: as for a scene, plus its type (relay or dimmable). */
    public void updateLightDataForAlarm(Light src) {
        updateLightDataForScene(src);
        type = src.type;
    }
}
