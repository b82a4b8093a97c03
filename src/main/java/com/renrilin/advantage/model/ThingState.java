package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

/** A thing group's state: all on, all off, or some of each. */
public enum ThingState {
    @SerializedName("on") on,
    @SerializedName("off") off,
    @SerializedName("mixed") mixed
}
