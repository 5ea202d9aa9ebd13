/*
 * Gson model of a recognition event; only "text" is read, and AlanStateListener copies it into the
 * visible hint.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventRecognised {
    @SerializedName("text")
    private String text;

    public String getText() {
        return text;
    }

    /**
     * A missing "text" key leaves text null. A null or empty json string makes Gson return null.
     */
    public static EventRecognised fromJson(String json) {
        return new Gson().fromJson(json, EventRecognised.class);
    }
}
