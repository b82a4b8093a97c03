/*
 * Android ViewModel that opens the stored observation data, building a WeatherItemRepository when
 * it is created.
 */
package com.renrilin.advantage.forecast.repository;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.renrilin.advantage.observation.model.ObservationEntry;

import java.util.List;

public class WeatherViewModel extends AndroidViewModel {

    private WeatherItemRepository repository;

    public WeatherViewModel (Application application) {
        super(application);
        // Creating the repository opens the database and sets up the LiveData query.
        repository = new WeatherItemRepository(application);
        LiveData<List<ObservationEntry>> items = repository.getItems();
    }

}
