package com.valratro.alansdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Typed accessors over one private preferences file named "AlanPrefs", so every instance in the
 * app reads and writes the same stored values.
 */
public class AlanPrefs {

    public static final String DEF_WAKEWORD_NAME = "model_20191008.tflite";
    public static final Boolean DEFAULT_WAKEWORD_STATE = false;
    public static final Long DEFAULT_TIMEOUT = 30000l;

    private SharedPreferences prefs;

    /**
     * These key strings are what is saved on disk; renaming one makes earlier saved values
     * unreachable and falls back to the default.
     */
    private static final String PREF_UUID = "uuid";
    private static final String PREF_WAKE_WORD_ENABLED = "wake_word";
    private static final String PREF_TIMEOUT = "timeout";
    private static final String PREF_BUTTON_HIDDEN = "hidden";
    private static final String PREF_WAKE_WORD_MODEL_URL = "wake_word_model_url";
    private static final String PREF_HIDE_S2T_PANEL = "hide_s2t_panel";
    private static final String PREF_SCREENSHOTS_ENABLED = "screenshots_enabled";
    private static final String PREF_KEEP_MICROPHONE_IN_BACKGROUND = "keep_microphone_in_background";
    private static final String PREF_WAKEWORD_IN_BACKGROUND = "wakeword_in_background";

    private final static String PREF_CUSTOM_LOGO = "logoUrl";

    public AlanPrefs(Context context) {
        this.prefs = context.getSharedPreferences("AlanPrefs", Context.MODE_PRIVATE);
    }

    public void setCustomLogo(String customLogoName) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after sees the new value. Passing null removes the key.
        prefs.edit()
                .putString(PREF_CUSTOM_LOGO, customLogoName)
                .apply();
    }

    public String getCustomLogo() {
        return prefs.getString(PREF_CUSTOM_LOGO, "");
    }

    public void setButtonHidden(boolean hidden) {
        prefs.edit()
                .putBoolean(PREF_BUTTON_HIDDEN, hidden)
                .apply();
    }

    public boolean isButtonHidden() {
        // Defaults to true: the button stays hidden until set otherwise.
        return prefs.getBoolean(PREF_BUTTON_HIDDEN, true);
    }

    public void setWakeWordState(boolean enabled) {
        prefs.edit()
                .putBoolean(PREF_WAKE_WORD_ENABLED, enabled)
                .apply();
    }

    public boolean isWakeWordEnabled() {
        return prefs.getBoolean(PREF_WAKE_WORD_ENABLED, DEFAULT_WAKEWORD_STATE);
    }

    public void setHideS2TPanel(boolean hide) {
        prefs.edit()
                .putBoolean(PREF_HIDE_S2T_PANEL, hide)
                .apply();
    }

    public boolean hideS2TPanel() {
        return prefs.getBoolean(PREF_HIDE_S2T_PANEL, false);
    }

    public void setScreenshotsEnabled(boolean screenshotsEnabled) {
        prefs.edit()
                .putBoolean(PREF_SCREENSHOTS_ENABLED, screenshotsEnabled)
                .apply();
    }

    public boolean isScreenshotsEnabled() {
        return prefs.getBoolean(PREF_SCREENSHOTS_ENABLED, false);
    }

    public void setKeepMicrophoneInBackground(boolean keepMicrophoneInBackground) {
        prefs.edit()
                .putBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, keepMicrophoneInBackground)
                .apply();
    }

    public boolean keepMicrophoneInBackground() {
        // Unlike the other background flags, this one defaults to true.
        return prefs.getBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, true);
    }

    public void setWakewordInBackground(boolean wakewordInBackground) {
        prefs.edit()
                .putBoolean(PREF_WAKEWORD_IN_BACKGROUND, wakewordInBackground)
                .apply();
    }

    public boolean wakewordInBackground() {
        return prefs.getBoolean(PREF_WAKEWORD_IN_BACKGROUND, false);
    }

    public void setTimeout(long timeout) {
        prefs.edit()
                .putLong(PREF_TIMEOUT, timeout)
                .apply();
    }

    public Long getTimeout() {
        // Never null; an unset value returns DEFAULT_TIMEOUT, 30000.
        return prefs.getLong(PREF_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setWakeWordModelUrl(String url) {
        prefs.edit()
                .putString(PREF_WAKE_WORD_MODEL_URL, url)
                .apply();
    }

    public String getWakeWordModelUrl() {
        return prefs.getString(PREF_WAKE_WORD_MODEL_URL, "");
    }

    public String getUUID() {
        // A stored empty string also counts as absent and gets replaced by a new UUID.
        String uuidPref = prefs.getString(PREF_UUID, "");
        // Generated once on first use, then persisted
        if (uuidPref.isEmpty()) {
            uuidPref = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuidPref).apply();
        }
        return uuidPref;
    }


}
