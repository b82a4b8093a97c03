/*
 * Gson-mapped map from app key to VersionInfo under the JSON field apps, empty when none.
 */
package com.renrilin.advantage.state;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class VersionMap {
    @SerializedName("apps")
    public HashMap<String, VersionInfo> apps = new HashMap<String, VersionInfo>();

}
