/*
 * Retrofit endpoint in which both {idw} slots take mainCity, so mainCity "A" and subCity "B"
 * request "A/A.B.json".
 */
package com.renrilin.advantage.forecast.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

import com.renrilin.advantage.observation.model.WeatherResponse;

public interface ForecastApi {
    @GET("{idw}/{idw}.{subIdw}.json")
    Call<WeatherResponse> getForecast(
            @Path("idw") String mainCity,
            @Path("subIdw") String subCity
    );
}
