/*
 * Gson enum that maps the JSON strings "close" and "open" to states with integer codes 0 and 1.
 */
package com.renrilin.advantage.packages;

import com.google.gson.annotations.SerializedName;

public enum OpenCloseState {
     @SerializedName("close")
    close (0),
    @SerializedName("open") open (1);

    private final int value;
    OpenCloseState (int i){
        value = i;
    }
    public int getValue() { return value; }
}
