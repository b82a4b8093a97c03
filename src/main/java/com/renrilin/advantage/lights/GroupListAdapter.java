/*
 * Shows the light groups held in the shared MasterStore light store as rows with an editable name
 * in a RecyclerView, plus one trailing slot with a plus button while fewer than 10 groups exist.
 * Each row holder looks up its group by position when bound, saves the edited name when editing
 * finishes or focus is lost, and asks for confirmation in a dialog before deleting. Every read or
 * write of the store happens inside a lock on MasterStore.class. Any click on a row blocks light
 * updates in the store and moves a shared task that unblocks them to 4 seconds after the latest
 * click. Holders listen for local light-data broadcasts only while attached to the window, and
 * refresh the shown name when the broadcast carries their own group id.
 */
package com.renrilin.advantage.lights;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.model.GroupUpdate;
import com.renrilin.advantage.model.Light;
import com.renrilin.advantage.packages.PowerState;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;

class GroupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final static String TAG =  "d";

        /**
         * Static, so at most one delete dialog is tracked across all adapter instances; the Yes
         * and Cancel handlers return early when it is already null, so a click on a dialog closed
         * by dismissDialog does nothing.
         */
        private static Dialog deleteDialog;

        /**
         * Created once, with the first holder's parent context, and shared by every holder, so
         * removeCallbacks in onClick can cancel an earlier posting of the same Runnable instance
         * before posting it again.
         */
        private UnblockUpdatesTask unblockTask;

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            // Tying registration to attach and detach means only rows on screen react to
            // light-data broadcasts.
            if (holder instanceof GroupViewHolder) {
                ((GroupViewHolder) holder).registerReceiver();
            }
        }

        @Override
        public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            if (holder instanceof GroupViewHolder) {
                ((GroupViewHolder) holder).unregisterReceiver();
            }
        }

        /**
         * Closes any open delete confirmation and clears the static reference, so the Yes and
         * Cancel handlers of that dialog return early if they still fire.
         */
        public void dismissDialog()
        {
            if (deleteDialog != null)
               deleteDialog.dismiss();
            deleteDialog = null;
        }

        @Override
        public int getItemCount() {
            synchronized (MasterStore.class) {
                // For example, 7 groups give 8 items, the last being the add slot; 10 groups give
                // 10 items and no add slot.
                int groups = MasterStore.getInstance().stores.lightStore.numberOfGroups();

                // One extra slot holds the add button until the limit of 10 groups is reached.
                if (groups < 10) {
                    Log.d(TAG, "getItemCount " + (groups + 1));
                    return (groups + 1);
                } else {
                    Log.d(TAG, "getItemCount " + groups);
                    return(groups);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row, including the add slot, uses the same layout; bindPosition only changes
            // which of its views are visible.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_light_group_rename, parent, false);
            if (unblockTask == null)
                unblockTask = new UnblockUpdatesTask(parent.getContext());
            return new GroupViewHolder(this, v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GroupViewHolder)
                ((GroupViewHolder)holder).bindPosition(position);
        }

        // Uses the group number rather than the light id as the key
        static private class GroupViewHolder extends LightViewHolder {

            /**
             * onClick reads the shared unblock task through this reference and returns right after
             * blocking updates if the adapter is gone.
             */
            private final WeakReference<GroupListAdapter> adapterRef;

            private final EditText nameEdit;
            private final View deleteButton;
            private final View plusButton;
            /**
             * Id of the bound group, or "new" for the add slot; set in bindPosition and read by
             * the name listeners, the delete handler and the broadcast receiver to pick their
             * group.
             */
            private String groupId;
            /**
             * One receiver per holder, which keeps only a weak reference back to the holder.
             */
            private final GroupRenameReceiver renameReceiver = new GroupRenameReceiver(GroupViewHolder.this);


            GroupViewHolder(GroupListAdapter adapter, View itemView) {
                super(itemView);

                adapterRef = new WeakReference<>(adapter);

                nameEdit = itemView.findViewById(R.id.light_rename_edit);
                nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
                nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the Done action is handled; returning false for any other action
                        // leaves it to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            nameEdit.setBackgroundResource(R.drawable.left_button_halfway);
                            nameEdit.setCursorVisible(false);
                            synchronized (MasterStore.class) {
                                MasterStore store = MasterStore.getInstance();
                                // The group is looked up by the current groupId at the moment of
                                // the action, so a recycled holder saves to the group it is bound
                                // to now.
                                Light group = store.stores.lightStore.getLight(groupId);
                                updateGroupName(group, store.stores.lightStore.numberOfGroups());
                            }
                            // dismiss keyboard
                            InputMethodManager imm = (InputMethodManager)nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(nameEdit.getWindowToken() , 0);

                            return true;
                        }
                        return false;
                    }
                });

                // Losing focus, for example when another row takes it, saves the name just as Done
                // does; gaining focus shows the cursor and the white background again.
                nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if(!hasFocus) {
                            Log.d(TAG, "Focus lost - saving");
                            v.setBackgroundResource(R.drawable.left_button_halfway);
                            synchronized (MasterStore.class) {
                                MasterStore store = MasterStore.getInstance();
                                Light group = store.stores.lightStore.getLight(groupId);
                                updateGroupName(group, store.stores.lightStore.numberOfGroups());
                            }
                        } else {
                            Log.d(TAG, "Focus gained");
                            nameEdit.setCursorVisible(true);
                            v.setBackgroundResource(R.drawable.left_white_button_halfway);
                        }
                    }
                });

                deleteButton = itemView.findViewById(R.id.light_delete_button);
                // The holder is the click listener for both buttons, and onClick tells them apart
                // by view id.
                deleteButton.setOnClickListener(this);
                plusButton = itemView.findViewById(R.id.light_plus_image);
                plusButton.setOnClickListener(this);


            }

            void registerReceiver() {
                // Unregistering first means that registering again leaves at most one registration
                // of this receiver.
                unregisterReceiver();
                if (itemView != null) {
                    // Register to receive light data updates so we see when the group has changed
                    Log.d(TAG, "registerBroadcasts " + groupId);
                    IntentFilter intentFilter = new IntentFilter("com.renrilin.advantage.lightDataUpdate");
                    LocalBroadcastManager.getInstance(itemView.getContext()).registerReceiver(renameReceiver, intentFilter);
                }
            }

            void unregisterReceiver() {
                if (itemView != null) {
                    try {
                        Log.d(TAG, "unregisterBroadcasts " + groupId);
                        LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(renameReceiver);
                    } catch (IllegalArgumentException e4) {
                        // was not registered
                        AppUtils.logException(e4);
                    }
                }
            }

            @Override
            public void bindPosition(final int position) {

                Light group = null;

                synchronized (MasterStore.class) {

                    group = MasterStore.getInstance().stores.lightStore.getGroupByNumber(position);

                    if (group == null) {
                        //blank group available for adding a new one
                        nameEdit.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.GONE);
                        plusButton.setVisibility(View.VISIBLE);
                        plusButton.setOnClickListener(this);
                        groupId = "new"; // not yet defined
                    } else {
                        if (position == 0)
                            deleteButton.setVisibility(View.INVISIBLE); //Group zero cannot be deleted
                        else
                            deleteButton.setVisibility(View.VISIBLE);
                        nameEdit.setVisibility(View.VISIBLE);
                        plusButton.setVisibility(View.GONE);
                        nameEdit.setText(group.name);
                        // Focus and the keyboard go only to a default "Group…" name at the last
                        // group position; for example, 4 groups give position 3.
                        if (nameEdit.getText().toString().startsWith("Group") && position == MasterStore.getInstance().stores.lightStore.numberOfGroups() - 1) {
                            nameEdit.requestFocus();
                            nameEdit.selectAll();
                            // force the keyboard to show
                            nameEdit.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (nameEdit.requestFocus()) {
                                        InputMethodManager imm = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            });
                        }

                        // Set last, so the listeners above read the new id only after the row has
                        // been filled in.
                        groupId = group.id;
                    }
                }
            }

            @Override
            public void onClick(View v) {
                synchronized (MasterStore.class) {
                    MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(null, true); // Block any further light updates
                }

                GroupListAdapter thisAdapter = adapterRef.get();
                if (thisAdapter == null)
                    return;

                // Unblock light updates 4 seconds after the last click
                v.getHandler().removeCallbacks(thisAdapter.unblockTask);
                v.getHandler().postDelayed(thisAdapter.unblockTask, 4000L);


                switch (v.getId()) {
                    case R.id.light_delete_button:
                        // The message is built under the lock from the stored name; when no group
                        // matches groupId, no dialog opens, but the unblock is already scheduled.
                        String msg;

                        synchronized (MasterStore.class) {
                            MasterStore store = MasterStore.getInstance();
                            Light group = store.stores.lightStore.getLight(groupId);
                            if (group == null)
                                return;
                            msg = "This will permanently delete " + group.name;
                        }
                        // Captured now, so the dialog acts on the group bound at click time even
                        // if the holder is rebound before Yes is pressed.
                        final String deleteId = groupId;

                        // Kept in the static field so that dismissDialog and both button handlers
                        // work on the same dialog.
                        deleteDialog = AppUtils.showClearSystemDialog(v.getContext(), msg);
                        Button deleteYes = deleteDialog.findViewById(R.id.deleteYes);
                        deleteYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deleteDialog == null)
                                    return;
                                if (!deleteId.equals("g0")) { // Group zero cannot be deleted
                                    Log.d(TAG, "Deleting group");
                                    synchronized (MasterStore.class) {
                                        MasterStore store = MasterStore.getInstance();
                                        Light groupToDelete = store.stores.lightStore.getLight(deleteId);
                                        if (groupToDelete != null) {
                                            // Outside demo mode the deletion is sent and the store
                                            // drops the group.
                                            if (!AppUtils.isDemo()) {
                                                // Send the group with an empty name, then remove it from the store
                                                saveGroup(v.getContext(), groupToDelete, "", store.stores.lightStore.numberOfGroups());
                                                store.stores.lightStore.deleteGroup(v.getContext(), deleteId);
                                            }
                                        }

                                        // In demo mode the group is taken out of both the order
                                        // list and the group map, and the changed master data is
                                        // applied again.
                                        if(groupToDelete != null && AppUtils.isDemo()) {
                                            // In demo mode only the stored data is updated
                                            store.masterData.myLights.groupsOrder.remove(groupToDelete.id);
                                            store.masterData.myLights.groups.remove(groupToDelete.id);
                                            store.applyMasterData(v.getContext(), store.masterData, false);
                                      }
                                    }

                                }
                                // Dismiss the dialog whether group 0 or not
                                deleteDialog.dismiss();
                                deleteDialog = null;

                            }
                        });

                        Button deleteCancel = deleteDialog.findViewById(R.id.deleteCancel);
                        deleteCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (deleteDialog == null)
                                    return;
                                deleteDialog.dismiss();
                                deleteDialog = null;
                            }
                        });
                        break;
                    case R.id.light_plus_image:
                        // The new group starts with the placeholder id "new", which saveGroup
                        // replaces with a generated id before addGroup stores it.
                        Light newGroup = new Light();
                        newGroup.id = "new";
                        newGroup.type = 1;
                        newGroup.state = PowerState.off;
                        if(thisAdapter.getItemCount() <= 10) {
                            synchronized (MasterStore.class) {
                                MasterStore store = MasterStore.getInstance();
                                // The default name uses the item count taken before the group is
                                // added; for example, with 4 groups the count is 5 and the name
                                // sent is "Group 5".
                                saveGroup(v.getContext(), newGroup, "Group " + thisAdapter.getItemCount(), store.stores.lightStore.numberOfGroups());
                                store.stores.lightStore.addGroup(newGroup); //Put into memory store
                                thisAdapter.notifyDataSetChanged(); //Refresh so the add slot follows the new group
                            }
                            Log.d(TAG, "New group added");
                            break;
                        } else {
                            Log.d(TAG,"New group not added - at limit");
                        }
                }
            }

            /**
             * Trimmed non-empty text is sent for the group, and nothing happens when the group is
             * null. Empty text is not saved: the stored name is shown again, and
             * select-all-on-focus is turned on only when that name starts with "Group". The groups
             * count is passed through only for saveGroup's default name.
             */
            private void updateGroupName(Light group, int groups) {
                String txt = nameEdit.getText().toString().trim();
                if (!txt.isEmpty()) {
                    Log.d(TAG, "Updating group " + groupId + " name " + txt);
                        if (group != null) {
                            saveGroup(nameEdit.getContext(), group, txt, groups);
                    }
                } else if (group != null) {
                    nameEdit.setText(group.name);
                    if (nameEdit.getText().toString().startsWith("Group"))
                        nameEdit.setSelectAllOnFocus(true);
                    else
                        nameEdit.setSelectAllOnFocus(false);
                }
            }

            /**
             * Writes newName into the passed Light in place (an empty name, when deleting), then
             * sends a GroupUpdate that carries only the name, with value and state left null.
             */
            private void saveGroup(Context c, Light group, String newName, int groups)
            {
                group.name = newName;

                // For a "new" group a unique id with the "g" prefix is generated, and an empty
                // name is replaced, only in the sent update, by the next number. For example, with
                // 3 groups it becomes "Group 4" while group.name stays empty.
                if (group.id.equals("new")) {
                    group.id = LightCommandSender.getInstance().generateUniqueLightId("g");
                    if (newName.isEmpty())
                        newName = "Group " + (groups + 1); //New
                }

                GroupUpdate newData = new GroupUpdate(group.id);

                newData.name = newName;
                newData.value = null;
                newData.state = null;
                LightCommandSender.getInstance().sendLightGroup(c, newData);
            }

            // Updates the shown name when the group's light data changes
            private static class GroupRenameReceiver extends BroadcastReceiver {

                /**
                 * Weak, so the receiver does nothing once its holder is gone.
                 */
                private WeakReference<GroupViewHolder> holderRef;

                GroupRenameReceiver(GroupViewHolder holder) {
                    holderRef = new WeakReference<>(holder);
                }

                @Override
                public void onReceive(Context context, Intent intent) {

                    GroupViewHolder holder = holderRef.get();
                    if (holder == null)
                        return;

                    String action = intent.getAction();
                    if(action != null) {
                        switch (action) {
                            case "com.renrilin.advantage.lightDataUpdate":
                                // The group id comes in the "roomId" extra; broadcasts for any
                                // other id are ignored.
                                String id = intent.getStringExtra("roomId");
                                if(id != null && id.equals(holder.groupId)) {
                                    Log.d(TAG, "Updating group info " + holder.groupId);
                                    synchronized(MasterStore.class) {
                                        MasterStore store = MasterStore.getInstance();
                                        // The name is read fresh from the store under the lock,
                                        // replacing any text being typed in this row.
                                        holder.nameEdit.setText(store.stores.lightStore.getLight(holder.groupId).name);

                                    }
                                }
                                break;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "Warning null intent.getAction");
                    }
                }
            }
        }

        /**
         * Clears the update block set in onClick, passing the context to setBlockLightUpdates; it
         * does nothing once the context has been collected.
         */
        private static class UnblockUpdatesTask implements Runnable {

            final WeakReference<Context> contextRef;

            UnblockUpdatesTask(Context c) {
                contextRef = new WeakReference<>(c);
            }
            @Override
            public void run() {
                Context c = contextRef.get();
                if (c != null)
                    synchronized (MasterStore.class) {
                        MasterStore.getInstance().stores.lightStore.setBlockLightUpdates(c, false);
                    }
            }
        }
    }
