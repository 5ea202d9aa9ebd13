/*
 * Pull-style audio source that the playback thread polls for its next float buffer.
 */
package com.valratro.alansdk.alanbase.speaker;

/**
 * Source of the audio a SpeakerThread plays; null when nothing is ready.
 */
public interface SpeakerDumpListener {

    float[] retrieveAudioBuffer();
}
