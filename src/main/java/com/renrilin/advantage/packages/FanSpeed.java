/*
 * Lists fan speeds with the JSON name Gson uses for each constant and a numeric code from 0 for
 * off to 5, read through getValue.
 */
package com.renrilin.advantage.packages;

import com.google.gson.annotations.SerializedName;

/*
Enum: "off", "low", "medium", "high", "auto", "autoAA".
            */
public enum FanSpeed {
    @SerializedName("off") off(0),
    @SerializedName("low") low(1),
    @SerializedName("medium")medium(2),
    @SerializedName("high")high(3),
    @SerializedName("auto")auto(4),
    @SerializedName("autoAA")autoAA(5);
    private int value;

    FanSpeed(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

}
