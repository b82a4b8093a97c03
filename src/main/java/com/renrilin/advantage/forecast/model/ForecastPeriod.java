/*
 * Holds one time window of a forecast area's forecast, filled by Gson from the hyphenated JSON
 * keys. Its text list carries the ForecastText items for that window.
 */
package com.renrilin.advantage.forecast.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ForecastPeriod {

    /**
     * Times are kept as the raw JSON strings, unparsed, in both local and UTC forms, and nothing
     * here checks that start comes before end.
     */
    @Expose
    @SerializedName("end-time-local")
    private String endTimeLocal;
    @Expose
    @SerializedName("end-time-utc")
    private String endTimeUtc;
    /**
     * Boxed, so a missing "index" key gives null rather than 0, and unboxing it unchecked throws
     * NullPointerException.
     */
    @Expose
    @SerializedName("index")
    private Integer index;
    @Expose
    @SerializedName("start-time-local")
    private String startTimeLocal;
    @Expose
    @SerializedName("start-time-utc")
    private String startTimeUtc;
    /**
     * Left null when the "text" key is absent.
     */
    @Expose
    @SerializedName("text")
    private List<ForecastText> text = null;

    public String getEndTimeLocal() {
        return endTimeLocal;
    }

    public void setEndTimeLocal(String endTimeLocal) {
        this.endTimeLocal = endTimeLocal;
    }

    public String getEndTimeUtc() {
        return endTimeUtc;
    }

    public void setEndTimeUtc(String endTimeUtc) {
        this.endTimeUtc = endTimeUtc;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getStartTimeLocal() {
        return startTimeLocal;
    }

    public void setStartTimeLocal(String startTimeLocal) {
        this.startTimeLocal = startTimeLocal;
    }

    public String getStartTimeUtc() {
        return startTimeUtc;
    }

    public void setStartTimeUtc(String startTimeUtc) {
        this.startTimeUtc = startTimeUtc;
    }

    public List<ForecastText> getText() {
        return text;
    }

    public void setText(List<ForecastText> text) {
        this.text = text;
    }

}
