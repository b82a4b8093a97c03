package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class SceneStore {

    @SerializedName("scenes")
    public final HashMap<String, SceneState> scenes = new HashMap<>();

    @SerializedName("scenesOrder")
    public ArrayList<String> scenesOrder = new ArrayList<>();


    /**
     * Get a copy of all scenes and their order, with each scene's id set to its key.
     */
    SceneId getDataScenesAll() {
        SceneId data = new SceneId();
        for (String sceneKey : scenes.keySet()) {
            Scene sceneNew = scenes.get(sceneKey).getDataScene();
            data.scenes.put(sceneKey, sceneNew);
        }
        // set the scene keys
        for (String scKey : data.scenes.keySet()) {
            Scene sc = data.scenes.get(scKey);
            if (sc != null)
                sc.id = scKey;
        }
        // A new list, so reordering the copy leaves this store's order untouched.
        data.scenesOrder = new ArrayList<>(scenesOrder);
        return data;
    }



}
