/*
 * Plays audio handed out by a SpeakerDumpListener through an Android AudioTrack, on its own thread
 * at urgent-audio priority. The thread idles in 200 ms sleeps, and another thread interrupts it to
 * run readFrames. readFrames either builds the track, or starts it and writes buffers from the
 * callback until stopPlaying or release clears shouldSpeak. The volatile flags are set from other
 * threads, and readFrames and release lock the instance so the track is never released during a
 * write.
 */
package com.valratro.alansdk.alanbase.speaker;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

public class SpeakerThread extends Thread {

    private final SpeakerDumpListener callback;

    private AudioTrack audioTrack;

    private volatile boolean shouldSpeak = false;

    /**
     * Nothing in this class clears it once set, so the idle loop in run cannot resume after cancel
     * or release.
     */
    private volatile boolean shouldStop = false;

    public boolean isTV;

    public SpeakerThread(SpeakerDumpListener callback, boolean isTV) {
        this.callback = callback;
        this.isTV = isTV;
    }

    /**
     * Ends only the idle loop, after the current sleep; a readFrames already playing keeps going
     * until shouldSpeak is cleared.
     */
    public void cancel() {
        shouldStop = true;
    }

    // Idles until interrupted; each interrupt triggers playback of buffered audio
    @Override
    public void run() {
        super.run();
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (!shouldStop) {
            try {
                sleep(200);
            } catch (InterruptedException e) {
                // An interrupt that lands while readFrames is writing leaves the interrupt flag
                // set, so the next sleep throws at once and readFrames runs again.
                readFrames();
            }
        }
    }

    public void release() {
        shouldSpeak = false;
        shouldStop = true;

        // Waits for a readFrames under way, which the cleared flag ends, so the track is not
        // released under its writer.
        synchronized (this) {
            if (audioTrack != null) {
                audioTrack.flush();
                audioTrack.release();
                audioTrack = null;
            }
        }
    }

    /**
     * The write loop checks this flag only between blocking writes, so it stops once the current
     * write returns; the track itself is left playing and is not flushed.
     */
    public void stopPlaying() {
        shouldSpeak = false;
    }

    @SuppressLint("NewApi")
    public synchronized void readFrames() {
        shouldSpeak = true;

        // On this path the track is rebuilt and nothing is played, so a later interrupt must start
        // playback.
        if(audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            AlanLogger.w("Reading frames from null or not initialized audiotrack");

            if(audioTrack != null)
                audioTrack.release();

            preparePlayer();

            try {
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return;
        }

        audioTrack.play();

        AlanLogger.d("Audio streaming started");


        // The first buffer is fetched before the loop and each later one at its end; a null buffer
        // is skipped and the callback is asked again.
        float[] buf = callback.retrieveAudioBuffer();

        while (shouldSpeak) {

            if(buf != null) {

                if (AudioConfig.AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT) {
                    audioTrack.write(buf, 0, buf.length, AudioTrack.WRITE_BLOCKING);
                } else {
                    short[] shorts = Utils.floatsToShorts(buf);

                    audioTrack.write(shorts, 0, shorts.length, AudioTrack.WRITE_BLOCKING);
                }
            }

            buf = callback.retrieveAudioBuffer();
        }
    }

    private boolean preparePlayer() {
        int bufferSize = 0;
        if (isTV) {
            // fixed buffer size for TV devices
            bufferSize = 7824;
            AlanLogger.i("Speaker thread - use fixed buffer size for TV - " + bufferSize);
        } else {
            bufferSize = AudioTrack.getMinBufferSize(AudioConfig.SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, AudioConfig.AUDIO_FORMAT);

            // getMinBufferSize reports an unsupported rate or format through these codes; the
            // fallback is twice the sample rate in bytes, e.g. 32000 for a 16000 Hz rate.
            if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                bufferSize = AudioConfig.SAMPLE_RATE * 2;
            }

            AlanLogger.i("Speaker thread - use buffer size - " + bufferSize);
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AudioConfig.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioConfig.AUDIO_FORMAT, bufferSize,
                AudioTrack.MODE_STREAM);

        try {
            sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Always returns true, and readFrames ignores the result.
        return true;
    }

}
