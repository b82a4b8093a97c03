/*
 * Exposes the app items stored in Room as LiveData and runs writes off the main thread. Inserts go
 * through a one-shot AsyncTask that holds only the DAO, and cleanup is handed to the database.
 */
package com.renrilin.advantage.cache;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renrilin.advantage.data.dao.AppItemDao;
import com.renrilin.advantage.data.model.AppItem;
import com.renrilin.advantage.launcher.room.db.AppItemRoomDatabase;

import java.util.List;

/**
 * Gives the app drawer screens the stored app items and writes their changes, off the main thread.
 */
public class AppItemViewModel extends AndroidViewModel {

    private final AppItemRoomDatabase db;
    private final LiveData<List<AppItem>> allAppItems;

    public AppItemViewModel(Application application) {
        super(application);
        db = AppItemRoomDatabase.getDatabase(application);
        // Fetched once in the constructor, so every caller of getAllAppItems observes the same
        // LiveData.
        allAppItems = db.appItemDao().getAllAppItems();
    }

    public LiveData<List<AppItem>> getAllAppItems() {
        return allAppItems;
    }

    public void insert(AppItem item) {
        new InsertTask(db.appItemDao()).execute(item);
    }

    /**
     * Brings the stored items in step with the app catalogue.
     */
    public void cleanup() {
        db.requestCleanupTask();
    }

    /**
     * The class is static, so the task keeps no reference to the view model, only to the DAO.
     */
    private static class InsertTask extends AsyncTask<AppItem, Void, Void> {
        private final AppItemDao dao;

        InsertTask(AppItemDao dao) {
            this.dao = dao;
        }

        @Override
        protected Void doInBackground(AppItem... params) {
            // Only the first argument is inserted, and insert passes exactly one item.
            dao.insert(params[0]);
            return null;
        }
    }
}
