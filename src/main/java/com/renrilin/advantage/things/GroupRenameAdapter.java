/*
 * Lists the thing groups for renaming, with one extra row holding an add button while fewer than
 * ten groups exist. Each row's holder binds a group by position from the thing store, always under
 * the MasterStore class lock. When the editor's Done action fires or focus leaves, the holder
 * sends the edited name through ThingController. Its delete button opens a confirm dialog, and its
 * plus button creates a new group. While a row is attached it listens for local name-update
 * broadcasts for its group. Every button click blocks item updates in the store, and a single
 * shared runnable lifts the block four seconds after the last click.
 */
package com.renrilin.advantage.things;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.SceneItem;
import com.renrilin.advantage.model.ThingGroup;
import com.renrilin.advantage.model.ThingState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

/**
 * Adaptor to manage the screen that is used for renaming groups of things
 */

@SuppressWarnings("WeakerAccess")
class GroupRenameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "b";
    /**
     * Static, so one open confirm dialog is shared by every holder and adapter instance; each
     * handler nulls it after dismissing, and the ok and cancel handlers check it for null so a
     * second tap does nothing.
     */
    private static Dialog deleteDialog;
    /**
     * Created once, from the context of the first parent that builds a holder; every click removes
     * and reposts this same instance, so only one unblock is ever pending.
     */
    private UnblockRunnable unblockRunnable;

    @Override
    public int getItemCount() {
        // The plus row is counted only below ten groups: 3 groups give 4 rows (the last is the
        // plus row), while 10 groups give exactly 10 rows and no plus row.
        synchronized (MasterStore.class) {
            MasterStore store = MasterStore.getInstance();
            int numberOfThings = store.stores.thingStore.numberOfGroups();
            if (numberOfThings < 10) {
                Log.d(TAG, "getItemCount " + (numberOfThings + 1));

                return numberOfThings + 1;
            }
            else {
                Log.d(TAG, "getItemCount " + numberOfThings);
                return numberOfThings;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_thing_group_rename, viewGroup, false);
        // Built here rather than in a constructor because a context is first available from the
        // parent view group.
        if (unblockRunnable == null) {
            unblockRunnable = new UnblockRunnable(viewGroup.getContext());
        }

        // The holder keeps only a weak reference to this adapter, which it needs to reach
        // unblockRunnable and to refresh the list after adding a group.
        viewHolder = new GroupRenameViewHolder(this, view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupRenameViewHolder) {
            // Casting to the base class still reaches the holder's overridden bindPosition.
            LightViewHolder viewHolder = (LightViewHolder) holder;
            viewHolder.bindPosition(position);
        }
    }

    /**
     * Registers the rename receiver on each holder as it is attached; onViewDetachedFromWindow unregisters it.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof GroupRenameViewHolder) {
            GroupRenameViewHolder viewHolder = (GroupRenameViewHolder) holder;
            viewHolder.registerBroadcasts();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof GroupRenameViewHolder) {
            GroupRenameViewHolder viewHolder = (GroupRenameViewHolder) holder;
            viewHolder.unregisterBroadcasts();
        }
    }

    /**
     * Clears the static dialog even when it is already null, so it can be called at any time, for
     * example when the screen goes away.
     */
    public void dismissDeleteDialog() {
        if (deleteDialog != null) {
            deleteDialog.dismiss();
        }
        deleteDialog = null;
    }

    /**
     * One row of the rename list; groupId is the key that edits, deletes and incoming broadcasts
     * are matched against, and it is "new" while the row shows the plus button.
     */
    private static class GroupRenameViewHolder extends LightViewHolder {
        private final WeakReference<GroupRenameAdapter> adapterRef;
        private final EditText nameEdit;
        private final GroupNameReceiver renameReceiver;
        private final View deleteButton;
        private final View plusButton;
        /**
         * Set only by bindPosition, so it is null until the first bind.
         */
        private String groupId;

        GroupRenameViewHolder(GroupRenameAdapter adapter, View view) {
            super(view);
            this.adapterRef = new WeakReference <> (adapter);
            // One receiver per holder, so registerBroadcasts and unregisterBroadcasts always pass
            // the same instance to LocalBroadcastManager.
            renameReceiver = new GroupNameReceiver(this);

            this.nameEdit = view.findViewById(R.id.thing_rename_edit);
            this.nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
            this.nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // On Done the field goes back to its unfocused look, the name is saved and the
                    // keyboard is hidden; returning true consumes the action, while other actions
                    // return false and fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        nameEdit.setBackgroundResource(R.drawable.left_button_halfway);
                        nameEdit.setCursorVisible(false);
                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();
                            // getItem may return null, for instance on the plus row where groupId
                            // is "new"; updateGroupName then sends nothing.
                            SceneItem thing = store.stores.thingStore.getItem(groupId);
                            int numberOfGroups = store.stores.thingStore.numberOfGroups();
                            updateGroupName(thing, numberOfGroups);
                        }
                        InputMethodManager imm = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });

            this.nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Saving on focus loss means a typed name is sent even when the user never
                    // presses Done.
                    if (!hasFocus) {
                        Log.d(TAG, "Focus lost - saving");
                        view.setBackgroundResource(R.drawable.left_button_halfway);
                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();
                            SceneItem thing = store.stores.thingStore.getItem(groupId);
                            int numberOfGroups = store.stores.thingStore.numberOfGroups();
                            updateGroupName(thing, numberOfGroups);
                        }
                    } else {
                        Log.d(TAG, "Focus gained");
                        nameEdit.setCursorVisible(true);
                        view.setBackgroundResource(R.drawable.left_white_button_halfway);
                    }
                }
            });

            deleteButton = view.findViewById(R.id.thing_delete_button);
            // The holder itself is the click listener for both buttons; onClick tells them apart
            // by view id.
            deleteButton.setOnClickListener(this);
            plusButton = view.findViewById(R.id.thing_plus_image);
            plusButton.setOnClickListener(this);
        }

        void registerBroadcasts() {
            // Unregistering first keeps the receiver from being registered twice when the same
            // holder is attached again.
            unregisterBroadcasts();
            if (itemView != null) {
                Log.d(TAG, "registerBroadcasts " + groupId);
                IntentFilter statusFilter = new IntentFilter("com.renrilin.advantage.thingGroupNameUpdate");
                LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(renameReceiver, statusFilter);
            }
        }

        void unregisterBroadcasts() {
            if (itemView != null) {
                try {
                    Log.d(TAG, "unregisterBroadcasts " + groupId);
                    LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(renameReceiver);
                } catch (IllegalArgumentException e) {
                    AppUtils.logException(e);
                }
            }
        }

        @Override
        public void bindPosition(int position) {
            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                // A null group means the position is past the last group, which is the plus row
                // that getItemCount appends.
                SceneItem group = store.stores.thingStore.getGroupByNumber(position);
                if (group == null) {
                    nameEdit.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                    plusButton.setVisibility(View.VISIBLE);
                    plusButton.setOnClickListener(this);
                    groupId = "new";
                } else {
                    if (position == 0) {
                        // INVISIBLE rather than GONE keeps the row layout aligned while the first
                        // group cannot be deleted from this screen.
                        deleteButton.setVisibility(View.INVISIBLE);
                    } else {
                        deleteButton.setVisibility(View.VISIBLE);
                    }
                    nameEdit.setVisibility(View.VISIBLE);
                    plusButton.setVisibility(View.GONE);
                    nameEdit.setText(group.name);
                    // A default "Group…" name on the last row marks a group just added by the plus
                    // button, so it gets focus, has its text selected and gets a keyboard right
                    // away.
                    if (nameEdit.getText().toString().startsWith("Group")) {
                        if (position == store.stores.thingStore.numberOfGroups() - 1) {
                            nameEdit.requestFocus();
                            nameEdit.selectAll();
                            final View fView = nameEdit;
                            // The keyboard is asked for in a posted runnable, once the view has
                            // been handled by its message loop, and only if the view then actually
                            // takes focus.
                            fView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (fView.requestFocus()) {
                                        InputMethodManager imm = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            });
                        }
                    }
                    groupId = group.id;
                }
            }
        }

        @Override
        public void onClick(final View view) {
            final Context context = view.getContext();
            MasterStore store;
            synchronized (MasterStore.class) {
                store = MasterStore.getInstance();
                // Blocks store item updates for every click, before the branch for the button
                // runs.
                store.stores.thingStore.setBlockItemUpdates(null, true);
            }

            GroupRenameAdapter adapter = adapterRef.get();
            if (adapter == null) { return; }
            // Item updates are unblocked again 4 seconds after the last click
            view.getHandler().removeCallbacks(adapter.unblockRunnable);

            view.getHandler().postDelayed(adapter.unblockRunnable, 4000);
            int id = view.getId();
            if (id == R.id.thing_delete_button) {
                String message;
                synchronized (MasterStore.class) {
                    SceneItem group = MasterStore.getInstance().stores.thingStore.getItem(groupId);
                    // Returning here shows no dialog when the group has left the store; the update
                    // block set above stays until the pending unblock runs.
                    if (group == null) return;
                    message = "This will permanently delete " + group.name;
                }
                // Captured now so the dialog deletes the group it named, even if this holder is
                // rebound to another group before OK is tapped.
                final String deleteId = groupId;

                deleteDialog = AppUtils.showClearSystemDialog(context, message);

                Button ok = deleteDialog.findViewById(R.id.deleteYes);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteDialog != null) {
                            // The group with id "m0" is never deleted; OK then only closes the
                            // dialog.
                            if (!deleteId.equals("m0")) {
                                Log.d(TAG, "Deleting group");
                                synchronized (MasterStore.class) {
                                    MasterStore store = MasterStore.getInstance();
                                    SceneItem group = store.stores.thingStore.getItem(deleteId);
                                    if (group != null) {
                                        int numberOfGroups = store.stores.thingStore.numberOfGroups();
                                        // The group is first sent with an empty name through
                                        // saveGroup, then removed from the thing store.
                                        saveGroup(v.getContext(), group, "", numberOfGroups);
                                        store.stores.thingStore.deleteGroup(v.getContext(), deleteId);
                                        // In demo mode the master data's group map and order list
                                        // are edited directly, and each remaining group's state is
                                        // checked again.
                                        if (AppUtils.isDemo()) {
                                            store.masterData.myThings.groupsOrder.remove(group.id);
                                            store.masterData.myThings.groups.remove(group.id);
                                            for (String grpId : store.masterData.myThings.groups.keySet()) {
                                                store.stores.thingStore.checkGroupState(v.getContext(), store, grpId);
                                            }
                                        }
                                    }
                                }
                            }
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                    }
                });
                Button cancel = deleteDialog.findViewById(R.id.deleteCancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (deleteDialog != null) {
                            deleteDialog.dismiss();
                            deleteDialog = null;
                        }
                    }
                });
            } else if (id == R.id.thing_plus_image) {
                // The group starts with id "new", so saveGroup swaps in a unique id before
                // addGroup stores it.
                ThingGroup thingGroup = new ThingGroup();
                thingGroup.id = "new";
                thingGroup.name = "New Group";
                thingGroup.buttonType = "none";
                thingGroup.state = ThingState.off;
                SceneItem group = new SceneItem(thingGroup);
                // getItemCount already includes the plus row, so the new name is that count: with
                // 3 groups the count is 4 and the group becomes "Group 4".
                if (adapter.getItemCount() <= 10) {
                    synchronized (MasterStore.class) {
                        MasterStore store1 = MasterStore.getInstance();
                        saveGroup(view.getContext(), group, "Group " + adapter.getItemCount(), store1.stores.thingStore.numberOfGroups());
                        // In demo mode the group is also written into the master data map and
                        // order list under its newly assigned id.
                        if (AppUtils.isDemo()) {
                            ThingGroup newGroup = new ThingGroup();
                            newGroup.id = group.id;
                            newGroup.name = group.name;
                            store1.masterData.myThings.groups.put(newGroup.id, newGroup);
                            store1.masterData.myThings.groupsOrder.add(newGroup.id);
                        }
                        store1.stores.thingStore.addGroup(group);

                        // A full refresh moves the plus row down, or drops it at the limit, and
                        // rebinds the new last row, which then takes focus because its name starts
                        // with "Group".
                        adapter.notifyDataSetChanged();
                    }
                    Log.d(TAG, "New group added");
                } else {
                    Log.d(TAG, "New group not added - at limit");
                }
            }
        }

        /**
         * A blank or whitespace-only entry is not saved; the field is reset to the stored name
         * instead, and select-all on focus is turned on only when that name is still a default
         * "Group…" name.
         */
        private void updateGroupName(SceneItem group, int numberOfGroups) {
            String newName = nameEdit.getText().toString().trim();
            if (!newName.isEmpty()) {
                Log.d(TAG, "Updating group " + groupId + " name " + newName);
                if (group != null) {
                    saveGroup(nameEdit.getContext(), group, newName, numberOfGroups);
                }
            } else if (group != null) {
                nameEdit.setText(group.name);
                if (nameEdit.getText().toString().startsWith("Group")) {
                    nameEdit.setSelectAllOnFocus(true);
                } else {
                    nameEdit.setSelectAllOnFocus(false);
                }
            }
        }

        /**
         * Sets the item's name, and for an item with id "new" replaces the id with a unique id
         * built from the prefix "m". An empty name for a new group becomes "Group " plus one more
         * than numberOfGroups, but only in the sent copy: with 4 groups it is sent as "Group 5"
         * while group.name stays empty. The sent ThingGroup carries a null state.
         */
        private void saveGroup(Context context, SceneItem group, String name, int numberOfGroups) {
            group.name = name;
            if (group.id.equals("new")) {
                // new group
                group.id = ThingController.getInstance().uniqueThingId("m");
                if (name.isEmpty()) {
                    name = "Group " + (numberOfGroups + 1);
                }
            }
            ThingGroup newGroup = new ThingGroup(group.id);
            newGroup.name = name;
            newGroup.state = null;

            ThingController.getInstance().sendGroupThing(context, newGroup);
        }

        /**
         * Holds its holder weakly, so a registered receiver does not keep a recycled row alive; it
         * returns at once when the holder is gone.
         */
        private static class GroupNameReceiver extends BroadcastReceiver {
            private WeakReference<GroupRenameViewHolder> holderRef;

            GroupNameReceiver(GroupRenameViewHolder holder) {
                holderRef = new WeakReference <> (holder);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                GroupRenameViewHolder holder = holderRef.get();
                if (holder == null) { return; }
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case "com.renrilin.advantage.thingGroupNameUpdate":
                            // The group id comes in the "roomId" extra; the name is reloaded only
                            // when it matches the group this row is showing.
                            String groupUpdated = intent.getStringExtra("roomId");
                            if (groupUpdated != null) {
                                if (groupUpdated.equals(holder.groupId)) {
                                    Log.d(TAG, "Updating group info " + holder.groupId);
                                    synchronized (MasterStore.class) {
                                        MasterStore store = MasterStore.getInstance();
                                        holder.nameEdit.setText(store.stores.thingStore.getItem(holder.groupId).name);
                                    }
                                }
                            }
                            break;
                    }
                } else {
                    Log.d(TAG, "Warning null intent.getAction");
                }
            }
        }
    }

    /**
     * Holds its context weakly and does nothing once that context has been collected; otherwise it
     * lifts the block that onClick set, passing that context to the store.
     */
    private static class UnblockRunnable implements Runnable {
        final WeakReference<Context> contextRef;

        UnblockRunnable(Context context) {
            contextRef = new WeakReference <> (context);
        }

        @Override
        public void run() {
            Context context = contextRef.get();
            if (context == null) { return; }

            synchronized (MasterStore.class) {
                MasterStore store = MasterStore.getInstance();
                store.stores.thingStore.setBlockItemUpdates(context, false);
            }
        }
    }
}
