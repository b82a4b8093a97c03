/*
 * Collects notification details through setters and addToken, then build turns them into a map
 * keyed by string. The keys title, message and tokens are always present in that map, with empty
 * values when unset. The other fields appear only when they have been set. The type enum is
 * written as a fixed string rather than its constant name.
 */
package com.renrilin.advantage.model;

import java.util.ArrayList;
import java.util.HashMap;

public class NotificationPayload {
    private static final String TYPE_GARAGE_DOOR = "garageDoor";
    private static final String TYPE_MONITOR = "monitor";

    private String title;
    private String message;
    private String channelIdAndroid;
    private String phoneNumber;
    private String appNameToOpen;
    private String appPackageNameToOpen;
    private String uid;
    private NotificationType notificationType;
    private ArrayList<String> tokens;

    public enum NotificationType {
        GARAGE_DOOR,
        MONITOR
    }

    /**
     * Creates the list the first time it is used and skips a token already present by equals, so
     * adding "a" twice leaves one entry.
     */
    public void addToken(String token){
        if (tokens == null){
            tokens = new ArrayList<>();
        }
        if (!tokens.contains(token)){
            tokens.add(token);
        }
    }


    /**
     * Returns a new map on each call, so edits to the map do not change this payload's fields.
     */
    public HashMap<String,Object> build() {
        HashMap<String,Object> payload = new HashMap<>();

        if (title == null) {
            payload.put("title", "");
        } else {
            payload.put("title", title);
        }
        if (message == null) {
            payload.put("message", "");
        } else {
            payload.put("message", message);
        }

        // The map holds this payload's own list rather than a copy, so a later addToken also
        // changes a map built earlier.
        if (tokens == null) {
            payload.put("tokens", new ArrayList<String>());
        } else {
            payload.put("tokens", tokens);
        }

        if (channelIdAndroid != null){
            payload.put("channelIdAndroid",channelIdAndroid );
        }
        if (phoneNumber != null){
            payload.put("phoneNumber",phoneNumber );
        }
        if (appNameToOpen != null){
            payload.put("appNameToOpen",appNameToOpen );
        }
        if (appPackageNameToOpen != null){
            payload.put("appPackageNameToOpen",appPackageNameToOpen );
        }

        if (uid != null){
            payload.put("uid",uid );
        }
        // The key is left out when no type is set; GARAGE_DOOR becomes "garageDoor" and MONITOR
        // becomes "monitor".
        if (notificationType != null){
            String notificationText = "";
            switch (notificationType) {

                case GARAGE_DOOR:
                    notificationText = TYPE_GARAGE_DOOR;
                    break;
                case MONITOR:
                    notificationText = TYPE_MONITOR;
                    break;
            }
            payload.put("notificationType",notificationText );
        }
        return payload;
    }

    public String getMessage() {
        return message;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public String getTitle() {
        return title;
    }

    public void setAppNameToOpen(String appNameToOpen) {
        this.appNameToOpen = appNameToOpen;
    }

    public void setAppPackageNameToOpen(String appPackageNameToOpen) {
        this.appPackageNameToOpen = appPackageNameToOpen;
    }

    public void setChannelIdAndroid(String channelIdAndroid) {
        this.channelIdAndroid = channelIdAndroid;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNotificationType(NotificationType notificationType) {
        this.notificationType = notificationType;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Copies the caller's list, so later changes to it do not reach this payload; duplicates in it
     * are kept, unlike with addToken, and a null list throws NullPointerException.
     */
    public void setTokens(ArrayList<String> tokens) {
        this.tokens = new ArrayList<>(tokens);
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
