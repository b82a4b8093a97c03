package com.renrilin.advantage.sync;

import android.content.Context;

import com.renrilin.advantage.can.ActivityNotifier;
import com.renrilin.advantage.can.AppDataStore;
import com.renrilin.advantage.can.CanMessageHandler;
import com.renrilin.advantage.can.CanSender;
import com.renrilin.advantage.can.DeviceCommandHandler;
import com.renrilin.advantage.model.MasterData;

/**
 * Brings a wall tablet's screens up to date while it loads: asks the control boards and
 * modules to report in and publishes the master data it holds.
 */
public class DataSync {
    private static DataSync instance;
    private final Context context;

    private DataSync(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DataSync getInstance(Context context) {
        if (instance == null) {
            instance = new DataSync(context);
        }
        return instance;
    }

    public void sync() {
        CanSender sender = CanSender.getInstance();
        sender.send(context, CanMessageHandler.getInstance().getClearMessage());
        sender.send(context, DeviceCommandHandler.getInstance().getStatusMessage(context));
        synchronized (AppDataStore.class) {
            MasterData md = AppDataStore.load(context);
            ActivityNotifier.getInstance(context).notifyChange(md, "DataSync");
        }
    }
}
