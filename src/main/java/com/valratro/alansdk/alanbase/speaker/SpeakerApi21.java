/*
 * Adds nothing to SpeakerThread; the constructor passes listener and TV flag straight through.
 */
package com.valratro.alansdk.alanbase.speaker;

public class SpeakerApi21 extends SpeakerThread {

    public SpeakerApi21(SpeakerDumpListener callback, boolean isTV) {
        super(callback, isTV);
    }
}
