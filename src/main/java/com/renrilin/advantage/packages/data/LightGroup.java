/*
 * Gson-mapped group with an id, a name and a list whose entries are themselves LightGroup objects,
 * so groups can nest.
 */
package com.renrilin.advantage.packages.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class LightGroup {
    @SerializedName("id")
    public String id;
    @SerializedName("lights")
    public ArrayList<LightGroup> lights;
    @SerializedName("name")
    public String name;
}
