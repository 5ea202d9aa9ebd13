/*
 * Gson fills the nested android block and the model URL, and the getters turn absent values into
 * defaults. An absent block yields a fresh AndroidSettings on every call, with all flags false and
 * the default timeout.
 */
package com.valratro.alansdk.events;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Options the server sends for the project, e.g.
 * {"android": {"keepMicrophoneInBackground": true, "isButtonHidden": false, "wakeWord": true,
 * "timeout": 20000, "hideS2TPanel": true, "screenshots": true},
 * "wakeWordPath": "http://host/model.tflite"}
 */
public class EventOptions {
    @SerializedName("android")
    private AndroidSettings androidSettings;

    public String wakeWordPath;

    /**
     * Options without android settings give the defaults, never null.
     */
    public AndroidSettings getAndroidSettings() {
        return androidSettings == null ? new AndroidSettings() : androidSettings;
    }

    public String getWakeWordModelName() {
        // Gives "model.tflite" for the example URL; a missing wakeWordPath gives an empty name.
        return Utils.extractFileNameFromUrl(wakeWordPath);
    }

    public static EventOptions fromJson(String json) {
        // A null or empty json string yields null, not an empty options object.
        return new Gson().fromJson(json, EventOptions.class);
    }

    public static class AndroidSettings {
        public boolean keepMicrophoneInBackground;
        public boolean isButtonHidden;
        private boolean wakeWord;
        /**
         * Boxed so a missing "timeout" stays null and getTimeout can supply the default; the
         * booleans default to false.
         */
        private Long timeout;
        private boolean hideS2TPanel;
        private boolean screenshots;

        public boolean isWakeWordEnabled() {
            return wakeWord;
        }

        public Long getTimeout() {
            return timeout == null ? AlanPrefs.DEFAULT_TIMEOUT : timeout;
        }

        public boolean shouldHideS2TPanel() {
            return hideS2TPanel;
        }

        public boolean isScreenShotsEnabled() {
            return screenshots;
        }
    }
}
