/*
 * Gson-mapped state of one zone: its name, set temperature, open or close state and an integer
 * value. Keys missing from the JSON stay null.
 */
package com.renrilin.advantage.packages.data;

import com.renrilin.advantage.packages.OpenCloseState;
import com.google.gson.annotations.SerializedName;

public class ZoneStatus {
    @SerializedName("name")
    public String name;
    @SerializedName("setTemp")
    public Float setTemp;
    @SerializedName("state")
    public OpenCloseState state;
    @SerializedName("value")
    public Integer value;
}
