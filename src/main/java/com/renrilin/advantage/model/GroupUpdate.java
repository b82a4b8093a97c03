package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;
import com.renrilin.advantage.packages.PowerState;

import java.util.ArrayList;

/** A light group (/myLights/groups/{id}): its lights in display order. */
public class GroupUpdate {
    @SerializedName("id")
    public String id;
    @SerializedName("lightsOrder")
    public ArrayList<String> lightsOrder;
    @SerializedName("name")
    public String name;
    @SerializedName("state")
    public PowerState state;
    @SerializedName("value")
    public Integer value;

    public GroupUpdate(String id) {
        this.id = id;
        lightsOrder = new ArrayList<>();
    }

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(GroupUpdate delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }
}
