package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/** A thing group (/myThings/groups/{id}): its things in display order. */
public class ThingGroup {
    @SerializedName("buttonType")
    public String buttonType;
    @SerializedName("id")
    public String id;
    @SerializedName("name")
    public String name;
    @SerializedName("state")
    public ThingState state;
    @SerializedName("thingsOrder")
    public ArrayList<String> thingsOrder = new ArrayList<>();

    public ThingGroup() {
    }

    public ThingGroup(String id) {
        this.id = id;
    }

    /** Merges the non-null fields of the delta; true when something changed. */
    public boolean update(ThingGroup delta, UpdateCollector collector) {
        if (delta == null) return false;
        return ModelMerge.mergeFields(this, delta, collector);
    }
}
