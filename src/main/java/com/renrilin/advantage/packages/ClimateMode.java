/*
 * Lists the climate modes with the lowercase JSON names Gson maps them to and a numeric code from
 * 1 to 6, read through getValue.
 */
package com.renrilin.advantage.packages;

import com.google.gson.annotations.SerializedName;

/*
  climateMode

  Enum: "cool", "heat", "vent", "auto", "dry", "myauto".

 */

public enum ClimateMode {
    @SerializedName("cool")cool(1),
    @SerializedName("heat")heat(2),
    @SerializedName("vent")vent(3),
    @SerializedName("auto")auto(4),
    @SerializedName("dry")dry(5),
    @SerializedName("myauto")myauto(6);
    private int value;


    ClimateMode(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }


}
