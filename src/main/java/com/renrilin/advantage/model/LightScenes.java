package com.renrilin.advantage.model;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scenes screen's data: the user scenes in order (then one "add" row while there is room)
 * and, apart, the built-in scenes (ids of up to 3 characters, s0..s4).
 */
public class LightScenes extends SyncedList<Scene> {

    /** User scene ids run s10001..s10012. */
    public static final int MAX_NO_OF_SCENES = 12;

    public interface SceneChangeListener {
        void onSceneAdded(String sceneId, int position, int count);

        void onSceneRemoved(String sceneId, int position, int count);

        void onSceneUpdated(String sceneId, int position);
    }

    private final HashMap<String, Scene> masterScenes = new HashMap<>();
    private SceneChangeListener listener;

    public void setOnSceneChangeListener(SceneChangeListener listener) {
        this.listener = listener;
    }

    @Override
    Scene copyOf(Scene src) {
        return src.copy();
    }

    @Override
    boolean merge(Scene held, Scene src) {
        return held.update(null, src, null);
    }

    @Override
    void notifyAdded(String id, int position) {
        if (listener != null) listener.onSceneAdded(id, position, 1);
    }

    @Override
    void notifyRemoved(String id, int position) {
        if (listener != null) listener.onSceneRemoved(id, position, 1);
    }

    @Override
    void notifyUpdated(String id, int position) {
        if (listener != null) listener.onSceneUpdated(id, position);
    }

    @Override
    void clear() {
        super.clear();
        masterScenes.clear();
    }

    /** A user scene, or a built-in one for a built-in id. */
    public Scene getScene(String id) {
        Scene scene = get(id);
        return scene != null ? scene : getMasterScene(id);
    }

    public Scene getMasterScene(String id) {
        return id != null ? masterScenes.get(id) : null;
    }

    /** The user scene at a row, null for the add row. */
    public Scene getSceneAtPosition(int position) {
        return getAt(position);
    }

    public int numberOfScenes() {
        return order.size() < MAX_NO_OF_SCENES ? order.size() + 1 : order.size();
    }

    public int numberOfRealScenes() {
        return order.size();
    }

    public boolean checkDuplicateName(String name) {
        return nameTaken(name, s -> s.name);
    }

    public void addScene(Context context, Scene scene, int position) {
        add(scene.id, scene, position);
        broadcast(context, "com.renrilin.advantage.numberOfLightSceneUpdate", null);
    }

    public void deleteScene(Context context, String id) {
        remove(id);
        broadcast(context, "com.renrilin.advantage.numberOfLightSceneUpdate", null);
    }

    /** While blocked (a scene is being changed here), incoming scene data is not taken. */
    public void setBlockSceneUpdates(Context context, boolean block) {
        blocked = block;
    }

    /** While paused (the list is being edited), the listener is not told of changes. */
    public void setScenesPaused(Context context, boolean pause) {
        paused = pause;
    }

    /** Takes the system's scenes, telling the rows of each changed one and the list of a new count. */
    public void updateScene(Context context, MasterData data) {
        if (data == null || blocked) return;
        int count = order.size();
        HashMap<String, Scene> userScenes = new HashMap<>();
        for (Map.Entry<String, Scene> e : data.myScenes.scenes.entrySet()) {
            if (e.getKey().length() > 3) {
                userScenes.put(e.getKey(), e.getValue());
            } else {
                Scene held = masterScenes.get(e.getKey());
                if (held == null) {
                    masterScenes.put(e.getKey(), e.getValue().copy());
                    broadcast(context, "com.renrilin.advantage.lightSceneUpdate", e.getKey());
                } else if (held.update(null, e.getValue(), null)) {
                    broadcast(context, "com.renrilin.advantage.lightSceneUpdate", e.getKey());
                }
            }
        }
        List<String> changed = sync(data.myScenes.scenesOrder, userScenes);
        if (changed == null) return;
        for (String id : changed) broadcast(context, "com.renrilin.advantage.lightSceneUpdate", id);
        if (count != order.size()) broadcast(context, "com.renrilin.advantage.numberOfLightSceneUpdate", null);
    }

    private static void broadcast(Context context, String action, String sceneId) {
        if (context == null) return;
        Intent intent = new Intent(action);
        if (sceneId != null) intent.putExtra("sceneID", sceneId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
