package com.valratro.alansdk.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valratro.alansdk.logging.AlanLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Saves JPEG screenshots under filesDir/screenshots, named with a yyyyMMdd-HHmmss-SSS timestamp
 * followed directly by the given name.
 */
public class ScreenShooter {

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");

    static final String SCREENSHOTS_FOLDER = "screenshots";
    @Nullable
    private ScreenshotAddon addon = null;

    public void setAddon(@Nullable ScreenshotAddon addon) {
        this.addon = addon;
    }

    /**
     * Returns null without an activity. Otherwise it returns the file name, even if writing the
     * file failed, because dumpToFile only logs errors.
     */
    @Nullable
    public String shot(@Nullable Activity activity, String screenshotName) {
        if (activity == null) {
            return null;
        }

        Bitmap additional = null;
        if (addon != null) {
            additional = addon.getAdditionalBitmap();
        }
        Bitmap screen = getScreenBitmap(activity);
        // composed is only kept when the addon supplied a bitmap. The addon image is drawn first,
        // at the top-left and unscaled.
        Bitmap composed = Bitmap.createBitmap(
                screen.getWidth(),
                screen.getHeight(),
                screen.getConfig()
        );
        if (additional != null) {
            Canvas canvas = new Canvas(composed);
            canvas.drawBitmap(additional, 0f, 0f, null);

            screen.eraseColor(Color.BLACK);
            canvas.drawBitmap(screen, 0f, 0f, null);
            screen = composed;
        }
        ByteArrayOutputStream byteStream = compressToJpeg(screen);

        String currentTime = sdf.format(Calendar.getInstance().getTime());
        String filename = currentTime + screenshotName;

        dumpToFile(activity, byteStream, filename);
        return filename;
    }

    /**
     * The drawing cache is copied with createBitmap before caching is disabled, because disabling
     * it releases the cache bitmap.
     */
    private Bitmap getScreenBitmap(@NonNull Activity activity) {
        View rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View screenView = rootView.getRootView();
        screenView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());
        screenView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Quality 50 out of 100. The byte stream needs no closing.
     */
    private ByteArrayOutputStream compressToJpeg(Bitmap bitmap) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
        return os;
    }

    private void dumpToFile(Context context, ByteArrayOutputStream byteArrayOutputStream, String fileName) {
        File folder = new File(context.getFilesDir(), SCREENSHOTS_FOLDER);
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdir();
        }

        File path = new File(folder, fileName);

        // If screenshotName contains '/', the parent is a subfolder that mkdir above did not
        // create, so mkdirs creates it.
        if (!path.getParentFile().exists()) {
            //noinspection ResultOfMethodCallIgnored
            path.getParentFile().mkdirs();
        }

        try {
            //noinspection ResultOfMethodCallIgnored
            path.createNewFile();
        } catch (IOException e) {
            AlanLogger.e("Cannot create file: " + path);
            AlanLogger.e(e);
            return;
        }

        // try-with-resources closes the file. Any existing file with this name is overwritten.
        try (OutputStream outputStream = new FileOutputStream(path)) {
            byteArrayOutputStream.writeTo(outputStream);
        } catch (FileNotFoundException exception) {
            AlanLogger.e(exception);
        } catch (IOException ioException) {
            AlanLogger.e(ioException);
        }
    }

    private String base64Encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }
}
