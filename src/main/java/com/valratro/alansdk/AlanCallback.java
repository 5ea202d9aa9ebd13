/*
 * Base listener with one empty hook for each kind of SDK notification: state changes, typed event
 * objects, a raw event name with its payload, and error text.
 */
package com.valratro.alansdk;

import com.valratro.alansdk.events.EventCommand;
import com.valratro.alansdk.events.EventOptions;
import com.valratro.alansdk.events.EventParsed;
import com.valratro.alansdk.events.EventRecognised;
import com.valratro.alansdk.events.EventText;

/**
 * Receives the SDK's states and events on the main thread. Every method is empty, so a host
 * overrides only what it needs.
 */
public abstract class AlanCallback {
    public void onAlanStateChanged(AlanState alanState) {
    }

    public void onRecognizedEvent(EventRecognised eventRecognised) {
    }

    public void onTextEvent(EventText eventText) {
    }

    public void onOptionsReceived(EventOptions eventOptions) {
    }

    public void onCommandReceived(EventCommand eventCommand) {
    }

    public void onParsedEvent(EventParsed eventParsed) {
    }

    /**
     * Carries an event as its name plus an unparsed payload string.
     */
    public void onEvent(String event, String payload) {
    }

    public void onError(String error) {
    }
}
