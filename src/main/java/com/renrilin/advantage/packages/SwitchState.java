/*
 * Gives the two switch positions Gson JSON names and the codes 0 for off and 1 for on, via
 * getValue.
 */
package com.renrilin.advantage.packages;

import com.google.gson.annotations.SerializedName;

/* Enumerated value

SwitchState:
Enum: "off", "on".

 */
public enum SwitchState {
    @SerializedName("off")off(0),
    @SerializedName("on")on(1);
    private int value;

    SwitchState(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }


}
