/*
 * Speech playback through native code: startPlaying and stopPlaying call native methods, while
 * release does nothing here.
 */
package com.valratro.alansdk.alanbase.speaker;

/**
 * TTS {@link AlanSpeaker} implementation backed by native playback
 */
public class AlanOboeSpeaker implements AlanSpeaker {
    @Override
    public void release() {
    }

    @Override
    public void stopPlaying() {
        stopSpeaking();
    }

    @Override
    public void startPlaying() {
        startSpeaking();
    }

    private native void startSpeaking();

    private native void stopSpeaking();
}
