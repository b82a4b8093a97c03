/*
 * Gives callers a simpler entry point to the forecast download: loadForecast passes a Location to
 * ForecastFetcher.downloadAreaData and forwards each result or error to a LoadCallback.
 */
package com.renrilin.advantage.forecast;

import android.content.Context;

import com.renrilin.advantage.forecast.model.ForecastArea;
import com.renrilin.advantage.weather.room.db.Location;

public class ForecastLoader {

    /**
     * Returns at once; both LoadCallback methods run on the fetcher's background thread, and
     * onDataReady runs once for each matching area.
     */
    public void loadForecast(Context context, Location location, LoadCallback<ForecastArea> loadCallback) {
        ForecastFetcher.downloadAreaData(context, location, new ForecastFetcher.ForecastCallback() {
            @Override
            public void onDataReady(ForecastArea forecastArea) {
                loadCallback.onDataReady(forecastArea);
            }

            @Override
            public void onError(String errorMessage) {
                loadCallback.onError(errorMessage);
            }
        });
    }

    public interface LoadCallback<T>  {
        void onError(String errorMessage);
        void onDataReady(T data);
    }

}
