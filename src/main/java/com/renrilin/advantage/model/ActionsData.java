/*
 * Holds a monitor's actions as Gson-named boxed fields and merges partial updates into them.
 * update first merges the plain fields through ModelMerge.mergeFields. It then wraps the lights,
 * things and aircons maps of both sides in temporary Scene objects so that Scene.update decides
 * the map changes. The maps are copied back only when that call reports a change.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/** What a monitor does when it triggers (/myMonitors/monitors/{id}/actions). */
public class ActionsData {
    @SerializedName("aircons")
    public HashMap<String,AirconData> aircons;
    @SerializedName("airconsEnabled")
    public Boolean airconsEnabled;
    @SerializedName("autoActionEnabled")
    public Boolean autoActionEnabled;
    @SerializedName("autoActionSummary")
    public String autoActionSummary;
    @SerializedName("launchMyAppEnabled")
    public Boolean launchMyAppEnabled;
    @SerializedName("launchMyAppName")
    public String launchMyAppName;
    @SerializedName("launchMyAppPackageName")
    public String launchMyAppPackageName;
    @SerializedName("lights")
    public HashMap<String,Light> lights;
    @SerializedName("lightsEnabled")
    public Boolean lightsEnabled;
    @SerializedName("notificationEnabled")
    public Boolean notificationEnabled;
    @SerializedName("notificationPhoneNumber")
    public String notificationPhoneNumber;
    @SerializedName("notificationPhoneNumberEnabled")
    public Boolean notificationPhoneNumberEnabled;
    @SerializedName("things")
    public HashMap<String,ThingData> things;
    @SerializedName("thingsEnabled")
    public Boolean thingsEnabled;

    /**
     * Merges the non-null fields; like a scene's, the lights, things and aircons maps are set as
     * a whole. True when something changed.
     */
    public boolean update(ActionsData delta, UpdateCollector collector) {
        // A null delta leaves every field as it is and reports no change.
        if (delta == null) return false;
        boolean changed = ModelMerge.mergeFields(this, delta, collector);
        // These Scene objects exist only to reuse Scene.update for the three maps: target carries
        // this object's maps and source carries the delta's.
        Scene target = new Scene();
        target.lights = lights;
        target.things = things;
        target.aircons = aircons;
        Scene source = new Scene();
        source.lights = delta.lights;
        source.things = delta.things;
        source.aircons = delta.aircons;
        // Scene.update works on the Scene's own fields, so on a reported change the maps are read
        // back into this object; otherwise the current references are kept.
        if (target.update(null, source, collector)) {
            lights = target.lights;
            things = target.things;
            aircons = target.aircons;
            // The result is true when either the field merge or the map merge changed something.
            changed = true;
        }
        return changed;
    }
}
