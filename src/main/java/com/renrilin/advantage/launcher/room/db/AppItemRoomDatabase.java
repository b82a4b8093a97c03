/*
 * Keeps one process-wide Room database of app items and purges it against the app catalogue.
 * getDatabase must run before requestCleanupTask, because it creates the shared INSTANCE and
 * stores the application context that CleanupTask later uses to load the catalogue. The cleanup
 * runs on an AsyncTask. It inserts catalogue entries while keeping existing rows, then queues one
 * DeleteItemTask for each stored row whose package the catalogue lacks.
 */
package com.renrilin.advantage.launcher.room.db;

import android.content.Context;
import android.os.AsyncTask;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.renrilin.advantage.launcher.apps.AppCatalogUtils;
import com.renrilin.advantage.data.dao.AppItemDao;
import com.renrilin.advantage.data.model.AppItem;

import java.util.List;

public abstract class AppItemRoomDatabase extends RoomDatabase {

	private static Context context = null;

	public abstract AppItemDao appItemDao();

	private static volatile AppItemRoomDatabase INSTANCE;

	public static AppItemRoomDatabase getDatabase(final Context c) {
		// Overwritten on every call, but always with the application context, which outlives
		// activities and so can be held in a static field.
		context = c.getApplicationContext();
		// Double-checked locking: the volatile INSTANCE lets the unlocked read see a fully built
		// database, and the second check inside the lock stops two threads that both saw null from
		// building two.
		if (INSTANCE == null) {
			synchronized (AppItemRoomDatabase.class) {
				if (INSTANCE == null) {
					// Create database here
					RoomDatabase.Builder builder = Room.databaseBuilder(c.getApplicationContext(),
							AppItemRoomDatabase.class, "appItem_database");
					// When the stored schema version differs and no migration is given, Room drops
					// and recreates the tables instead of failing, and the stored rows are lost.
					builder.fallbackToDestructiveMigration();
					builder.addCallback(sRoomDatabaseCallback);

					INSTANCE = (AppItemRoomDatabase) builder.build();
				}
			}
		}
		return INSTANCE;
	}

	private static RoomDatabase.Callback sRoomDatabaseCallback = new RoomDatabase.Callback() {

		@Override
		public void onOpen(SupportSQLiteDatabase db) {
			super.onOpen(db);
		}
	};

	public void requestCleanupTask() {
		// Run the cleanup off the main thread
		new CleanupTask(INSTANCE.appItemDao()).execute();
	}
	
	/**
	 * Purge invalid entries.
	 * 
	 * Adds any catalogue apps that are missing and deletes stored entries
	 * whose package is not in the app catalogue.
	 *
	 */
	private static class CleanupTask extends AsyncTask<Void, Void, Void> {

		private AppItemDao mAsyncTaskDao;

		CleanupTask(AppItemDao dao) {
			mAsyncTaskDao = dao;
		}

		/**
		 * Matches on package name after trimming and ignoring case, so " com.Example " counts as
		 * present in a catalogue holding "com.example"; each call scans the whole list.
		 */
		private boolean existInCollection(AppItem ai, List<AppItem> rawAppItems) {
			boolean __test = false;
			for (AppItem testItem : rawAppItems) {
				if (testItem.getPackageName().trim()
						.equalsIgnoreCase(ai.getPackageName().trim())) {
					__test = true;
					break;
				}
			}
			return __test;
		}

		private void requestDataCleanup() {
			// Scan db contents
			List<AppItem> rawAppItems = mAsyncTaskDao.getAllAppItemsRawQuery();
			// Load private catalogue
			List<AppItem> catalogueItems = AppCatalogUtils.loadCatalogApps(context);
			// Add any new items [protect against new deviation apps]
			mAsyncTaskDao.insertAllIgnoreExisting(catalogueItems);
			// The rows were read before the insert above, so only entries that existed before this
			// run are checked for deletion.
			for (AppItem ai : rawAppItems) {
				// Delete any deviation if not in catalogue
				if (!existInCollection(ai, catalogueItems))
					{
					new DeleteItemTask(mAsyncTaskDao).execute(ai);
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			requestDataCleanup();
			return null;
		}
	};

	/**
	 * Delete an item.
	 */
	private static class DeleteItemTask extends AsyncTask<AppItem, Void, AppItem> {

		private AppItemDao mAsyncTaskDao;

		public DeleteItemTask(AppItemDao appItemDao) {
			mAsyncTaskDao = appItemDao;
		}

		@Override
		protected AppItem doInBackground(AppItem... params) {
			mAsyncTaskDao.delete(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(AppItem result) {
		}
	};
}
