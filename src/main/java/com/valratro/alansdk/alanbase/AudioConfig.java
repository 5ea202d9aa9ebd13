/*
 * Picks the microphone capture format and sample rate at runtime and keeps them in mutable static
 * fields that all callers share. determineSupportedSampleRate first chooses a format: 16-bit PCM
 * on TV devices, float PCM elsewhere. It then probes rates through validateSampleRate, which
 * builds a mono AudioRecord and releases it at once. Until it runs, readers see the defaults of
 * 44100 Hz and float PCM.
 */
package com.valratro.alansdk.alanbase;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.valratro.alansdk.Utils;
import com.valratro.alansdk.logging.AlanLogger;

public class AudioConfig {

    public static int SAMPLE_RATE = 44100;

    public static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_FLOAT;


    public static void determineSupportedSampleRate(Context context) {
        AlanLogger.i("Determine supported sample rate");

        boolean isTV = Utils.isTV(context);

        AlanLogger.i("Alan is running on TV - " + isTV);

        // The order sets preference: 44100 is tried before 16000 and the first rate that passes
        // wins. AUDIO_FORMAT is assigned before the loop because each probe uses it. If neither
        // rate passes, SAMPLE_RATE keeps its earlier value.
        int[] sampleRates = new int[]{44100, 16000};

        // TVs get 16-bit PCM, other devices float PCM
        AUDIO_FORMAT = isTV ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_FLOAT;

        AlanLogger.i("Determined audio format - " + AUDIO_FORMAT);

        for (int i : sampleRates) {
            AlanLogger.i("Determine supported sample rate - " + i);
            boolean isSupported = validateSampleRate(i, AUDIO_FORMAT);

            if (isSupported) {
                AlanLogger.i("Determined sample rate - " + i);

                SAMPLE_RATE = i;
                break;
            }
        }
    }

    public static final int SKIP_MILLIS_ON_START = 430;

    /**
     * Returns false only when getMinBufferSize or the AudioRecord constructor throws
     * IllegalArgumentException. Any recorder that was built is released in finally, so the probe
     * does not keep the microphone.
     */
    public static boolean validateSampleRate(int sampleRate, int audioFormat) {

        AudioRecord recorder = null;

        try {
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    audioFormat);

            AlanLogger.i("Validate sample rate - bufferSize - " + bufferSize);

            recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, audioFormat, bufferSize);
        } catch (IllegalArgumentException e) {
            AlanLogger.e(e);
            return false;
        } finally {
            if (recorder != null)
                recorder.release();
        }

        return true;
    }

}
