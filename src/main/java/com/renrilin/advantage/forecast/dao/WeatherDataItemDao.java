/*
 * Room access to the observation table: insertAll writes a list, replacing rows on conflict, and
 * getAllWeatherItems gives a LiveData list ordered by name.
 */
package com.renrilin.advantage.forecast.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.renrilin.advantage.observation.model.ObservationEntry;

import java.util.List;

@Dao
public interface WeatherDataItemDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ObservationEntry> weatherItems);

    @Query("SELECT * from WeatherDataItem_table ORDER BY name ASC")
    LiveData<List<ObservationEntry>> getAllWeatherItems();
}
