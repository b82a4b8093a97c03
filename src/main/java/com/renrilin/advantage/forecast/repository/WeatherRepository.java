package com.renrilin.advantage.forecast.repository;

import android.util.Log;

import com.renrilin.advantage.forecast.ForecastFetcher;
import com.renrilin.advantage.forecast.api.ForecastApi;
import com.renrilin.advantage.observation.model.WeatherResponse;
import com.renrilin.advantage.weather.room.db.Location;

import k.b_2;
import k.d_2;
import k.r;
import k.s;

/**
 * Fetches forecast JSON through ForecastApi and hands the outcome to a RepositoryCallback.
 */
public class WeatherRepository {

    private ForecastApi api;
    private String tag = WeatherRepository.class.getSimpleName();

    public WeatherRepository(){
        s.b_2 builder = new s.b_2();
        builder.a("http://www.bom.gov.au/fwo/");
        builder.a(k.x.a.a.a());
        this.api = builder.a().a(ForecastApi.class);
    }

    public void fetchForecast(String idw, String subIdw, RepositoryCallback<WeatherResponse> callback) {
        b_2<WeatherResponse> callRetrofit = api.getForecast(idw, subIdw);
        callRetrofit.a(new ResponseCallback<>(callback));
    }

    /**
     * Uses the list chosen by parentId 1001. When no location is found, it only logs, and callback
     * is never invoked.
     */
    public void fetchForecastByLocation(double latitude, double longitude, RepositoryCallback<WeatherResponse> callback) {
        Location nearestArea = ForecastFetcher.findNearestArea(latitude, longitude, 1001);
        if (nearestArea != null) {
            b_2<WeatherResponse> callRetrofit = api.getForecast(nearestArea.getParent(), nearestArea.getSubParent());
            callRetrofit.a(new ResponseCallback<>(callback));
        } else {
            Log.wtf(tag, "requestWeatherDataByLocation: failed!");
        }
    }

    /**
     * The value of response.a() goes to onDataReady as-is. A failure becomes onFailure, which
     * carries no detail.
     */
    private class ResponseCallback<T> implements d_2<T> {

        protected RepositoryCallback<T> callback;

        public ResponseCallback(RepositoryCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public void a(b_2<T> call, r<T> response) {
            callback.onDataReady(response.a());
        }

        @Override
        public void a(b_2<T> call, Throwable t) {
            callback.onFailure();
        }
    }

    public interface RepositoryCallback<T> {
        void onDataReady(T data);
        void onFailure();
    }

}
