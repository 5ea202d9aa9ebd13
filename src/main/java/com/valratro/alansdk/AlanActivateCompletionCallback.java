package com.valratro.alansdk;

/**
 * An interface for a callback to get result of {@link AlanSDK#activate(AlanActivateCompletionCallback...)}.
 * Use it to listen for activation complete
 * */

public interface AlanActivateCompletionCallback {
    /**
     * @param alanActive - Alan SDK activation status (true - activation complete, false - not activated)
     * */
    void activateResult(boolean alanActive);
}
