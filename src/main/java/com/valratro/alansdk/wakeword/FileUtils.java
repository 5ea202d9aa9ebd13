/*
 * Byte-copy helpers shared by the wake word model code and the screenshot upload. copyTfModel
 * copies the bundled asset into the model file and reports failure as an empty path. copy streams
 * any input into any output in 8 KB chunks.
 */
package com.valratro.alansdk.wakeword;

import android.content.Context;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.prefs.AlanPrefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies the bundled wake word model to the files folder.
     *
     * @return the copy's absolute path, or "" on failure, so the next start copies again
     */
    public static String copyTfModel(Context context) {
        // FileOutputStream replaces any earlier copy in this file rather than appending to it.
        File file = Utils.getWakeWordModelFile(context, AlanPrefs.DEF_WAKEWORD_NAME);
        try (InputStream in = context.getAssets().open(AlanPrefs.DEF_WAKEWORD_NAME);
             OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        } catch (IOException e) {
            AlanLogger.e(e);
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * copy never closes either stream; the caller owns them. It ends only at end of stream (-1),
     * and each write uses the count read, because a read may fill less than the whole buffer.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
