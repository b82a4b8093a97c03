/*
 * Holds one forecast area as read from JSON by Gson. The hyphenated keys map onto camel-case
 * fields through @SerializedName, and each area owns a list of ForecastPeriod entries, each of
 * which holds its own ForecastText list. The accessors are plain and do no checking.
 */
package com.renrilin.advantage.forecast.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForecastArea {

    @Expose
    @SerializedName("aac")
    private String aac;
    @Expose
    @SerializedName("description")
    private String description;
    /**
     * Stays null when the JSON has no "forecast-period" key, so callers must test for null before
     * they iterate.
     */
    @Expose
    @SerializedName("forecast-period")
    private List<ForecastPeriod> forecastPeriod = null;
    @Expose
    @SerializedName("parent-aac")
    private String parentAac;
    @Expose
    @SerializedName("type")
    private String type;

    public String getAac() {
        return aac;
    }

    public void setAac(String aac) {
        this.aac = aac;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the held list itself, so changes made through it change this area.
     */
    public List<ForecastPeriod> getForecastPeriod() {
        return forecastPeriod;
    }

    public void setForecastPeriod(List<ForecastPeriod> forecastPeriod) {
        this.forecastPeriod = forecastPeriod;
    }

    public String getParentAac() {
        return parentAac;
    }

    public void setParentAac(String parentAac) {
        this.parentAac = parentAac;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
