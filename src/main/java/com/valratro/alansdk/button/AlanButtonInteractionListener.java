/*
 * Hook called when a button press is held long enough for QR scanning.
 */
package com.valratro.alansdk.button;

public interface AlanButtonInteractionListener {
    void onQRTime();
}
