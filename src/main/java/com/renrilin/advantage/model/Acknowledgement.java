/*
 * Holds a reply to a request, meaning whether it was acknowledged, a reason and the request text,
 * each written by Gson under a JSON key of the same name.
 */
package com.renrilin.advantage.model;

import com.google.gson.annotations.SerializedName;

public class Acknowledgement {
    @SerializedName(value = "ack")
    public boolean ack;
    @SerializedName(value = "reason")
    public String reason;
    @SerializedName(value = "request")
    public String request;

    public Acknowledgement(String request, String reason, boolean ack) {
        this.ack = ack;
        this.reason = reason;
        this.request = request;
    }
}
