package com.renrilin.advantage.aircon;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.model.Program;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.util.Calendar;

/**
 * Lists the stored programs (snapshots) in a grid and opens a dialog when one is tapped. Empty
 * slots offer a new plan, and both paths end on the set-time screen.
 */
public class ProgramsFragment extends BaseFragment {
     // flag indicating a pending dialog needs to be reopened
    public static boolean pendingDialog = false;
    // flag to indicate the help activity has been opened
    private static boolean helpOpened = false;
    // temp store for program no for DB display
    private static int pendingProgramNo = -1;

    // logging variables
    private static final String TAG = ProgramsFragment.class.getSimpleName();
    // Rv components
    private SnapshotListAdapter adapter;
    /**
     * Id chosen by the last showDialog call. The add button reads this field when it is clicked,
     * not when the dialog is built.
     */
    private String snapshotId;

    // Program name presentation
    private final SparseArray<TextView> nameViews = new SparseArray<>();
    private final SparseArray<LinearLayout> rowViews = new SparseArray<>();
    private final SparseArray<EditText> editViews = new SparseArray<>();
    private Dialog dialog = null;
    /**
     * Key into the SparseArrays of the row being renamed; 0 means no rename is in progress.
     */
    private int editingIndex = 0;

    // dismiss the dialog if its open
    private void dismissDialog() {
        // Safe to call repeatedly, since the reference is cleared after the first dismissal.
        if (dialog != null) {
            dialog.dismiss();
            // clear reference to the dialog
            dialog = null;
        }
    }

    // cancel edit
    private void cancelEdit() {
        // close the dialog
        dismissDialog();
        // clear the editing state
        finishEditing();
    }

    // finish editing an edit field
    private void finishEditing() {
        // check if we are editing a field
        if (editingIndex != 0 && editViews.get(editingIndex).getVisibility() == View.VISIBLE) {
            // editing has finished so hide the keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(
                    editViews.get(editingIndex).getWindowToken(), 0);

            // hide the edit view and refresh the text field
            editViews.get(editingIndex).setVisibility(View.GONE);
            // Shows the name held in the snapshot buffer, not the text typed into the edit view.
            // The store is read inside its lock, as getInstance() throws outside it.
            synchronized (MasterStore.class) {
                nameViews.get(editingIndex).setText(MasterStore.getInstance().snapshotBuffer.name);
            }
            nameViews.get(editingIndex).setVisibility(View.VISIBLE);

            // reset the edit flag
            editingIndex = 0;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with register() in onResume so the list takes no store updates while the fragment
        // is not visible.
        adapter.unregister();

        // Only the dialog is dropped. pendingProgramNo is left set so onResume can reopen it after
        // the help screen.
        if (dialog != null) {
            dialog.dismiss();
            // clear reference to the dialog
            dialog = null;
        }

        // check if a program name is being edit
        if (editingIndex != 0) {
            // yes, make the program text visible
            editViews.get(editingIndex).setVisibility(View.GONE);
            nameViews.get(editingIndex).setVisibility(View.VISIBLE);
            // Restores the row so an interrupted rename leaves the list in its normal state.
            rowViews.get(editingIndex).setVisibility(View.VISIBLE);
            // clear the editing index
            editingIndex = 0;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        adapter.register();

        int programNo = pendingProgramNo;
        boolean reopen = pendingDialog && helpOpened;
        // reset "pending dialog" attributes
        pendingProgramNo = -1;
        helpOpened = false;
        pendingDialog = false;
        // check if we need to reopen a dialog after navigating to the help topic
        if (reopen) {
            // check if the display needs to be updated
            if(programNo != -1){
                // Reopens only when pendingDialog and helpOpened are both set and a program number
                // was stored.
                showDialog(programNo);
            }
        }
    }

    // dialog displayed when a program is clicked
    private void showDialog(int programNo){
        // store program for DB purpose
        pendingProgramNo = programNo;
        // dismiss the dialog if its open
        dismissDialog();
        // Set back to true only by the help button, so a plain resume never reopens this dialog.
        helpOpened = false;
        Log.d(TAG,"DBG DB showDialog programNo:"+programNo);
        // Create custom dialog object
        dialog = new Dialog(getContext());
        // Hide dialog title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Include the snapshot edit layout
        dialog.setContentView(R.layout.dialog_snapshot_edit);
        // make window background transparent so the corner rounded edges are visible
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // set the dialog title
        TextView tvTitle = dialog.findViewById(R.id.dialog_title);

        // Same lock as the add button, so the store is not read or written while these fields are
        // being set.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            // Null means nothing is stored at this position, so the new-plan dialog is offered
            // instead.
            Program snapshot = masterStore.getSnapshotAt(programNo);
            if (snapshot != null) {
                snapshotId = snapshot.snapshotId;
                // An existing program goes straight to the edit screen without showing the dialog.
                setupSnapshot(masterStore, snapshotId);
            } else{
                // dialog for new plan is being shown
                tvTitle.setText(getString(R.string.EditNewSnapshotTitleString));
                Button btAdd = dialog.findViewById(R.id.btnAdd);
                // show "new plan" button
                btAdd.setVisibility(View.VISIBLE);
                // A null id makes setupSnapshot take the first free slot.
                snapshotId = null;
                btAdd.setOnClickListener(v -> {
                    synchronized (MasterStore.class) {
                        MasterStore store = MasterStore.getInstance();
                        setupSnapshot(store, snapshotId);
                    }
                });

                // hide delete and edit
                dialog.findViewById(R.id.btnDelete).setVisibility(View.GONE);
                // A slot with no program has nothing to delete or edit.
                dialog.findViewById(R.id.btnEditProgram).setVisibility(View.GONE);
                Button btnHelp = dialog.findViewById(R.id.btnHelp);
                btnHelp.setVisibility(View.VISIBLE);
                btnHelp.setOnClickListener(v -> {
                    // open help topic
                    helpOpened = true;
                    // Leaving for help pauses this fragment, and the flag lets onResume bring this
                    // dialog back.
                    AppUtils.forwardToMain(getActivity(), "FragmentAirconHelp", 0);
                });

                // add plan instruction
                ((TextView)dialog.findViewById(R.id.renameDescription))
                        .setText(R.string.newPlanInstruction);

                // cancel button - clears the edit flag
                dialog.findViewById(R.id.btnCancel).setOnClickListener((view) -> cancelEdit());

                // Only the dialog's buttons close it, so a stray touch cannot drop the pending
                // state.
                dialog.setCanceledOnTouchOutside(false);
                // display the dialog
                dialog.show();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_programs, container, false);

        // set up the list
        RecyclerView recyclerView = rootView.findViewById(R.id.my_program_recycler_view);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager recyclerViewLayoutManager;

        //change column number based on orientation in GridLayoutManager
        Configuration configuration = rootView.getResources().getConfiguration();
        // Two columns in landscape, one in portrait.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            recyclerViewLayoutManager = new GridLayoutManager(rootView.getContext(), 2);
        } else {
            recyclerViewLayoutManager = new GridLayoutManager(rootView.getContext(), 1);
        }

        recyclerView.setLayoutManager(recyclerViewLayoutManager);

        ScheduleViewHolder.ItemClickListener clickListener = new ScheduleViewHolder.ItemClickListener() {
            @Override
            public void onItemClick(int programNumber) {
                showDialog(programNumber);
            }
        };

        adapter = new SnapshotListAdapter(getResources().getColor(R.color.white),
                getResources().getColor(R.color.darkgrey),
                getResources().getColor(R.color.lightgrey),
                clickListener);
        recyclerView.setAdapter(adapter);

        return rootView;
    }

    private void setupSnapshot(final MasterStore store, String snapshotId) {
        Program program = null;
        boolean isNewSnapshot = false;
        int newNo = 0;
        // An id with no stored program falls back to creating a new one.
        if (snapshotId != null) {
            program = store.masterData.snapshots.get(snapshotId);
            if (program == null) {
                // no such snapshot. setup a new one
                snapshotId = null;
            }
        }

        if (snapshotId == null) {
            // find the next unused snapshot id
            for (int i = 1; i <= Program.MAX_NO_SNAPSHOTS; i++) {
                // Ids run "p1" to "p" + MAX_NO_SNAPSHOTS, and the first missing key wins. With p1
                // and p2 stored, this gives "p3" and newNo 3.
                program = store.masterData.snapshots.get("p" + i);
                if (program == null) {
                    isNewSnapshot = true;
                }
                if (isNewSnapshot) {
                    newNo = i;
                    snapshotId = "p" + i;
                    break;
                } else {
                    isNewSnapshot = false;
                }
            }
        }
        // Every slot is taken, so nothing is changed and no navigation happens.
        if ((snapshotId == null) && (newNo == 0)) {
            return;
        }
        // establish snapshot buffer
        store.snapshotBuffer.snapshotId = snapshotId;
        if (isNewSnapshot || program.name == null) {
            // new snapshot does not have a name yet
            store.snapshotBuffer.enabled = true;
            // Names a new plan after its slot number, e.g. "Plan 3".
            store.snapshotBuffer.name = "Plan " + (isNewSnapshot ? newNo : snapshotId.substring(1));
        } else {
            store.snapshotBuffer.name = program.name;
        }

        // if this is not a new program
        if (!isNewSnapshot) {
            // get the data from the current snapshot buffer
            store.snapshotBuffer.startTime = program.startTime;
            store.snapshotBuffer.stopTime = program.stopTime;
            store.snapshotBuffer.activeDays = program.activeDays;
            store.snapshotBuffer.summary = program.summary;
            store.snapshotBuffer.enabled = program.enabled;
        } else {
            // going to create a new program. Set start time to current time and stop time
            // two hours later
            store.snapshotBuffer.startTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60
                    + Calendar.getInstance().get(Calendar.MINUTE);
            store.snapshotBuffer.stopTime = ((Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 2)
                    * 60
                    + Calendar.getInstance().get(Calendar.MINUTE)) % (24 * 60);
            // A new plan starts with no active days.
            store.snapshotBuffer.activeDays = 0;
            // initialise the aircons
            store.snapshotBuffer.initialiseAirconsCollection(
                    store.masterData.aircons);
            // calculate the summary text
            if (ActivityMain.getAppPackageName().contains("zone10")) {
                store.snapshotBuffer.summary = store.snapshotBuffer
                        .generateSummaryForZone10e(AirconSupport.isZone10UnitType26(store.getSelectedAircon()));
            } else{
                store.snapshotBuffer.summary = store.snapshotBuffer.generateSummary();
            }
        }
        // show the snapshot edit fragment
        AppUtils.forwardToMain(getActivity(), "FragmentProgramSetTime", 0);
    }
}
