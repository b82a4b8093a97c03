/*
 * Feeds a RecyclerView of monitors from the monitor store held by MasterStore, reading the row
 * count under a lock on MasterStore.class. startListening makes the adapter the store's change
 * listener, and stopListening clears it; the store's add, remove and update callbacks become
 * RecyclerView notify calls. Each holder subscribes to broadcasts when attached to the window and
 * drops them when detached.
 */
package com.renrilin.advantage.monitor;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

public class MonitorAdapter extends RecyclerView.Adapter implements MonitorStore.MonitorChangeListener {

    private final static String TAG = "a";

    /**
     * Handed to every holder created; the adapter does not call it itself.
     */
    private MonitorViewHolder.MonitorActionListener listener;

    public MonitorAdapter(MonitorViewHolder.MonitorActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        synchronized (MasterStore.class) {
            return MasterStore.getInstance().stores.monitorStore.numberOfMonitors();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View monitorView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_monitor_item, parent, false);
        return new MonitorViewHolder(monitorView, listener);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof MonitorViewHolder) {
            ((MonitorViewHolder) holder).unregisterBroadcasts();
        }
    }

    void startListening() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.monitorStore.setOnMonitorChangeListener(this);
        }
    }

    void stopListening() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().stores.monitorStore.setOnMonitorChangeListener(null);
        }
    }

    @Override
    public void onMonitorAdded(String monitorId, int position, int count) {
        Log.d(TAG, "Monitor added " + monitorId + " at " + position);
        // The monitor that fills the list takes the add row's place, so the row count stays the
        // same and the rows from it on change.
        if (MasterStore.getInstance().stores.monitorStore.numberOfRealMonitor() == MonitorStore.MAX_NO_OF_MONITORS) {
            // If MAX_NO_OF_MONITORS were 4 and the fourth monitor went in at position 3, this
            // would refresh 1 row starting at position 3.
            notifyItemRangeChanged(position, MonitorStore.MAX_NO_OF_MONITORS - position);
        } else {
            notifyItemRangeInserted(position, count);
        }
    }

    @Override
    public void onMonitorRemoved(String monitorId, int position, int count) {
        Log.d(TAG, "Removing monitor " + monitorId + " from " + position);
        // Redraws every row; position and count are not used.
        notifyDataSetChanged();
    }

    @Override
    public void onMonitorUpdated(String monitorId, int position) {
        Log.d(TAG, "Monitor updated " + monitorId + " at " + position);
        notifyItemChanged(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MonitorViewHolder) {
            // Bound holders are kept out of the recycled pool, so a holder is not reused for
            // another position.
            holder.setIsRecyclable(false);
            ((MonitorViewHolder) holder).bindPosition(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof MonitorViewHolder) {
            ((MonitorViewHolder) holder).registerBroadcasts();
        }
    }
}
