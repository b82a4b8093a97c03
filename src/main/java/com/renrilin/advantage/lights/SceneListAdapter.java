/*
 * Shows the light scenes from MasterStore's scene store, creating one LightSceneViewHolder per
 * scene with the zone, column and row indices and the scene listener given at construction. After
 * registerListener, the adapter is the scene store's change listener and turns additions, removals
 * and updates into range or item notifications; unregisterListener clears it. Holders register
 * when attached to the window and unregister when detached. The item count is read from the store
 * under the MasterStore.class lock on every call.
 */
package com.renrilin.advantage.lights;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.LightScenes;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

class SceneListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  implements LightScenes.SceneChangeListener {

    private final static String TAG = "e";

    /**
     * These indices and the listener are passed unchanged to every holder this adapter creates.
     */
    private int zoneIndex;
    private int columnIndex;
    private int rowIndex;
    private LightSceneViewHolder.SceneListener sceneListener;

    public SceneListAdapter(int idx, int col, int row, LightSceneViewHolder.SceneListener sceneListener) {
        zoneIndex = idx;
        columnIndex = col;
        rowIndex = row;
        this.sceneListener = sceneListener;
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
           return (MasterStore.getInstance().stores.lightScenes.numberOfScenes());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_light_scene, parent, false);
        return new LightSceneViewHolder(v, zoneIndex, columnIndex, rowIndex, sceneListener);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if(holder instanceof LightSceneViewHolder)
            ((LightSceneViewHolder)holder).unregister();
    }

    void registerListener()
     {
         synchronized (MasterStore.class) {
             // Makes this adapter the scene store's change listener, so scene changes reach the
             // notify calls below.
             MasterStore.getInstance().stores.lightScenes.setOnSceneChangeListener(this);
         }
    }

    void unregisterListener()
    {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightScenes.setOnSceneChangeListener(null);
        }
    }

    @Override
    public void onSceneAdded(String id, int pos, int count) {
        Log.d(TAG, "Scene added " + id + " at " + pos);
        // The count lets a batch of scenes inserted together be announced in one notification.
        notifyItemRangeInserted(pos, count);
    }

    @Override
    public void onSceneRemoved(String id, int pos, int count) {
        Log.d(TAG, "Removing scene " + id + " from " + pos);
        notifyItemRangeRemoved(pos, count);
    }

    @Override
    public void onSceneUpdated(String id, int pos) {
        Log.d(TAG, "Scene updated " + id + " at " + pos);
        notifyItemChanged(pos);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The instanceof checks let the bind, attach and detach hooks skip any holder that is not
        // a LightSceneViewHolder.
        if (holder instanceof LightSceneViewHolder)
            ((LightSceneViewHolder)holder).bindPosition(position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof LightSceneViewHolder)
            ((LightSceneViewHolder)holder).register();
    }
}
