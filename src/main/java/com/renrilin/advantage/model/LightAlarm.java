package com.renrilin.advantage.model;

/** A lights alarm (/myLights/alarms/{id}, ids "t10001".."t10004"): a timed scene of lights. */
public class LightAlarm extends Scene {

    public LightAlarm() {
    }

    public LightAlarm(String id, String name, String summary) {
        super(id, name, summary);
    }
}
