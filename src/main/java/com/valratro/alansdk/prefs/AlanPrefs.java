/*
 * Persists SDK settings as single keys in Android SharedPreferences. Each setter writes one key
 * with apply(), which updates memory at once and disk in the background, and each getter returns a
 * fixed default when the key is absent. Reads and writes go to whichever file prefs holds: it
 * starts as a shared file, and updatePath can swap it for one per host and project, so values
 * written before a swap are not seen after it. The logo map is stored as a Gson JSON string, and
 * the UUID is created on first read.
 */
package com.valratro.alansdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.Map;
import java.util.UUID;

public class AlanPrefs {
    public static final String DEF_WAKEWORD_NAME = "model_20191008.tflite";
    public static final Boolean DEFAULT_WAKEWORD_STATE = false;
    public static final Long DEFAULT_TIMEOUT = 10000L;
    public static final int DEFAULT_BUTTON_SIZE = 64;
    public static final int DEFAULT_BUTTON_OFFSET = 12;
    /**
     * Not final because updatePath replaces it with another file's preferences.
     */
    private SharedPreferences prefs;
    private final String prefsPath = "AlanSDKPreferences";
    /**
     * Starts empty, so updatePath with an empty host and project returns early and the shared file
     * stays in use.
     */
    private String prefsHost = "";
    private String prefsProjectId = "";

    public AlanPrefs(Context context) {
        prefs = context.getSharedPreferences(prefsPath, Context.MODE_PRIVATE);
    }

    /**
     * host and projectId must be non-null: a null is stored first, and then concat, or equals on a
     * later call, throws NullPointerException.
     */
    public void updatePath(Context context, String host, String projectId) {

        // Repeated calls with the same pair keep the current instance instead of looking the file
        // up again.
        if (prefsHost.equals(host) && prefsProjectId.equals(projectId)) {
            return;
        } else {
            prefsHost = host;
            prefsProjectId = projectId;
        }

        // Slashes are removed because a preferences name containing a path separator is rejected;
        // host a.b/c and project p1 give AlanSDKPreferences:a.bc:p1.
        String localPrefsPath = prefsPath
                .concat(":")
                .concat(host)
                .concat(":")
                .concat(projectId)
                .replaceAll("[/]", "");

        prefs = context.getSharedPreferences(localPrefsPath, Context.MODE_PRIVATE);
    }

    private static final String PREF_UUID = "uuid";
    private static final String PREF_WAKE_WORD_ENABLED = "wake_word";
    private static final String PREF_TIMEOUT = "timeout";
    private static final String PREF_BUTTON_HIDDEN = "hidden";
    private static final String PREF_BUTTON_SIZE = "buttonSize";
    private static final String PREF_WAKE_WORD_MODEL_URL = "wake_word_model_url";
    private static final String PREF_HIDE_S2T_PANEL = "hide_s2t_panel";
    private static final String PREF_SCREENSHOTS_ENABLED = "screenshots_enabled";
    private static final String PREF_KEEP_MICROPHONE_IN_BACKGROUND = "keep_microphone_in_background";
    private static final String PREF_WAKEWORD_IN_BACKGROUND = "wakeword_in_background";
    private static final String PREF_CUSTOM_LOGOS = "logoUrls";
    private static final String PREF_MIC_REQUEST = "micRequest";
    private static final String PREF_POPUP_ENABLED = "popupEnabled";
    /**
     * This key is distinct from logoUrls: it holds a single logo name, while the other holds the
     * JSON map.
     */
    private final static String PREF_CUSTOM_LOGO = "logoUrl";

    public void setCustomLogo(String customLogoName) {
        prefs.edit()
                .putString(PREF_CUSTOM_LOGO, customLogoName)
                .apply();
    }

    public String getCustomLogo() {
        return prefs.getString(PREF_CUSTOM_LOGO, "");
    }

    public void setButtonSize(@NonNull int size) {
        prefs.edit().putInt(PREF_BUTTON_SIZE, size).apply();
    }

    public int getButtonSize() {
        return prefs.getInt(PREF_BUTTON_SIZE, DEFAULT_BUTTON_SIZE);
    }

    public void setCustomLogos(Map<String, String> logos) {
        // A null map is written as the JSON text null and is read back as null.
        String logosString = new Gson().toJson(logos);

        prefs.edit().putString(PREF_CUSTOM_LOGOS, logosString).apply();
    }

    public Map<String, String> getCustomLogos() {
        String logosString = prefs.getString(PREF_CUSTOM_LOGOS, "");

        // When nothing is stored the value is an empty string, which Gson turns into null, so
        // callers must expect a null map. The raw Map.class gives an unchecked Map<String,
        // String>.
        return new Gson().fromJson(logosString, Map.class);
    }

    public void setButtonHidden(@NonNull boolean hidden) {
        prefs.edit().putBoolean(PREF_BUTTON_HIDDEN, hidden).apply();
    }

    public boolean isButtonHidden() {
        return prefs.getBoolean(PREF_BUTTON_HIDDEN, false);
    }

    public void setPopupEnabled(@NonNull boolean isEnabled) {
        prefs.edit().putBoolean(PREF_POPUP_ENABLED, isEnabled).apply();
    }

    public boolean isPopupEnabled() {
        return prefs.getBoolean(PREF_POPUP_ENABLED, false);
    }

    public void setWakeWordState(@NonNull boolean wakeWordState) {
        prefs.edit().putBoolean(PREF_WAKE_WORD_ENABLED, wakeWordState).apply();
    }

    public boolean isWakeWordEnabled() {
        return prefs.getBoolean(PREF_WAKE_WORD_ENABLED, DEFAULT_WAKEWORD_STATE);
    }

    public void setHideS2TPanel(@NonNull boolean state) {
        prefs.edit().putBoolean(PREF_HIDE_S2T_PANEL, state).apply();
    }

    public boolean hideS2TPanel() {
        return prefs.getBoolean(PREF_HIDE_S2T_PANEL, false);
    }

    public void setScreenshotsEnabled(@NonNull boolean state) {
        prefs.edit().putBoolean(PREF_SCREENSHOTS_ENABLED, state).apply();
    }

    public boolean isScreenshotsEnabled() {
        return prefs.getBoolean(PREF_SCREENSHOTS_ENABLED, false);
    }

    public void setMicRequest(@NonNull boolean state) {
        prefs.edit().putBoolean(PREF_MIC_REQUEST, state).apply();
    }

    public boolean isMicRequest() {
        return prefs.getBoolean(PREF_MIC_REQUEST, false);
    }

    public void setKeepMicrophoneInBackground(@NonNull boolean keepMicrophoneInBackground) {
        prefs.edit().putBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, keepMicrophoneInBackground).apply();
    }

    public boolean keepMicrophoneInBackground() {
        // Defaults to true, unlike every other boolean setting here, which defaults to false.
        return prefs.getBoolean(PREF_KEEP_MICROPHONE_IN_BACKGROUND, true);
    }

    public void setWakewordInBackground(@NonNull boolean keepWakewordInBackground) {
        prefs.edit().putBoolean(PREF_WAKEWORD_IN_BACKGROUND, keepWakewordInBackground).apply();
    }

    public boolean wakewordInBackground() {
        return prefs.getBoolean(PREF_WAKEWORD_IN_BACKGROUND, false);
    }

    public void setTimeout(@NonNull long timeout) {
        prefs.edit().putLong(PREF_TIMEOUT, timeout).apply();
    }

    public Long getTimeout() {
        // getLong unboxes DEFAULT_TIMEOUT as the default, and the result is boxed again as Long.
        return prefs.getLong(PREF_TIMEOUT, DEFAULT_TIMEOUT);
    }

    public void setWakeWordModelUrl(@NonNull String wakeWordModelUrl) {
        prefs.edit().putString(PREF_WAKE_WORD_MODEL_URL, wakeWordModelUrl).apply();
    }

    public String getWakeWordModelUrl() {
        return prefs.getString(PREF_WAKE_WORD_MODEL_URL, "");
    }

    public String getUUID() {
        String uuid = prefs.getString(PREF_UUID, "");
        // An empty string means no UUID is stored yet, so a random one is saved. Later reads from
        // the same file return it, while each file selected by updatePath gets its own.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_UUID, uuid).apply();
        }
        return uuid;
    }
}
