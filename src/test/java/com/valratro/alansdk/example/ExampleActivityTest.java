package com.valratro.alansdk.example;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
    @Test
    public void showsTheTextThatTheProjectPlays() throws Exception {
        Intent intent = new Intent().putExtra("projectId", "example-project").putExtra("server", "ws://127.0.0.1:1");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        activity.alanButton.playText("Hello from the script");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("Hello from the script", activity.textView.getText().toString());
    }
}
