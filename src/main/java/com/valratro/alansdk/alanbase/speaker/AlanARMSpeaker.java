/*
 * Speaker that plays audio pulled from the native core on a SpeakerThread chosen by API level. The
 * thread is created lazily on the first startPlaying, and the speaker itself is that thread's
 * audio source through retrieveAudioBuffer. Playback resumes by interrupting the thread, and
 * isPlaying keeps that interrupt from being sent twice.
 */
package com.valratro.alansdk.alanbase.speaker;

import android.media.AudioFormat;
import android.os.Build;

import com.valratro.alansdk.alanbase.AudioConfig;

/**
 * TTS {@link AlanSpeaker} implementation that plays the core's audio through a SpeakerThread
 */
public class AlanARMSpeaker implements AlanSpeaker, SpeakerDumpListener {

    private SpeakerThread thread;

    /**
     * True from startPlaying until the next stop or release; read and written only under the
     * speaker's lock.
     */
    private boolean isPlaying = false;

    @Override
    public synchronized void startPlaying() {
        if (thread == null) {
            // determineSupportedSampleRate chooses 16-bit PCM exactly on a TV
            boolean isTV = AudioConfig.AUDIO_FORMAT == AudioFormat.ENCODING_PCM_16BIT;
            thread = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new SpeakerApi23(this, isTV) : new SpeakerApi21(this, isTV);
            // The first readFrames only builds the track, sleeping meanwhile and swallowing any
            // interrupt. It runs here, before the thread starts, so the interrupt below plays.
            thread.readFrames();
            thread.start();
        }
        // An interrupt while playing would stay pending and restart playback after stopPlaying.
        if (!isPlaying) {
            isPlaying = true;
            thread.interrupt();
        }
    }

    @Override
    public synchronized void stopPlaying() {
        isPlaying = false;
        if (thread != null) {
            thread.stopPlaying();
        }
    }

    @Override
    public synchronized void release() {
        isPlaying = false;
        if (thread != null) {
            thread.release();
            // Dropped so the next startPlaying builds a fresh thread.
            thread = null;
        }
    }

    @Override
    public float[] retrieveAudioBuffer() {
        // Null when the core has nothing ready, as the listener contract allows.
        return pullFrames();
    }

    private native float[] pullFrames();
}
