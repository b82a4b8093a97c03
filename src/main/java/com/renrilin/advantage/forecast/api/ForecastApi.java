package com.renrilin.advantage.forecast.api;

import k.b_2;
import k.y.d_2;
import k.y.o;

import com.renrilin.advantage.observation.model.WeatherResponse;

public interface ForecastApi {
    /**
     * {idw} appears twice, as the folder name and as the file-name prefix.
     */
    @d_2("{idw}/{idw}.{subIdw}.json")
    b_2<WeatherResponse> getForecast(
            @o("idw") String mainCity,
            @o("subIdw") String subCity
    );
}
