/*
 * Gson-mapped version number for one app, with forceUpdate false unless the JSON sets it.
 */
package com.renrilin.advantage.state;

import com.google.gson.annotations.SerializedName;

public class VersionInfo {
    @SerializedName("version")
    public Integer version;

    @SerializedName("forceUpdate")
    public Boolean forceUpdate = false;
}
