/*
 * Fetches a wake word model over HTTP into the model file named after the url's last segment.
 * download runs fetch on a new thread, then posts the result to the main looper. The listener gets
 * exactly one call per download: onDownloaded with the url, or onDownloadFailed. fetch reports
 * failure for a missing url, a non-2xx answer or any I/O error.
 */
package com.valratro.alansdk.wakeword;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a wake word model into the files folder, named after the url's file name.
 */
public class ModelDownloader {

    /**
     * Fetches on its own thread; the listener hears the outcome on the main thread.
     */
    public void download(Context context, DownloadListener listener, String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch blocks on the network, so it runs on this worker thread, never on the
                // caller's.
                boolean downloaded = fetch(context, url);
                // The Handler on the main looper makes the listener run on the main thread,
                // whichever thread started the download.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            listener.onDownloaded(url);
                        } else {
                            listener.onDownloadFailed();
                        }
                    }
                });
            }
        }).start();
    }

    private boolean fetch(Context context, String url) {
        // A null or empty url fails before any network access; the listener still hears
        // onDownloadFailed.
        if (url == null || url.isEmpty()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // getResponseCode connects and waits for the status. A non-2xx answer returns before
            // the output file is opened, so a 404 creates no file.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(Utils.getWakeWordModelFile(context, Utils.extractFileNameFromUrl(url)))) {
                FileUtils.copy(in, out);
            }
            return true;
        } catch (IOException e) {
            AlanLogger.e(e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
