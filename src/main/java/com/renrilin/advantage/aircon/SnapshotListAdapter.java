/*
 * Feeds a RecyclerView with one ScheduleViewHolder per entry in MasterStore's snapshotOrder, each
 * built with the zone, program and mode indexes and click listener given to the constructor. After
 * register() it receives MasterStore snapshot events and turns them into item notifications;
 * unregister() clears the listener. Each holder registers its receiver when attached to the window
 * and unregisters it when detached. Reads and listener changes hold the MasterStore class lock.
 */
package com.renrilin.advantage.aircon;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.model.Program;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

/**
 * Lists the stored snapshots, with one extra cell while fewer than the maximum number
 * of snapshots are stored.
 */
public class SnapshotListAdapter extends RecyclerView.Adapter implements MasterStore.SnapshotListener {
    private static final String logTag = "a";

    private ScheduleViewHolder.ItemClickListener listener;
    private int modeIndex;
    private int programIndex;
    private int zoneIndex;

    public SnapshotListAdapter(int zoneIndex, int programIndex, int modeIndex, ScheduleViewHolder.ItemClickListener listener) {
        this.zoneIndex = zoneIndex;
        this.programIndex = programIndex;
        this.modeIndex = modeIndex;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        int count = 0;

        synchronized (MasterStore.class) {
            int size = MasterStore.getInstance().snapshotOrder.size();

            // For example, with 2 snapshots stored and a larger maximum the list shows 3 cells;
            // once the maximum is reached the extra cell is dropped.
            if (size < Program.MAX_NO_SNAPSHOTS) {
                count = size + 1;
            } else {
                count = size;
            }
        }

        return count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_one_program, parent, false);

        return new ScheduleViewHolder(view, zoneIndex, programIndex, modeIndex, listener);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof ScheduleViewHolder) {
            ((ScheduleViewHolder) holder).unregisterReceiver();
        }
    }

    /**
     * MasterStore holds a single snapshot listener, so this replaces any listener set before.
     */
    void register() {
        synchronized (MasterStore.class) {
            MasterStore.getInstance().setSnapshotListener(this);
        }
    }

    void unregister() {
        synchronized (MasterStore.class) {
            // Clears whichever listener is set at the time, not only this adapter.
            MasterStore.getInstance().setSnapshotListener(null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScheduleViewHolder) {
            ((ScheduleViewHolder) holder).bindPosition(position);
        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Pairs with onViewDetachedFromWindow, so a holder's receiver is registered only while its
        // view is on screen.
        if (holder instanceof ScheduleViewHolder) {
            ((ScheduleViewHolder) holder).registerReceiver();
        }
    }

    @Override
    public void onSnapshotAdded(String snapshotId, int pos, int length) {
        Log.d(logTag, "DBG DB Snapshot added " + snapshotId + " at " + pos);
        // Adding into the last slot takes the row that held the extra cell: for example, MAX - 1
        // stored gives MAX rows, and after the add there are still MAX rows, so that row is
        // changed instead of inserted.
        if (pos == Program.MAX_NO_SNAPSHOTS - 1) {
            notifyItemChanged(pos);
        } else {
            notifyItemRangeInserted(pos, length);
        }
    }

    @Override
    public void onSnapshotRemoved(String snapshotId, int pos, int length) {
        Log.d(logTag, "DBG DB Removing snapshot " + snapshotId + " from " + pos);
        notifyItemRangeRemoved(pos, length);
    }

    @Override
    public void onSnapshotMoved(String snapshotId, int pos) {
        Log.d(logTag, "DBG DB Snapshot updated due to " + snapshotId + " at " + pos);
        // Only the row at the reported position is refreshed; no move is signalled to the
        // RecyclerView.
        notifyItemChanged(pos);
    }
}
