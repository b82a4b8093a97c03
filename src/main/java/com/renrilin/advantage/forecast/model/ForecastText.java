package com.renrilin.advantage.forecast.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One text element of a forecast period: its type attribute (for example "precis") and its text.
 */
public class ForecastText {

    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("content")
    private String content;

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
