/*
 * Bridges SDK callbacks to the button: each state goes to setState, and recognised speech
 * refreshes the hint text only while the hint panel is already up.
 */
package com.valratro.alansdk.button;

import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.events.EventRecognised;

/**
 * The button's own callback on the sdk: shows each state and puts what was recognised in the
 * hint panel.
 */
public class AlanStateListener extends AlanCallback {
    private final AlanButton button;

    public AlanStateListener(AlanButton button, ColorManager colorManager) {
        this.button = button;
    }

    @Override
    public void onAlanStateChanged(AlanState alanState) {
        button.setState(alanState);
    }

    @Override
    public void onRecognizedEvent(EventRecognised eventRecognised) {
        // Both checks are needed: the panel must be showing and its text view must exist.
        if (button.hintPanelVisible() && button.activeHintText != null) {
            button.activeHintText.setText(eventRecognised.getText());
            button.showHintPanel();
        }
    }
}
