package com.valratro.alansdk.alanbase.speaker;

/**
 * Base interface for Alan TTS manager
 */
public interface AlanSpeaker {

    void stopPlaying();

    void release();

    /**
     * Start and stop pair up; AlanOboeSpeaker maps both directly to native playback.
     */
    void startPlaying();
}
