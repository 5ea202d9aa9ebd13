package com.valratro.alansdk.alanbase.speaker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

/**
 * Use {@link android.media.AudioTrack} to handle audio playing
 * */
public class SpeakerThread extends Thread {
    private AudioTrack audioTrack;
    private boolean shouldSpeak = false;
    private boolean shouldStop = false;
    private final SpeakerDumpListener callback;
    public boolean isTV;

    public SpeakerThread(SpeakerDumpListener callback, boolean isTV) {
        this.callback = callback;
        this.isTV = isTV;

        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
    }

    public void cancel() {
        shouldStop = true;
    }

    @Override
    public void run() {
        super.run();

        // Polls every 200 ms until cancel or release sets shouldStop; playback only runs from the
        // interrupt handler.
        while (!shouldStop) {
            try {
                sleep(200);
            } catch (InterruptedException e) {
                // an interrupt starts playback on this thread
                readFrames();
            }
        }
    }

    public void release() {
        shouldSpeak = false;
        shouldStop = true;

        if (audioTrack != null) {
            // Queued samples are dropped before the track is released, and the field is nulled so
            // the next readFrames builds a new track.
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }
    }

    public void stopPlaying() {
        shouldSpeak = false;
    }

    public void readFrames() {
        shouldSpeak = true;

        // The first call after start only builds the AudioTrack and returns, so playback needs a
        // further interrupt.
        if (audioTrack == null || audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            AlanLogger.w("Reading frames from null or not initialized audiotrack");
            if (audioTrack != null) audioTrack.release();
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

        float[] buffer = callback.retrieveAudioBuffer();
        // Runs until stopPlaying or release clears shouldSpeak; a null buffer from the callback is
        // skipped, not written.
        while (shouldSpeak) {
            if (buffer != null) {
                audioTrack.write(buffer, 0, buffer.length, AudioTrack.WRITE_BLOCKING);
            }
            buffer = callback.retrieveAudioBuffer();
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
                    AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
            if (bufferSize == AudioTrack.ERROR || bufferSize == AudioTrack.ERROR_BAD_VALUE) {
                // The fallback is SAMPLE_RATE * 2 bytes. At four bytes per float sample that holds
                // SAMPLE_RATE / 2 mono samples, which is half a second of audio.
                bufferSize = AudioConfig.SAMPLE_RATE * 2;
            }
            AlanLogger.i("Speaker thread - use buffer size - " + bufferSize);
        }

        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                AudioConfig.SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                bufferSize, // int bufferSizeInBytes
                AudioTrack.MODE_STREAM);

        try {
            sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Always reports success; readFrames ignores the result.
        return true;
    }
}
