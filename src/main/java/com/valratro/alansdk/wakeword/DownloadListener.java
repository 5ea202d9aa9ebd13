/*
 * Callback contract for a download's outcome: success passes a key, failure passes nothing.
 */
package com.valratro.alansdk.wakeword;

public interface DownloadListener {
    void onDownloaded(String key);

    void onDownloadFailed();
}
