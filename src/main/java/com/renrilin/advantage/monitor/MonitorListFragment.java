/*
 * Lists monitors in a RecyclerView grid through MonitorAdapter and handles the row callbacks that
 * MonitorViewHolder sends back with an adapter position. Viewing a monitor either opens a summary
 * dialog or, in the phone branch, copies the monitor into the shared edit store and forwards to
 * the phone edit screen. Editing first requires a stored postcode, then fills the edit store with
 * a copy of the monitor or a new default one and forwards to the edit screen. Every read or write
 * of MasterStore happens inside synchronized (MasterStore.class). onResume and onPause start and
 * stop the adapter and register and release the count receiver.
 */
package com.renrilin.advantage.monitor;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.BaseFragment;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.cache.AppItemViewModel;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.model.MonitorEditStore;
import com.renrilin.advantage.model.MonitorStore;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MonitorListFragment extends BaseFragment implements MonitorViewHolder.MonitorActionListener {
    private static final String TAG = MonitorListFragment.class.getSimpleName();

    /**
     * Created in onCreateView; onResume and onPause dereference it, so they rely on the view
     * having been created first.
     */
    private MonitorAdapter adapter;
    private Dialog errorDialog;
    /**
     * Shown only while the store reports no real monitors; updateEmptyView sets it on resume and
     * on each count broadcast.
     */
    private TextView helpText;

    /**
     * Receives local broadcasts only between onResume and onPause.
     */
    private MonitorUpdateReceiver updateReceiver = new MonitorUpdateReceiver(this);
    private Dialog summaryDialog;

    /**
     * Holds the fragment through a WeakReference, so a registered receiver does not keep the
     * fragment reachable; once the fragment is collected, broadcasts are ignored.
     */
    private static class MonitorUpdateReceiver extends BroadcastReceiver {
        private WeakReference<MonitorListFragment> fragmentRef;

        public MonitorUpdateReceiver(MonitorListFragment frag) {
            this.fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MonitorListFragment frag = this.fragmentRef.get();

            if (frag == null) {return;}
            if (intent.getAction() == null) {
                Log.d(getLogTag(), "MonitorUpdateReceiver - null intent.getAction");
                return;
            }
            // The filter also delivers "com.renrilin.advantage.monitorUpdate", which needs nothing at
            // list level because each row holder registers its own receiver for it. Only the
            // monitor count changes the empty view here.
            switch (intent.getAction()) {
                case "com.renrilin.advantage.numberOfMonitorUpdate":
                    synchronized (MasterStore.class) {
                        MasterStore masterStore = MasterStore.getInstance();
                        frag.updateEmptyView(masterStore);
                        break;
                    }
            }
        }
    }

    /**
     * Gives the static nested receiver the fragment's log tag.
     */
    static String getLogTag() {
        return TAG;
    }

    /**
     * Builds an untitled dialog with a transparent window background that shows the monitor's name
     * and summary; a second tap while one is showing does nothing.
     */
    private void showSummaryDialog(int position) {
        if (summaryDialog != null && summaryDialog.isShowing()) {
            return;
        }
        summaryDialog = new Dialog(getContext());
        summaryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        summaryDialog.setContentView(R.layout.dialog_monitor_summary);
        summaryDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView summaryText = summaryDialog.findViewById(R.id.monitorSummaryText);
        TextView titleText = summaryDialog.findViewById(R.id.dialog_title);

        // If no monitor exists at the position, the method returns after building the dialog but
        // before show(); the field then holds an unshown dialog, which the next call replaces
        // because isShowing() is false.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            MonitorData editMonitor = masterStore.stores.monitorStore.getMonitorAtPosition(position);
            if (editMonitor == null) {
                return;
            }

            // The monitor summary and the automatic-action summary are concatenated, each skipped
            // when null, so the text can be empty; styleSummary then turns it into a spannable.
            String txt = "";
            if (editMonitor.monitorSummary != null) {
                txt = editMonitor.monitorSummary;
            }
            if (editMonitor.actions.autoActionSummary != null) {
                txt = txt + editMonitor.actions.autoActionSummary;
            }
            summaryText.setText(MonitorEditFragment2.styleSummary(getContext(), txt), TextView.BufferType.SPANNABLE);
            // Without a name, the layout's own title text stays.
            if (editMonitor.name != null) {
                titleText.setText(editMonitor.name + " - " + "Summary");
            }
        }

        View btn1 = summaryDialog.findViewById(R.id.buttonOkDialogMonitorSummary);
        btn1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                dismissSummaryDialog();
            }
        });

        // Only the OK button closes it.
        summaryDialog.setCanceledOnTouchOutside(false);
        summaryDialog.show();
    }

    /**
     * Clearing the field makes the isShowing check in showSummaryDialog build a fresh dialog next
     * time.
     */
    private void dismissSummaryDialog() {
        if (summaryDialog != null) {
            summaryDialog.dismiss();
            summaryDialog = null;
        }
    }

    private void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    /**
     * Tells the user a postcode is needed; onEditMonitor shows it when the stored postcode is null
     * or empty.
     */
    private void showErrorDialog() {
        if (errorDialog != null && errorDialog.isShowing()) {
            return;
        }
        errorDialog = new Dialog(getContext());
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.dialog_monitor_save_error);
        errorDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        TextView message = errorDialog.findViewById(R.id.dialog_title);
        message.setText(R.string.monitor_dialog_no_postcode_error_title_string);
        message = errorDialog.findViewById(R.id.dialog_message);
        message.setText(R.string.monitor_dialog_no_postcode_error_message_string);

        View btn1 = errorDialog.findViewById(R.id.buttonOk);
        btn1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismissErrorDialog();
            }
        });

        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.show();
    }


    /**
     * Dismisses the summary dialog and stops the adapter listening; onResume() restarts listening.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissSummaryDialog();
        this.adapter.stopListening();
        // onResume registers the receiver each time, so it is released here, or copies would
        // pile up and each broadcast would be handled more than once.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(this.updateReceiver);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Paired with stopListening in onPause.
        this.adapter.startListening();

        IntentFilter filter = new IntentFilter("com.renrilin.advantage.monitorUpdate");
        filter.addAction("com.renrilin.advantage.numberOfMonitorUpdate");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.updateReceiver, filter);

        // Show help text if no monitors
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            updateEmptyView(masterStore);
        }
    }

    @Override
    public void onViewMonitor(int adapterPosition) {
        // A negative position is ignored; RecyclerView reports -1 when a row has no adapter
        // position.
        if (adapterPosition < 0) {return;}

        ActivityMain main = ActivityMain.requireInstance();
        // Checked before both branches, so without an ActivityMain instance neither the dialog nor
        // navigation happens.
        if (main == null) {return;}

        // When isAaserviceInstalled is true, the summary is shown in place; otherwise the monitor
        // is loaded for the phone edit screen.
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            showSummaryDialog(adapterPosition);
        } else {
            // loaded on PHONE
            synchronized (MasterStore.class) {
                MasterStore masterStore = MasterStore.getInstance();
                MonitorData editMonitor = masterStore.stores.monitorStore.getMonitorAtPosition(adapterPosition);
                MonitorEditStore es = masterStore.stores.monitorEditStore;
                // The edit store is cleared before copying so that no field from an earlier edit
                // survives; both flags set to false mark an existing monitor rather than a new
                // one.
                es.editMonitorData.clear();
                es.newMonitor = false;
                es.newAutoAction = false;
                es.editMonitorData.update(null, editMonitor, null);
            }
            AppUtils.forwardToMain(main, "FragmentMonitorEditPhone",0);
        }
    }

    @Override
    public void onEditMonitor(int adapterPosition) {
        if (adapterPosition < 0) {return;}

        // The lock is held for the whole method, including the error dialog and navigation.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();

            // check if user has provided a postcode
            if (masterStore.masterData.system.postCode == null ||
                    masterStore.masterData.system.postCode.isEmpty()
            ) {
                showErrorDialog();
                return;
            }

            // A null monitor means the position holds no monitor, which the row shows as its add
            // tile, so this branch creates a new monitor.
            MonitorData editMonitor = masterStore.stores.monitorStore.getMonitorAtPosition(adapterPosition);
            MonitorEditStore es = masterStore.stores.monitorEditStore;
            es.editMonitorData.clear();
            if (editMonitor == null) {
                es.newMonitor = true;
                es.newAutoAction = true;

                // new monitor, find a default name for the new monitor that is not duplicated
                int counter = 1;
                do {
                    String name = "Event " + counter++;
                    es.editMonitorData.name = name;
                } while (masterStore.stores.monitorStore.checkDuplicateName(es.editMonitorData.name));

                // Needs editMonitorData already cleared, because it writes the id straight into
                // it.
                assignNewMonitorId(masterStore);
                Calendar now = Calendar.getInstance();
                // The start time is minutes since midnight rounded down to the quarter hour: at
                // 14:37 it is 14*60 + 37/15*15 = 840 + 30 = 870, and the end is 870 + 120 = 990.
                es.editMonitorData.startTime = (now.get(Calendar.HOUR_OF_DAY) * 60) + (now.get(Calendar.MINUTE) / 15 * 15);
                es.editMonitorData.endTime = es.editMonitorData.startTime + (2*60);
                // An end time that reaches the maximum is wrapped by subtracting that maximum, so
                // a window that starts late in the day ends early the next day.
                if (es.editMonitorData.endTime >= MonitorData.MAXIMUM_START_AND_END_TIME_VALUE) {
                    es.editMonitorData.endTime = es.editMonitorData.endTime - MonitorData.MAXIMUM_START_AND_END_TIME_VALUE;
                }
                es.editMonitorData.activeDays = 0; // no days by default till users picks
                es.editMonitorData.monitorEnabled = true;
            } else {
                es.newMonitor = false;
                es.newAutoAction = false;
                es.editMonitorData.update(null, editMonitor, null);
            }

            // If there is no activity, the method returns with the edit store already prepared;
            // the next edit overwrites it after its own clear().
            ActivityMain main = ActivityMain.requireInstance();
            if (main == null) {return;}
            String destination = "FragmentMonitorEdit";
            AppUtils.forwardToMain(main, destination, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_monitors, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.my_monitor_recycler_view);

        // Tells RecyclerView that adapter changes do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Two columns in landscape, one in every other orientation.
            layoutManager = new GridLayoutManager(container.getContext(), 2);
        } else {
            layoutManager = new GridLayoutManager(container.getContext(), 1);
        }

        recyclerView.setLayoutManager(layoutManager);

        adapter = new MonitorAdapter(this);
        recyclerView.setAdapter(this.adapter);


        this.helpText = view.findViewById(R.id.monitor_help_text);
        // Hidden until onResume counts the monitors.
        this.helpText.setVisibility(View.GONE);
        // The help text depends on the same isAaserviceInstalled check as onViewMonitor and on
        // whether the app package name contains a fixed marker.
        if (HardwareDetector.isAaserviceInstalled(getContext())) {
            if (ActivityMain.getAppPackageName().contains("myair5")) {
                this.helpText.setText(R.string.monitor_background_help_text_string);
            } else {
                this.helpText.setText(R.string.monitor_background_help_text_string_ezone);
            }
        } else {
            if (ActivityMain.getAppPackageName().contains("myair5")) {
                this.helpText.setText(R.string.monitor_background_help_text_phone_string);
            } else {
                this.helpText.setText(R.string.monitor_background_help_text_phone_string_ezone);
            }
        }

        // The view model is scoped to this fragment, and cleanup() runs each time the view is
        // created.
        AppItemViewModel appItemViewModel = ViewModelProviders.of(this).get(AppItemViewModel.class);
        appItemViewModel.cleanup();
        return view;
    }

    // Assign a new unique monitor Id
    private void assignNewMonitorId(MasterStore masterStore) {
        // Tries ids "n10001" through "n10020" in order and keeps the first one that getMonitor
        // does not find; for example, with "n10001" and "n10002" taken, the new monitor gets
        // "n10003".
        MonitorStore monitorDataRepo = masterStore.stores.monitorStore;
        MonitorData newMonitor = masterStore.stores.monitorEditStore.editMonitorData;

        int firstId = 10001;
        int lastId = 10020;

        boolean found = false;
        int seed = firstId;
        while (!found) {
            newMonitor.id = "n" + seed;

            found = (monitorDataRepo.getMonitor(newMonitor.id) == null);
            // Once the seed passes 10020, the shortage is reported through
            // AppUtils.reportException.
            if (!found && ++seed > lastId) {
                final String msg = "Monitor Id overflow";
                AppUtils.reportException(new NullPointerException(msg));
            }
        }
    }


    private void updateEmptyView(MasterStore masterStore) {
        MonitorStore monitorDataRepo = masterStore.stores.monitorStore;
        // Callers hold the MasterStore lock. Zero real monitors shows the help text, and any other
        // count hides it.
        int items = monitorDataRepo.numberOfRealMonitor();
        if (items == 0) {
            this.helpText.setVisibility(View.VISIBLE);
        } else {
            this.helpText.setVisibility(View.GONE);
        }
    }


}
