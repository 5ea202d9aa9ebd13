/*
 * Static helpers: file names from URLs, where wake-word models live in app storage, TV detection,
 * and float-to-16-bit sample conversion.
 */
package com.valratro.alansdk;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import java.io.File;

public class Utils {

    /**
     * @return the part after the last '/', or "" for null
     */
    public static String extractFileNameFromUrl(String url) {
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    public static File getWakeWordModelFile(Context context, String name) {
        // Points into the app's private files directory; the file need not exist yet.
        return new File(context.getFilesDir(), name);
    }

    public static boolean isTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Converts float PCM in [-1, 1] to 16-bit PCM; samples outside are clipped.
     */
    public static short[] floatsToShorts(float[] floats) {
        short[] shorts = new short[floats.length];
        for (int i = 0; i < floats.length; i++) {
            // Clamp, then scale by 32767: 0.5 gives 16383 after truncation, 1.5 clips to 32767,
            // and -1 gives -32767.
            shorts[i] = (short) (Math.max(-1f, Math.min(1f, floats[i])) * Short.MAX_VALUE);
        }
        return shorts;
    }
}
