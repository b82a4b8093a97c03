/*
 * Holds the body of the "observations" object: a typed list of ObservationEntry rows plus notice
 * and header lists kept untyped.
 */
package com.renrilin.advantage.observation.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ObservationData {
    /**
     * Typed as Object, so Gson's default handling turns JSON objects into maps and JSON numbers
     * into Double.
     */
    @Expose
    @SerializedName("notice")
    private List<Object> notice = null;
    @Expose
    @SerializedName("header")
    private List<Object> header = null;
    /**
     * Null when the "data" key is missing.
     */
    @Expose
    @SerializedName("data")
    private List<ObservationEntry> data = null;

    public List<ObservationEntry> getData() {
        return data;
    }

    public List<Object> getHeader() {
        return header;
    }

    public List<Object> getNotice() {
        return notice;
    }

    public void setData(List<ObservationEntry> data) {
        this.data = data;
    }

    public void setHeader(List<Object> header) {
        this.header = header;
    }

    public void setNotice(List<Object> notice) {
        this.notice = notice;
    }

}
