package com.renrilin.advantage.forecast.repository;

import android.app.Application;

import androidx.lifecycle.LiveData;

import com.renrilin.advantage.forecast.dao.WeatherDataItemDao;
import com.renrilin.advantage.observation.model.ObservationEntry;
import com.renrilin.advantage.weather.room.db.WeatherDataItemRoomDatabase;

import java.util.List;

/**
 * Holds the observation DAO from the app's Room database, together with the LiveData of all stored
 * entries that it creates once in the constructor.
 */
public class WeatherItemRepository {

    private WeatherDataItemDao weatherDataItemDao;
    private LiveData<List<ObservationEntry>> items;

    /**
     * Gets the database through WeatherDataItemRoomDatabase.getDatabase and builds the LiveData
     * here, so every getItems call returns the same instance.
     */
    WeatherItemRepository(Application application) {
        WeatherDataItemRoomDatabase db = WeatherDataItemRoomDatabase.getDatabase(application);
        weatherDataItemDao = db.weatherDataItemDao();
        items = weatherDataItemDao.getAllWeatherItems();
    }

    // items holds the Room entity ObservationEntry.
    LiveData<List<ObservationEntry>> getItems() {
        return items;
    }

}
