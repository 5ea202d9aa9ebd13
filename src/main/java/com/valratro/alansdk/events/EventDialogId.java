/*
 * Holds the dialogId of an event, filled from JSON by Gson, which maps the "dialogId" key onto the
 * private field.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventDialogId {
    public static final String EVENT_NAME = "dialogId";

    @SerializedName("dialogId")
    private String dialogId;

    public String getDialogId() {
        return dialogId;
    }

    /**
     * Each call makes a new Gson; if the JSON has no "dialogId" key, dialogId stays null.
     */
    public static EventDialogId fromJson(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, EventDialogId.class);
    }
}
