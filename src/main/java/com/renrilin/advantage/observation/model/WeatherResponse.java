/*
 * Top-level JSON wrapper whose single "observations" key Gson maps into an ObservationData held as
 * weatherData.
 */
package com.renrilin.advantage.observation.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WeatherResponse {

    @Expose
    @SerializedName("observations")
    private ObservationData weatherData;

    public ObservationData getWeatherData() {
        return weatherData;
    }

    public void setWeatherData(ObservationData weatherData) {
        this.weatherData = weatherData;
    }


}
