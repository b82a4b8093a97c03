/*
 * Provides one shared Room database for weather data items and fills it from the network each time
 * it opens. getDatabase builds the instance once under a class lock. The registered callback's
 * onOpen then asks a WeatherRepository for a forecast for every location from LocationRepository.
 * Each successful reply goes to an InsertTask, which writes the returned rows through the DAO on a
 * background thread.
 */
package com.renrilin.advantage.weather.room.db;

import android.content.Context;
import android.os.AsyncTask;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.renrilin.advantage.forecast.LocationRepository;
import com.renrilin.advantage.forecast.dao.WeatherDataItemDao;
import com.renrilin.advantage.observation.model.ObservationData;
import com.renrilin.advantage.observation.model.WeatherResponse;
import com.renrilin.advantage.forecast.repository.WeatherRepository;

public abstract class WeatherDataItemRoomDatabase extends RoomDatabase {

    public abstract WeatherDataItemDao weatherDataItemDao();

    private static volatile WeatherDataItemRoomDatabase INSTANCE;
    private static Context context;


    public static WeatherDataItemRoomDatabase getDatabase(Context context) {
        WeatherDataItemRoomDatabase.context = context.getApplicationContext();
        // Double-checked locking: the outer test skips the lock once the database is built, and
        // the inner test stops two racing threads from each building one; volatile makes the
        // published reference visible to other threads.
        if (INSTANCE == null) {
            synchronized (WeatherDataItemRoomDatabase.class) {
                if (INSTANCE == null) {
                    // With the destructive fallback, a version change that has no migration drops
                    // and recreates the table, discarding the stored rows.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                                    WeatherDataItemRoomDatabase.class, "WeatherDataItem_database")
                            .fallbackToDestructiveMigration()
                            .addCallback(sRoomDatabaseCallback)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    /*
    --------------------------------------------- POPULATE INITIALISATION ---------------------------------------------
     */

    private static RoomDatabase.Callback sRoomDatabaseCallback =
            new RoomDatabase.Callback() {

                @Override
                public void onOpen(SupportSQLiteDatabase db) {
                    super.onOpen(db);

                    // onOpen runs on every open, not only on creation, so every open starts a
                    // fresh fetch for each location.
                    WeatherRepository stubRepository = new WeatherRepository();
                    for (Location location : LocationRepository.getLocations()) {
                        stubRepository.fetchForecast(location.getParent(),location.getSubParent(), new WeatherRepository.RepositoryCallback<WeatherResponse>() {
                            @Override
                            public void onDataReady(WeatherResponse forecastData) {
                                new InsertTask(INSTANCE).execute(forecastData.getWeatherData());
                            }

                            @Override
                            public void onFailure() {

                            }
                        });
                    }
                }
            };

    private static class InsertTask extends AsyncTask<ObservationData, Void, Void> {
        private WeatherDataItemDao mDao;

        InsertTask(WeatherDataItemRoomDatabase db) {
            mDao = db.weatherDataItemDao();
        }

        /**
         * Override this method to perform a computation on a background thread.
         *
         * @param params The parameters of the task.
         * @return A result, defined by the subclass of this task.
         * @see #onPreExecute()
         * @see #onPostExecute
         * @see #publishProgress
         */
        @Override
        protected Void doInBackground(ObservationData... params) {
            // Only the first argument is read, so the task expects exactly one ObservationData and
            // inserts its whole data list in one call.
            mDao.insertAll(params[0].getData());
            return null;
        }
    }
}
