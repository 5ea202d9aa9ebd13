/*
 * Uploads every file in the screenshots folder under the app's files directory to the server, one
 * POST per file. run lists the folder, turns the websocket address into an HTTP address and calls
 * upload for each file. A file is deleted only after the server answers 2xx, so a failed file is
 * sent again on the next run.
 */
package com.valratro.alansdk.screenshot;

import android.content.Context;

import com.valratro.alansdk.logging.AlanLogger;
import com.valratro.alansdk.wakeword.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads the saved screenshots to the server, one POST per file at server/name. A file is
 * deleted once the server accepts it, and kept for the next upload otherwise.
 */
public class UploadThread extends Thread {
    private final Context context;
    private final String server;

    public UploadThread(Context context, String server) {
        this.context = context;
        this.server = server;
    }

    @Override
    public void run() {
        // listFiles gives null when the folder does not exist or cannot be read; run then returns
        // without any request.
        File[] files = new File(context.getFilesDir(), ScreenShooter.SCREENSHOTS_FOLDER).listFiles();
        if (server == null || files == null) {
            return;
        }
        // The server is a websocket address, e.g. wss://host becomes https://host.
        String url = server.replaceFirst("^wss://", "https://").replaceFirst("^ws://", "http://");
        for (File file : files) {
            // The path is the bare file name, so the server stores each shot under the name it had
            // on disk.
            if (upload(url + "/" + file.getName(), file)) {
                // Only an accepted file is removed; a file that fails stays in the folder for a
                // later run.
                file.delete();
            }
        }
    }

    private boolean upload(String url, File file) {
        HttpURLConnection connection = null;
        // The file stream is closed by try-with-resources and the connection is closed in finally,
        // on success and on failure alike.
        try (InputStream in = new FileInputStream(file)) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // The body must be fully written and the stream closed before getResponseCode, which
            // sends the request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                FileUtils.copy(in, out);
            }
            int code = connection.getResponseCode();
            // Any 2xx counts as accepted; other codes, redirects included, keep the file.
            return code >= 200 && code < 300;
        } catch (IOException e) {
            // A missing file, a refused connection and a broken transfer all end here and are
            // reported as not uploaded.
            AlanLogger.e(e);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
