package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * /myScenes: the scenes by id and their display order. The built-in scenes have fixed ids:
 * s0 MyUndo, s1 MyWelcome, s2 MyGoodbye, s3 MyEco, s4 MySunset; user scenes are s10001 onwards.
 */
public class SceneId {

    public static final Scene SCENE_MY_UNDO = new Scene("s0", "MyUndo", null);
    public static final Scene SCENE_MY_WELCOME = new Scene("s1", "MyWelcome", null);
    public static final Scene SCENE_MY_GOODBYE = new Scene("s2", "MyGoodbye", null);
    public static final Scene SCENE_MY_ECO = new Scene("s3", "MyEco", null);
    public static final Scene SCENE_MY_SUNSET = new Scene("s4", "MySunset", null);

    @SerializedName("scenes")
    public HashMap<String,Scene> scenes = new HashMap<>();
    @SerializedName("scenesOrder")
    public ArrayList<String> scenesOrder = new ArrayList<>();

    public Scene getScene(String id) {
        return id != null ? scenes.get(id) : null;
    }

    /** Stores the scene under its id, appending user scenes (s10001 on) to the order. */
    public boolean addScene(Scene scene) {
        if (scene == null || scene.id == null) return false;
        scenes.put(scene.id, scene);
        if (scene.id.length() > 3 && !scenesOrder.contains(scene.id)) scenesOrder.add(scene.id);
        return true;
    }

    public boolean removeScene(String id) {
        scenesOrder.remove(id);
        return scenes.remove(id) != null;
    }

    /** Merges each scene of the delta (new ones added) and takes its order; true when something changed. */
    public boolean update(SceneId delta, UpdateCollector collector) {
        if (delta == null) return false;
        boolean changed = false;
        for (Map.Entry<String, Scene> e : delta.scenes.entrySet()) {
            Scene scene = scenes.get(e.getKey());
            if (collector != null) collector.path = "/myScenes/scenes/" + e.getKey() + "/";
            if (scene == null) {
                scene = new Scene();
                scenes.put(e.getKey(), scene);
            }
            changed |= scene.update(null, e.getValue(), collector);
        }
        if (collector != null) collector.path = "/myScenes/";
        changed |= ModelMerge.mergeFields(this, delta, collector);
        return changed;
    }
}
