/*
 * startRecording opens an AudioRecord and starts a reader thread. That thread converts each buffer
 * to floats, drops any samples still due to be skipped, and passes the rest to the native
 * sendFrames. stopRecording clears the flag and waits for the thread, and only then stops and
 * releases the record. Start and stop are synchronized and keyed on thread, so repeated calls do
 * nothing. skipMillis may run on any thread because the counter is atomic.
 */
package com.valratro.alansdk.alanbase.recorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valratro.alansdk.alanbase.AudioConfig;
import com.valratro.alansdk.logging.AlanLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Captures the microphone on a thread of its own and hands the samples to the native core.
 */
public class AlanRecorder {

    private AudioRecord audioRecord;

    private Thread thread;

    /**
     * Volatile so the reader thread sees stopRecording's false and leaves its loop after its
     * current read.
     */
    private volatile boolean isRecording = false;

    /**
     * Samples still to drop before frames reach the core: start sets it, skipMillis adds to it,
     * and the reader subtracts from it.
     */
    private final AtomicInteger samplesToSkip = new AtomicInteger();

    public synchronized void startRecording() {
        if (thread != null) {
            return;
        }

        int bufferSize = AudioRecord.getMinBufferSize(AudioConfig.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioConfig.AUDIO_FORMAT);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioConfig.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioConfig.AUDIO_FORMAT, bufferSize);
        // Without the microphone (no permission, busy) the record is not initialized.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            AlanLogger.e("Cannot start recording: microphone is not available");
            record.release();
            return;
        }

        // For instance, 100 ms at 16000 Hz gives 100*16000/1000 = 1600 samples; multiplying before
        // dividing keeps the fraction.
        samplesToSkip.set(AudioConfig.SKIP_MILLIS_ON_START * AudioConfig.SAMPLE_RATE / 1000);
        record.startRecording();
        audioRecord = record;
        isRecording = true;

        final boolean isFloat = AudioConfig.AUDIO_FORMAT == AudioFormat.ENCODING_PCM_FLOAT;
        // The buffer size is in bytes, with 4 per float sample and 2 per 16-bit sample, so 3200
        // bytes hold 800 or 1600 samples.
        final int samples = bufferSize / (isFloat ? 4 : 2);
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readSamples(record, isFloat, samples);
            }
        }, "AlanRecorder");
        thread.start();
        AlanLogger.d("Recording started");
    }

    public synchronized void stopRecording() {
        if (thread == null) {
            return;
        }

        isRecording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt status instead of swallowing it.
            Thread.currentThread().interrupt();
        }
        thread = null;

        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        AlanLogger.d("Recording stopped");
    }

    /**
     * @param millis - number of millis to skip from current position
     */
    public void skipMillis(int millis) {
        // Adds to any skip already pending; for instance, 250 ms at 16000 Hz adds 4000 samples.
        samplesToSkip.addAndGet(millis * AudioConfig.SAMPLE_RATE / 1000);
    }

    @SuppressLint("NewApi")
    private void readSamples(AudioRecord record, boolean isFloat, int samples) {
        float[] floats = new float[samples];
        short[] shorts = isFloat ? null : new short[samples];

        while (isRecording) {
            // The float overload needs the explicit blocking mode, while the short overload blocks
            // by default.
            int read = isFloat
                    ? record.read(floats, 0, samples, AudioRecord.READ_BLOCKING)
                    : record.read(shorts, 0, samples);
            // Negative values are AudioRecord error codes; the loop ends, but the record stays
            // open until stopRecording.
            if (read < 0) {
                AlanLogger.e("Recording failed: " + read);
                break;
            }

            // The skipped samples are those at the start of this read.
            int skip = Math.min(read, samplesToSkip.get());
            samplesToSkip.addAndGet(-skip);
            int count = read - skip;
            // The whole read was skipped, so nothing is sent.
            if (count == 0) {
                continue;
            }

            if (isFloat) {
                // Shifts the kept samples to the front so sendFrames reads from index 0.
                System.arraycopy(floats, skip, floats, 0, count);
            } else {
                for (int i = 0; i < count; i++) {
                    // 16-bit to float: 16384 becomes 0.5 and -32768 becomes -1.
                    floats[i] = shorts[skip + i] / 32768f;
                }
            }
            sendFrames(floats, count);
        }
    }

    /**
     * Only the first count entries are meaningful; the array is reused for the next read.
     */
    private native void sendFrames(float[] frames, int count);
}
