package com.renrilin.advantage.can;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renrilin.advantage.ParseDataRunnable;
import com.renrilin.advantage.model.MasterData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Publishes the wall tablet's master data after a change: it goes to the app's screens the same
 * way a getSystemData reply from the companion service does (and from there to remote access).
 * Changes made close together are published once.
 */
public class ActivityNotifier {
    private static final String TAG = ActivityNotifier.class.getSimpleName();
    private static ActivityNotifier instance;
    /**
     * Set while a publish is posted and not yet run.
     */
    public static final AtomicBoolean updatePending = new AtomicBoolean(false);

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ParseDataRunnable parser = new ParseDataRunnable(true);

    private ActivityNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityNotifier(context);
        }
        return instance;
    }

    public void notifyChange(MasterData md, String reason) {
        Log.d(TAG, "notifyChange - " + reason);
        if (updatePending.compareAndSet(false, true)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    publish();
                }
            });
        }
    }

    private void publish() {
        updatePending.set(false);
        String json;
        synchronized (AppDataStore.class) {
            json = AppDataStore.load(context).getMasterDataInMemoryAsJson();
        }
        if (json != null) {
            parser.setData(context, json.getBytes());
            parser.run();
        }
    }
}
