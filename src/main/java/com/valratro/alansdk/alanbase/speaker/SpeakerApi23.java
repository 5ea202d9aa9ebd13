/*
 * Adds nothing to SpeakerThread; the constructor passes listener and TV flag straight through.
 */
package com.valratro.alansdk.alanbase.speaker;

public class SpeakerApi23 extends SpeakerThread {

    public SpeakerApi23(SpeakerDumpListener callback, boolean isTV) {
        super(callback, isTV);
    }
}
