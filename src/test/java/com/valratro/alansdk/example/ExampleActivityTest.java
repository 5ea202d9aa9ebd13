/*
 * Starts ExampleActivity with a project id and server passed as intent extras, waits for its
 * button to come online, and has the button play a text, which must end up in the activity's text
 * view.
 */
package com.valratro.alansdk.example;

import android.content.Intent;

import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void showsTheTextThatTheProjectPlays() {
        Intent intent = new Intent().putExtra("projectId", "example-project").putExtra("server", "ws://127.0.0.1:1");
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        ExampleActivity activity = controller.get();
        TestSupport.waitFor(() -> activity.alanButton.getState() == AlanState.ONLINE);
        activity.alanButton.playText("Hello from the script");
        TestSupport.waitFor(() -> "Hello from the script".contentEquals(activity.textView.getText()));
        // The SDK is stopped before the activity is torn down, so that its connection does not
        // outlive the test.
        activity.alanButton.getSDK().stop();
        controller.pause().stop().destroy();
    }
}
