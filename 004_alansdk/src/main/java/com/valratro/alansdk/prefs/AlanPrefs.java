package com.valratro.alansdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Wraps the private "AlanPrefs" store. Setters use apply(), so getters see the value at once while
 * the disk write happens in the background.
 */
public class AlanPrefs {
    private SharedPreferences prefs;

    private static final String PREF_UUID = "uuid";
    private static final String PREF_WAKE_WORD_ENABLED = "wake_word";

    private static final String PREF_TIMEOUT = "timeout";
    private static final String PREF_WAKE_WORD_MODEL_URL = "wake_word_model_url";
    private static final String PREF_HIDE_S2T_PANEL = "hide_s2t_panel";
    private static final String PREF_SCREENSHOTS_ENABLED = "screenshots_enabled";
    private static final String PREF_KEEP_MICROPHONE_IN_BACKGROUND = "keep_microphone_in_background";

    public static final Boolean DEFAULT_WAKEWORD_STATE = false;
    public static final Long DEFAULT_TIMEOUT = 30000L;

    public static final String DEF_WAKEWORD_NAME = "model_20191008.tflite";

    public AlanPrefs(Context context) {
        prefs = context.getSharedPreferences("AlanPrefs", Context.MODE_PRIVATE);
    }

    public void setWakeWordState(boolean enabled) {
        prefs.edit().putBoolean(PREF_WAKE_WORD_ENABLED, enabled).apply();
    }

    public boolean isWakeWordEnabled() {
        return prefs.getBoolean(PREF_WAKE_WORD_ENABLED, DEFAULT_WAKEWORD_STATE);
    }

    public void setHideS2TPanel(boolean hide) {
        prefs.edit().putBoolean(PREF_HIDE_S2T_PANEL, hide).apply();
    }

    public boolean hideS2TPanel() {
        return prefs.getBoolean(PREF_HIDE_S2T_PANEL, false);
    }

    public void setScreenshotsEnabled(boolean screenshotsEnabled) {
        prefs.edit().putBoolean(PREF_SCREENSHOTS_ENABLED, screenshotsEnabled).apply();
    }

    public boolean isScreenshotsEnabled() {
        return prefs.getBoolean(PREF_SCREENSHOTS_ENABLED, false);
    }

    public void setKeepMicrophoneInBackground(boolean keepMicrophoneInBackground) {
        prefs.edit().putBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, keepMicrophoneInBackground).apply();
    }

    /**
     * Unlike the other flags, this one defaults to true when unset.
     */
    public boolean keepMicrophoneInBackground() {
        return prefs.getBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, true);
    }

    public void setTimeout(long timeout) {
        prefs.edit().putLong(PREF_TIMEOUT, timeout).apply();
    }

    /**
     * Returns a boxed Long but is never null. It falls back to 30000 when unset.
     */
    public Long getTimeout() {
        return prefs.getLong(PREF_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setWakeWordModelUrl(String url) {
        prefs.edit().putString(PREF_WAKE_WORD_MODEL_URL, url).apply();
    }

    /**
     * Returns an empty string, not null, when no URL was stored.
     */
    public String getWakeWordModelUrl() {
        return prefs.getString(PREF_WAKE_WORD_MODEL_URL, "");
    }

    /**
     * Creates and stores a random UUID the first time, then returns the same value. A stored empty
     * string counts as unset and is replaced.
     */
    public String getUUID() {
        String uuidPref = prefs.getString(PREF_UUID, "");

        if (uuidPref.isEmpty()) {
            uuidPref = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuidPref).apply();
        }

        return uuidPref;
    }
}
