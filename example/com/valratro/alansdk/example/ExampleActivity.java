/*
 * Demo screen that stacks a text view under an AlanButton, configures the button from the
 * launching intent's extras, and copies every text event it hears into the text view.
 */
package com.valratro.alansdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.button.AlanButton;
import com.valratro.alansdk.events.EventText;

/**
 * Puts an AlanButton on screen, connects it to the project named in the intent's "projectId" extra
 * (and the "server" extra, when given) and shows the text events that it hears.
 */
public class ExampleActivity extends Activity {
    public TextView textView;
    public AlanButton alanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        textView = new TextView(this);
        // Null attributes, because the button is built in code rather than inflated from a layout.
        alanButton = new AlanButton(this, null);
        root.addView(textView);
        root.addView(alanButton);
        setContentView(root);

        // A missing "server" extra gives null, which AlanConfig.getServer turns into the default
        // endpoint; a missing "projectId" stays null.
        AlanConfig config = AlanConfig.builder()
                .setServer(getIntent().getStringExtra("server"))
                .setProjectId(getIntent().getStringExtra("projectId"))
                .build();
        alanButton.initWithConfig(config);
        alanButton.registerCallback(new AlanCallback() {
            @Override
            public void onTextEvent(EventText eventText) {
                // Callbacks arrive on the main thread, so the view can be changed directly.
                textView.setText(eventText.getText());
            }
        });
    }
}
