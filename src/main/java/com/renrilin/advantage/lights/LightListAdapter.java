/*
 * Lists SceneItem entries in a grid with one span per item, choosing between two layouts by the
 * item type that the dim-offset store reports for each position. Bound rows get the selection
 * listener and are highlighted when their position equals selectedPosition. Once registerListener
 * has run, the adapter turns each light store change into the matching RecyclerView notification;
 * when a notification throws IllegalStateException, it posts a full refresh on the main activity's
 * handler instead. Holders register and unregister themselves as they attach to and detach from
 * the window.
 */
package com.renrilin.advantage.lights;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;

public class LightListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements LightStore.LightChangeListener {
    private static final String TAG = "c";
    private ArrayList<SceneItem> lights;

    /**
     * -1 means no row is highlighted; the adapter only reads this in onBindViewHolder, so whoever
     * changes it must also notify the affected rows.
     */
    public int selectedPosition = -1;

    private GridLayoutManager layoutManager;

    private final LightSelectListener listener;

    public interface LightSelectListener {
        void onLightSelected(SceneItem item);
    }

    public LightListAdapter(GridLayoutManager layoutManager, ArrayList<SceneItem> list, LightSelectListener listener) {
        // Every item takes a single span, whatever its type.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });

        lights = list;
        this.layoutManager = layoutManager;
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View v;
        // Type 2 gets the light layout and any other type gets the thing layout, and both use the
        // same holder class, which receives the type.
        if (viewType == 2) {
            //light.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_light_in_dim_offset_edit, parent, false);
            return new DimOffsetViewHolder(v, viewType, this);
        } else {
            //thing.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_thing_in_dim_offset_edit, parent, false);
            return new DimOffsetViewHolder(v, viewType, this);
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // The cast holds because onCreateViewHolder only ever creates DimOffsetViewHolder.
        DimOffsetViewHolder h = (DimOffsetViewHolder) holder;
        h.unregister();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DimOffsetViewHolder h = (DimOffsetViewHolder) holder;
        h.bind(position, listener);
        h.itemView.setSelected(selectedPosition == position);
        h.setBackgroundVisible(selectedPosition == position);
    }

    @Override
    public int getItemCount() {
        // The count comes from the supplied list, while getItemViewType reads the store by the
        // same position, so the two must stay in step.
        return lights.size();
    }


    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        DimOffsetViewHolder h = (DimOffsetViewHolder) holder;
        h.register();
    }


    @Override
    public int getItemViewType(int position) {
        synchronized (MasterStore.class) {
            // The type is read under the MasterStore.class lock, straight from the dim-offset
            // store's item at this position.
            return MasterStore.getInstance().stores.dimOffsetSettingStore.getItemAtPositionForDimOffsetSetup(position).type;
        }
    }


    public void registerListener()
    {
        synchronized (MasterStore.class) {
            // Makes this adapter the light store's change listener; unregisterListener passes null
            // to clear it.
            MasterStore.getInstance().stores.lightStore.setOnLightChangeListener(this);
        }
    }


    public void unregisterListener()
    {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setOnLightChangeListener(null);
        }
    }

    // Refreshes all items later on the activity's handler
    private void postponeRefresh() {
        Log.d(TAG, "Postponing data ");
        // Nothing is posted when no activity instance is returned.
        ActivityMain act = ActivityMain.requireInstance();
        if (act != null) {
            Runnable uiRunnable = new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            };

            act.handler.post(uiRunnable);
        }

    }

    @Override
    public void onLightMoved(String lightId, int fromPosition, int toPosition) {
        // A move to the same position sends no notification.
        if(fromPosition != toPosition) {
            Log.d(TAG, "Moving " + lightId + " from " + fromPosition + " to " + toPosition);
            // RecyclerView throws IllegalStateException when notified while computing a layout or
            // scrolling, so the change is replaced by a full refresh posted for later.
            try {notifyItemMoved(fromPosition, toPosition);}
            catch (IllegalStateException e){postponeRefresh();}
        }
    }

    @Override
    public void onLightUpdated(int position) {
        try { notifyItemChanged(position);}
        catch (IllegalStateException e){postponeRefresh();}
    }

    @Override
    public void onLightsAdded(String lightId, int position, int numberAdded) {
        // A zero count returns before logging or notifying.
        if(numberAdded==0)return;
        Log.d(TAG, "Adding " + lightId + " to position " + position + " number added " + numberAdded);
        try {notifyItemRangeInserted(position, numberAdded);}
        catch (IllegalStateException e){postponeRefresh();}
    }

    @Override
    public void onLightsRemoved(String lightId, int position, int numberRemoved) {
        if(numberRemoved==0)return;
        Log.d(TAG, "Removing " + lightId + " from position " + position + " number removed " + numberRemoved);
        try {notifyItemRangeRemoved(position, numberRemoved);}
        catch (IllegalStateException e){postponeRefresh();}
    }

    // Requests the recycler view to scroll to the item at the supplied position
    @Override
    public void requestScrollToPosition(int position) {
        // Scrolls the layout manager, then requests a layout so the new position is applied.
        layoutManager.scrollToPosition(position);
        layoutManager.requestLayout();

    }

}
