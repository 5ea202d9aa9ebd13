/*
 * Holds the text of an event, built either directly through the constructor or from JSON by Gson
 * through the "text" key.
 */
package com.valratro.alansdk.events;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class EventText {
  public static final String EVENT_NAME = "text";

  @SerializedName("text")
  private String text;

  public String getText() {
    return text;
  }

  public EventText(String text) {
    this.text = text;
  }

  /**
   * If the JSON has no "text" key, Gson leaves text null.
   */
  public static EventText fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, EventText.class);
  }
}
