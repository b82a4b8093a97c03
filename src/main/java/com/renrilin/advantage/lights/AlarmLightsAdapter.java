/*
 * Feeds a RecyclerView grid of lights for the alarm edit screen. The item count comes from a list
 * handed in by the caller, while view types come from the shared light store's alarm-edit
 * ordering. After registerLightListener has run, the store calls back through the
 * LightChangeListener methods. Each callback becomes a RecyclerView notify call, and if that call
 * throws, a full refresh is posted instead. Holders are created per view type, bound by position,
 * and register or unregister their own listeners as they attach to and detach from the window.
 */
package com.renrilin.advantage.lights;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.model.LightStore;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.ArrayList;

class AlarmLightsAdapter extends RecyclerView.Adapter implements LightStore.LightChangeListener {

    private static final String TAG = "b";
    /**
     * Kept so that requestScrollToPosition can scroll the grid to a position the store asks for.
     */
    private GridLayoutManager layoutManager;
    /**
     * Only getItemCount reads this list; view types for the same positions are read from the
     * store's alarm-edit ordering.
     */
    private ArrayList<Light> lights;

    AlarmLightsAdapter(GridLayoutManager layoutManager, ArrayList<Light> lights) {
        // Each position's span depends on its view type, which this adapter looks up. With a span
        // count of 4, a header at position 0 fills its row and the lights after it sit four to a
        // row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // group headers take the whole row
                if (AlarmLightsAdapter.this.getItemViewType(position) == 1) {
                    return layoutManager.getSpanCount();
                } else {
                    return 1;
                }
            }
        });
        this.lights = lights;
        this.layoutManager = layoutManager;
    }

    /**
     * Queues notifyDataSetChanged to run later on the main activity's handler instead of now; if
     * requireInstance yields null, no refresh is queued at all.
     */
    private void scheduleRefresh() {
        Log.d(TAG, "Postponing data ");
        ActivityMain main = ActivityMain.requireInstance();
        if (main != null) {
            main.handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return lights.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 1 inflates the group header into a LightAlarmViewHolder; type 3 inflates the
        // relay layout and any other type the plain light layout, both into AlarmLightViewHolder.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_group_header_in_alarm_edit, parent, false);
            return new LightAlarmViewHolder(view, viewType);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_relay_in_alarm_edit, parent, false);
            return new AlarmLightViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_light_in_alarm_edit, parent, false);
            return new AlarmLightViewHolder(view, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AlarmLightViewHolder) {
            ((AlarmLightViewHolder) holder).bindPosition(position);
        } else if (holder instanceof LightAlarmViewHolder) {
            ((LightAlarmViewHolder) holder).bindPosition(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Each register here must be matched by the unregister in onViewDetachedFromWindow.
        if (holder instanceof AlarmLightViewHolder) {
            ((AlarmLightViewHolder) holder).register();
        } else if (holder instanceof LightAlarmViewHolder) {
            ((LightAlarmViewHolder) holder).registerBroadcasts();
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AlarmLightViewHolder) {
            ((AlarmLightViewHolder) holder).unregister();
        } else if (holder instanceof LightAlarmViewHolder) {
            ((LightAlarmViewHolder) holder).unregisterBroadcasts();
        }
    }

    /**
     * Makes this adapter the store's change listener while holding the MasterStore class lock, the
     * same lock every store read in this class takes.
     */
    void registerLightListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setOnLightChangeListener(this);
        }
    }

    /**
     * Clears the store's listener by passing null, under the same lock.
     */
    void unregisterLightListener() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.lightStore.setOnLightChangeListener(null);
        }
    }

    @Override
    public void onLightMoved(String lightId, int expandedLightPositionA, int expandedLightPositionB) {
        // Equal positions are skipped with no log and no notification; for A = 2 and B = 5, the
        // item at position 2 is reported as moved to position 5.
        if (expandedLightPositionA != expandedLightPositionB) {
            Log.d(TAG, "Moving " + lightId + " from " + expandedLightPositionA + " to " + expandedLightPositionB);
            // RecyclerView throws IllegalStateException when notified while it is computing a
            // layout or scrolling; every callback here catches it and posts a full refresh
            // instead.
            try {
                notifyItemMoved(expandedLightPositionA, expandedLightPositionB);
            } catch (IllegalStateException e) {
                scheduleRefresh();
            }
        }
    }

    @Override
    public void onLightUpdated(int expandedLightPosition) {
        try {
            notifyItemChanged(expandedLightPosition);
        } catch (IllegalStateException e) {
            scheduleRefresh();
        }
    }

    @Override
    public void onLightsAdded(String lightId, int expandedLightPositionAdded, int numberAdded) {
        // A zero count returns before logging or notifying.
        if (numberAdded == 0) {
            return;
        }
        Log.d(TAG, "Adding " + lightId + " to position " + expandedLightPositionAdded + " number added " + numberAdded);
        try {
            notifyItemRangeInserted(expandedLightPositionAdded, numberAdded);
        } catch (IllegalStateException e) {
            scheduleRefresh();
        }
    }

    @Override
    public void onLightsRemoved(String lightId, int expandedLightPositionRemoved, int numberRemoved) {
        if (numberRemoved == 0) {
            return;
        }
        Log.d(TAG, "Removing " + lightId + " from position " + expandedLightPositionRemoved + " number removed " + numberRemoved);
        try {
            notifyItemRangeRemoved(expandedLightPositionRemoved, numberRemoved);
        } catch (IllegalStateException e) {
            scheduleRefresh();
        }
    }

    @Override
    public int getItemViewType(int expandedLightPosition) {
        synchronized (MasterStore.class) {
            // Reads the type from the store's alarm-edit ordering under the store lock; the span
            // lookup set in the constructor relies on the same value.
            return MasterStore.getInstance().stores.lightStore.getLightAtPositionForAlarmEdit(expandedLightPosition).type;
        }
    }

    @Override
    public void requestScrollToPosition(int expandedLightPosition) {
        // Scrolls the grid to the position, then requests a layout so the jump is applied.
        layoutManager.scrollToPosition(expandedLightPosition);
        layoutManager.requestLayout();
    }
}
