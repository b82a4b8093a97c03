/*
 * Displays one monitor row and forwards its taps to a MonitorActionListener with the adapter
 * position. bindPosition only records which monitor id the row shows; registerBroadcasts then
 * draws the row from the store and subscribes to monitorUpdate broadcasts, and
 * unregisterBroadcasts releases that subscription. A broadcast redraws the row only when its
 * monitorId matches the row's current id. A position without a monitor becomes an add tile, or is
 * hidden entirely in the phone case.
 */
package com.renrilin.advantage.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renrilin.advantage.ActivityMain;
import com.renrilin.advantage.HardwareDetector;
import com.renrilin.advantage.lights.LightViewHolder;
import com.renrilin.advantage.model.MonitorData;
import com.renrilin.advantage.AppUtils;
import com.renrilin.advantage.state.MasterStore;
import com.renrilin.advantage.zone10.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MonitorViewHolder extends LightViewHolder {
    private static final String TAG = MonitorViewHolder.class.getSimpleName();

    private LinearLayout rootLayout;
    private ImageView plusImage;
    private Button editButton;
    private ImageView pencilImage;
    private ViewScaledMonitorName monitorButton;
    private ViewScaledMonitorName monitorButtonForPhone;
    private ViewScaledMonitorName fullMonitorButton;
    private TextView statusText;
    private TextView enabledActionsText;
    private TextView monitorTimeText;
    private LinearLayout timeLayout;

    /**
     * Set by bindPosition and updateMonitorView and cleared for an add tile; registerBroadcasts
     * looks the monitor up by it, and incoming broadcasts are matched against it.
     */
    private String selectedMonitorId = null;

    /**
     * Implemented by MonitorListFragment, which ignores negative positions.
     */
    interface MonitorActionListener {
        void onEditMonitor(int adapterPosition);

        void onViewMonitor(int adapterPosition);
    }

    private MonitorActionListener listener;

    /**
     * Created once per holder, so registering again after unregistering reuses the same object.
     */
    private final MonitorHolderReceiver updateReceiver = new MonitorHolderReceiver(this);
    private static class MonitorHolderReceiver extends BroadcastReceiver {
        /**
         * The weak reference keeps a registered receiver from holding the row holder reachable.
         */
        private WeakReference<MonitorViewHolder> fragmentRef;

        MonitorHolderReceiver(MonitorViewHolder frag) {
            this.fragmentRef = new WeakReference<>(frag);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MonitorViewHolder frag = this.fragmentRef.get();

            if (frag == null) {return;}
            if (intent.getAction() == null) {
                Log.d(TAG, "Warning null intent.getAction");
                return;
            }
            switch (intent.getAction()) {
                case "com.renrilin.advantage.monitorUpdate":
                    // Broadcasts without a monitorId, or for an id no longer in the store, are
                    // dropped.
                    final String monitorId = intent.getStringExtra("monitorId");
                    if (monitorId != null && !monitorId.isEmpty()) {
                        synchronized (MasterStore.class) {
                            MasterStore masterStore = MasterStore.getInstance();
                            MonitorData editMonitor = masterStore.stores.monitorStore.getMonitor(monitorId);
                            if (editMonitor != null) {
                                // Passing the id lets updateMonitorView skip rows that show a
                                // different monitor.
                                frag.updateMonitorView(editMonitor, monitorId);
                            }
                            break;
                        }
                    }
                    break;
            }
        }
    }

    /**
     * In add mode, a tap on the name or the full-size button starts editing a new monitor instead
     * of viewing one.
     */
    private boolean addMode = false;

    MonitorViewHolder(View itemView, MonitorActionListener listener) {
        super(itemView);

        this.rootLayout = (LinearLayout) itemView;
        this.plusImage = itemView.findViewById(R.id.plus_image);

        this.editButton = itemView.findViewById(R.id.button_edit_monitor);
        this.editButton.setOnClickListener(this);

        this.pencilImage = itemView.findViewById(R.id.image_pencil);

        this.monitorButton = itemView.findViewById(R.id.monitor_button);
        this.monitorButton.setOnClickListener(this);

        this.monitorButtonForPhone = itemView.findViewById(R.id.monitor_button_for_phone);
        this.monitorButtonForPhone.setOnClickListener(this);

        this.fullMonitorButton = itemView.findViewById(R.id.full_monitor_button);
        this.fullMonitorButton.setOnClickListener(this);

        this.timeLayout = itemView.findViewById(R.id.timeLayout);
        this.enabledActionsText = itemView.findViewById(R.id.txtEnabledActions);
        this.monitorTimeText = itemView.findViewById(R.id.txtMonitorTime);
        this.statusText = itemView.findViewById(R.id.status);

        this.listener = listener;
    }

    /**
     * On a phone (isAaserviceInstalled false), the whole row is hidden and addMode is left as it
     * was; otherwise the row turns into a plus tile that starts a new monitor when tapped
     * anywhere.
     */
    private void showAddState() {
        ActivityMain main = ActivityMain.requireInstance();
        if (main != null && !HardwareDetector.isAaserviceInstalled(main)) {
            // Hide the add item on a phone
            this.rootLayout.setVisibility(View.GONE);
            return;
        }

        this.addMode = true;

        this.plusImage.setVisibility(View.VISIBLE);

        this.monitorButton.setBackground(null);
        this.monitorButton.setText("");
        this.monitorButtonForPhone.setText("");
        this.editButton.setVisibility(View.GONE);
        this.pencilImage.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps these views' space in the layout.
        this.enabledActionsText.setVisibility(View.INVISIBLE);
        this.timeLayout.setVisibility(View.INVISIBLE);

        // click anywhere to add
        this.fullMonitorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Renders a clock time in 12-hour form with an AM/PM marker; for example, hour 14 and minute
     * 30 give "02:30 PM" in an English locale, and the calendar's date part is today's but does
     * not appear.
     */
    private String formatTime(int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        return sdf.format(cal.getTime());
    }

    void registerBroadcasts() {
        // Releasing first keeps a single registration per holder if this is called twice.
        unregisterBroadcasts();
        Log.d(TAG, "registerBroadcasts");
        // Without an activity instance no receiver is registered, but the row is still drawn
        // below.
        ActivityMain main = ActivityMain.requireInstance();

        if (main != null) {
            IntentFilter filter = new IntentFilter("com.renrilin.advantage.monitorUpdate");
            LocalBroadcastManager.getInstance(main).registerReceiver(this.updateReceiver, filter);
        }
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            MonitorData editMonitor = masterStore.stores.monitorStore.getMonitor(this.selectedMonitorId);
            // A null forMonitorId applies the update unconditionally, and a monitor that is not
            // found draws the add tile.
            updateMonitorView(editMonitor, null);
            return;
        }
    }

    void unregisterBroadcasts() {
        Log.d(TAG, "unregisterBroadcasts");
        // An IllegalArgumentException from unregistering is logged, not thrown.
        try {
            LocalBroadcastManager.getInstance(itemView.getContext()).unregisterReceiver(this.updateReceiver);
        } catch (IllegalArgumentException e) {
            AppUtils.logException(e);
        }
    }

    @Override
    public void bindPosition(int position) {
        // Only the id is recorded here; the row's widgets change when registerBroadcasts or a
        // broadcast calls updateMonitorView.
        synchronized (MasterStore.class) {
            MasterStore masterStore = MasterStore.getInstance();
            MonitorData editMonitor = masterStore.stores.monitorStore.getMonitorAtPosition(position);
            if (editMonitor != null) {
                this.selectedMonitorId = editMonitor.id;
            } else {
                this.selectedMonitorId = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        // getAdapterPosition() can be -1 when the row has no position; the listener drops negative
        // positions.
        switch (view.getId()) {
            case R.id.full_monitor_button:
            case R.id.monitor_button:
            case R.id.monitor_button_for_phone:
                if (this.addMode) {
                    this.listener.onEditMonitor(getAdapterPosition());
                } else {
                    this.listener.onViewMonitor(getAdapterPosition());
                }
                break;
            case R.id.button_edit_monitor:
                // The pencil button always opens the editor, whatever the mode.
                this.listener.onEditMonitor(getAdapterPosition());
                break;
            default:
                break;
        }
    }

    private void updateMonitorView(MonitorData monitor, String forMonitorId) {
        if (monitor == null) {
            showAddState();
            this.selectedMonitorId = null;
        } else {
            // forMonitorId is null when the redraw comes from registerBroadcasts and holds a
            // monitor id when a broadcast arrived; in that case only the row bound to that id
            // changes.
            if (forMonitorId == null || forMonitorId.equals(this.selectedMonitorId)) {
                this.addMode = false;
                this.rootLayout.setVisibility(View.VISIBLE);
                this.plusImage.setVisibility(View.GONE);
                this.fullMonitorButton.setVisibility(View.GONE);
                this.editButton.setVisibility(View.VISIBLE);
                this.pencilImage.setVisibility(View.VISIBLE);
                this.enabledActionsText.setVisibility(View.VISIBLE);
                this.timeLayout.setVisibility(View.VISIBLE);
                this.monitorButton.setText(monitor.name);
                this.monitorButtonForPhone.setText(monitor.name);
                this.selectedMonitorId = monitor.id;
                // A missing flag counts as disabled, as in the editor.
                if (Boolean.TRUE.equals(monitor.monitorEnabled)) {
                    // Enabled actions are joined with commas and a final ampersand: all three give
                    // "Notify, Action & App", two give "Notify & Action", one gives just its name,
                    // and none gives an empty status.
                    ArrayList<String> alerts = new ArrayList<>();

                    if (monitor.actions.notificationEnabled != null && monitor.actions.notificationEnabled) {
                        alerts.add("Notify");
                    }
                    if (monitor.actions.autoActionEnabled != null && monitor.actions.autoActionEnabled) {
                        alerts.add("Action");
                    }
                    if (monitor.actions.launchMyAppEnabled != null && monitor.actions.launchMyAppEnabled) {
                        alerts.add("App");
                    }

                    StringBuilder txt = new StringBuilder();
                    for (int i=0; i < alerts.size(); i++) {
                        if (i>0) {
                            if (i == alerts.size() - 1) {
                                txt.append(" & ");
                            } else {
                                txt.append(", ");
                            }
                        }
                        txt.append(alerts.get(i));
                    }

                    this.statusText.setText(txt.toString());

                    // Times are minutes since midnight, so 870 splits into hour 14 and minute 30;
                    // if either time is null, the previous time text stays.
                    if (monitor.startTime != null && monitor.endTime != null) {
                        String time = formatTime(monitor.startTime / 60, monitor.startTime % 60) +
                                " - " +
                                formatTime(monitor.endTime / 60, monitor.endTime % 60);
                        this.monitorTimeText.setText(time);
                    }
                } else {
                    this.statusText.setText("");
                    this.monitorTimeText.setText("DISABLED");
                }
                // On a phone, the edit controls are hidden and the name moves to the phone button,
                // which onClick routes to onViewMonitor because addMode is false here.
                if (!HardwareDetector.isAaserviceInstalled(this.rootLayout.getContext())) {
                    // hide edit options on phone
                    this.pencilImage.setVisibility(View.GONE);
                    this.editButton.setVisibility(View.GONE);
                    this.monitorButton.setVisibility(View.INVISIBLE);
                    this.monitorButtonForPhone.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
