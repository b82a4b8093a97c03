/*
 * Gson-mapped shape of an update configuration: a release set and a test set with the same
 * structure, plus a test app version string. Each set holds suggested version strings and two
 * update messages for Android and for tsp, along with two version strings around new features. Any
 * field missing from the JSON stays null.
 */
package com.renrilin.advantage.state;

import com.google.gson.annotations.SerializedName;

public class UpdateConfig {

    /**
     * Text and optional links shown for one update case; showAppStoreButton is a boxed Boolean, so
     * it stays null when absent rather than false.
     */
    public static class UpdateMessage {
        @SerializedName("message")
        public String message;

        @SerializedName("androidAppStoreUrl")
        public String androidAppStoreUrl;

        @SerializedName("showAppStoreButton")
        public Boolean showAppStoreButton;

        @SerializedName("linkText")
        public String linkText;

        @SerializedName("linkTextUrl")
        public String linkTextUrl;

    }

    /**
     * One full group of versions and messages, used for both releaseSet and testSet.
     */
    public static class ReleaseSet {
        @SerializedName("androidSuggestedVersion")
        public String androidSuggestedVersion;

        @SerializedName("phoneUpdateAvailable")
        public UpdateMessage phoneUpdateAvailable;

        @SerializedName("phoneNeedUpdate")
        public UpdateMessage phoneNeedUpdate;

        @SerializedName("tspSuggestedVersion")
        public String tspSuggestedVersion;

        @SerializedName("tspUpdateAvailable")
        public UpdateMessage tspUpdateAvailable;

        @SerializedName("tspNeedUpdate")
        public UpdateMessage tspNeedUpdate;

        @SerializedName("androidVersionWithNewFeatures")
        public String androidVersionWithNewFeatures;

        @SerializedName("androidVersionBeforeNewFeatures")
        public String androidVersionBeforeNewFeatures;

    }

    @SerializedName("releaseSet")
    public ReleaseSet releaseSet;

    @SerializedName("testAndroidAppVersion")
    public String testAndroidAppVersion;

    @SerializedName("testSet")
    public ReleaseSet testSet;
}
