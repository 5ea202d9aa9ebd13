package com.valratro.alansdk.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
 * Helper class for taking screenshots of the activity.
 */
public class ScreenShooter {

    /**
     * The timestamp sorts in time order, and the millisecond field keeps two calls from sharing a
     * prefix unless they happen in the same millisecond.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS");

    /** The folder's name for screenshots */
    static final String SCREENSHOTS_FOLDER = "screenshots";

    @Nullable
    private ScreenshotAddon addon = null;

    public void setAddon(@Nullable ScreenshotAddon addon) {
        this.addon = addon;
    }

    /**
     * Take a screenshot of the given {@link Activity}
     *
     * @param activity  screenshot given activity.
     * @param screenshotName to control how screenshot will be saved.
     * @return name of the saved file.
     */
    @Nullable
    public String shot(@Nullable Activity activity, String screenshotName) {
        if(activity == null) {
            return null;
        }

        Bitmap additionalBitmap = null;
        if(addon != null) {
            additionalBitmap = addon.getAdditionalBitmap();
        }

        Bitmap screen = getScreenBitmap(activity);

        // Sized to the screen, so an additional bitmap is drawn at the top-left and clipped to the
        // screen's width and height.
        Bitmap result = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), screen.getConfig());
        if(additionalBitmap != null) {
            Canvas canvas = new Canvas(result);

            // put additional bitmap below
            canvas.drawBitmap(additionalBitmap, 0, 0, null);
            canvas.drawBitmap(screen, 0, 0, null);
        } else {
            // Without an addon, the captured screen bitmap itself is compressed.
            result = screen;
        }

        ByteArrayOutputStream outputStream = compressToJpeg(result);

        String currentTime = sdf.format(Calendar.getInstance().getTime());
        // The name is appended with no separator or extension, so the caller's name must carry any
        // extension.
        String screenshotFileName = currentTime + screenshotName;
        dumpToFile(activity, outputStream, screenshotFileName);

        // Returned even if writing the file failed, because dumpToFile only logs its errors.
        return screenshotFileName;
    }

    /**
     * Get a screenshot as a bitmap of an activity.
     * @param activity to be captured
     * @return bitmap
     */
    private Bitmap getScreenBitmap(@NonNull Activity activity) {
        View screenView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        // Uses the root view, so the capture covers the whole window and not just the content
        // area.
        screenView = screenView.getRootView();
        screenView.setDrawingCacheEnabled(true);

        // The cache must be read while it is enabled, because it is disabled at the next step.
        Bitmap bitmap = Bitmap.createBitmap(screenView.getDrawingCache());

        screenView.setDrawingCacheEnabled(false);

        return bitmap;
    }

    /**
     * Compress the given {@link Bitmap} into a JPEG format.
     * @param bitmap to compress
     * @return output stream encoded as JPEG
     */
    private ByteArrayOutputStream compressToJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Quality 50 on the 0–100 scale trades detail for smaller files.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

        return stream;
    }

    /**
     * Base64 encodes the given bytes.
     * @param bytes to encode
     * @return base64 encoded string
     */
    private String base64Encode(byte[] bytes){
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    /**
     * Save an {@link java.io.OutputStream} to file.
     * @param context that contains method to get files' directory
     * @param byteArrayOutputStream to dump into a file
     * @param fileName        to save file to
     */
    private void dumpToFile(Context context, ByteArrayOutputStream byteArrayOutputStream, String fileName) {
        File dir = new File(context.getFilesDir(), SCREENSHOTS_FOLDER);
        if(!dir.exists()) {
            dir.mkdir();
        }

        // create file
        File file = new File(dir, fileName);
        if(!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            // Returns false without error when the file already exists; the stream below then
            // overwrites it.
            file.createNewFile();
        } catch (IOException e) {
            AlanLogger.e("Cannot create file: " + file);
            AlanLogger.e(e);
            return;
        }

        // try-with-resources closes the file on both success and failure.
        try (OutputStream outputStream = new FileOutputStream(file)) {
            byteArrayOutputStream.writeTo(outputStream);
        } catch (FileNotFoundException e) {
            AlanLogger.e(e);
        } catch (IOException e) {
            AlanLogger.e(e);
        }
    }

}
