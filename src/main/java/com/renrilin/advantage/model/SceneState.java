/*
 * Holds a scene in its stored shape, with aircons as AirconState, and turns it into the app's
 * Scene. getDataScene copies the plain fields directly. It then puts the item maps into a second,
 * otherwise empty Scene and merges that in through Scene.update, which rebuilds each non-null map
 * entry by entry.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/** A scene as Firebase holds it (aircons as AirconState). */
public class SceneState {
    @SerializedName("activeDays")
    public Integer activeDays;
    @SerializedName("airconStopTime")
    public Integer airconStopTime;
    @SerializedName("airconStopTimeEnabled")
    public Boolean airconStopTimeEnabled;
    @SerializedName("aircons")
    public HashMap<String, AirconState> aircons;
    @SerializedName("id")
    public String id;
    @SerializedName("lights")
    public HashMap<String, Light> lights;
    @SerializedName("monitors")
    public HashMap<String, MonitorData> monitors;
    @SerializedName("myTimeEnabled")
    public Boolean myTimeEnabled;
    @SerializedName("name")
    public String name;
    @SerializedName("startTime")
    public Integer startTime;
    @SerializedName("summary")
    public String summary;
    @SerializedName("things")
    public HashMap<String, ThingData> things;
    @SerializedName("timerEnabled")
    public Boolean timerEnabled;

    /** A copy as Scene. */
    public Scene getDataScene() {
        Scene data = new Scene(id, name, summary);
        data.activeDays = activeDays;
        data.airconStopTime = airconStopTime;
        data.airconStopTimeEnabled = airconStopTimeEnabled;
        data.myTimeEnabled = myTimeEnabled;
        data.startTime = startTime;
        data.timerEnabled = timerEnabled;
        // The maps go through update, not plain assignment, so the returned scene holds its own
        // item objects. A null map here leaves that map of the scene null.
        Scene maps = new Scene();
        maps.lights = lights;
        maps.things = things;
        maps.monitors = monitors;
        // Each aircon is converted with getDataAircon before the merge. With null aircons the
        // scene's aircon map stays null.
        if (aircons != null) {
            maps.aircons = new HashMap<>();
            for (String key : aircons.keySet()) maps.aircons.put(key, aircons.get(key).getDataAircon());
        }
        data.update(null, maps, null);
        return data;
    }
}
