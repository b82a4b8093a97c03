/*
 * Holds one parsed bridge reply, which carries either an error object or a success object under
 * its JSON key. The getters read through whichever nested object was present and return null when
 * it is absent, so callers can test getUsername() or getErrorType() without touching the nesting.
 */
package com.renrilin.advantage.bridge.model;

import com.google.gson.annotations.SerializedName;

public class ApiResponse {

    @SerializedName("error")
    private Error error;

    @SerializedName("success")
    private Success success;

    private static class Error {

        @SerializedName("address")
        private String address;

        @SerializedName("description")
        private String description;

        @SerializedName("type")
        private String type;
    }

    private static class Success {

        @SerializedName("username")
        private String username;
    }

    /**
     * Each error getter returns null both when no error object was parsed and when that key was
     * missing inside it.
     */
    public String getErrorAddress() {
        if (this.error != null)
            return error.address;
        else
            return null;
    }

    public String getErrorDescription() {
        if (this.error != null)
            return error.description;
        else
            return null;
    }

    public String getErrorType() {
        if (this.error != null)
            return error.type;
        else
            return null;
    }

    public String getUsername() {
        if (this.success != null)
            return success.username;
        else
            return null;
    }
}
