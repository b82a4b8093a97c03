/*
 * Fetches a forecast as a WeatherResponse through Retrofit, either by explicit ids or by the
 * nearest known location to a coordinate. Each request is enqueued asynchronously, and
 * ResponseCallback turns Retrofit's result into a RepositoryCallback call.
 */
package com.renrilin.advantage.forecast.repository;

import android.util.Log;

import com.renrilin.advantage.forecast.ForecastFetcher;
import com.renrilin.advantage.forecast.api.ForecastApi;
import com.renrilin.advantage.observation.model.WeatherResponse;
import com.renrilin.advantage.weather.room.db.Location;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class WeatherRepository {

    private ForecastApi api;
    private String tag = WeatherRepository.class.getSimpleName();

    public WeatherRepository(){
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.baseUrl(System.getProperty("advantage.weatherHost", "http://www.bom.gov.au") + "/fwo/");
        builder.addConverterFactory(GsonConverterFactory.create());
        this.api = builder.build().create(ForecastApi.class);
    }

    public void fetchForecast(String idw, String subIdw, RepositoryCallback<WeatherResponse> callback) {
        Call<WeatherResponse> callRetrofit = api.getForecast(idw, subIdw);
        // enqueue returns at once; the callback fires later on Retrofit's callback executor.
        callRetrofit.enqueue(new ResponseCallback<>(callback));
    }

    public void fetchForecastByLocation(double latitude, double longitude, RepositoryCallback<WeatherResponse> callback) {
        // 1001 restricts the search to the nearby locations list.
        Location nearestArea = ForecastFetcher.findNearestArea(latitude, longitude, 1001);
        if (nearestArea != null) {
            // The location's parent fills both {idw} slots and its sub-parent fills {subIdw}.
            Call<WeatherResponse> callRetrofit = api.getForecast(nearestArea.getParent(), nearestArea.getSubParent());
            callRetrofit.enqueue(new ResponseCallback<>(callback));
        } else {
            // With no nearby location the callback is never called, so the caller gets neither
            // data nor failure.
            Log.wtf(tag, "requestWeatherDataByLocation: failed!");
        }
    }

    /**
     * The value of response.body() goes to onDataReady as-is. A failure becomes onFailure, which
     * carries no detail.
     */
    private class ResponseCallback<T> implements Callback<T> {

        /**
         * Receives exactly one call for each Retrofit response or failure.
         */
        protected RepositoryCallback<T> callback;

        public ResponseCallback(RepositoryCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            // A failed reply has no body; passing null on would crash the database callback.
            if (response.body() == null) callback.onFailure(); else callback.onDataReady(response.body());
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            callback.onFailure();
        }
    }

    /**
     * Result channel for the fetch methods; onFailure carries no cause.
     */
    public interface RepositoryCallback<T> {
        void onDataReady(T data);
        void onFailure();
    }

}
