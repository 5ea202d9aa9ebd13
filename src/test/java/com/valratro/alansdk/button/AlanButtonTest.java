/*
 * Exercises AlanButton inside a Robolectric activity against the shared Alan instance: connecting,
 * tapping to start and stop a dialog, asking for the microphone through CheckPermissionsActivity,
 * a long press that opens QRScanActivity, dragging with snap to an edge, hiding and showing, a
 * later init, and a project API call. setUp rebuilds the SDK state, then attaches and draws the
 * button before each test. tearDown stops the SDK and clears the static permission listener. Tests
 * reach online state through connect(). They drive the inner button view with raw MotionEvents
 * built by touch(), so gestures never pass through the activity's own input dispatch.
 */
package com.valratro.alansdk.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valratro.alansdk.Alan;
import com.valratro.alansdk.AlanCallback;
import com.valratro.alansdk.AlanConfig;
import com.valratro.alansdk.AlanState;
import com.valratro.alansdk.CheckPermissionsActivity;
import com.valratro.alansdk.R;
import com.valratro.alansdk.TestSupport;
import com.valratro.alansdk.prefs.AlanPrefs;
import com.valratro.alansdk.qr.QRScanActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlanButtonTest {
    /**
     * The one permission that the microphone tests grant, and pass back through
     * onRequestPermissionsResult.
     */
    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    private ActivityController<Activity> host;
    private AlanButton button;

    @Before
    public void setUp() {
        // The Alan instance is shared across tests, so it is rebuilt and its callbacks cleared
        // before each test; otherwise listeners from an earlier test would still hear this test's
        // state changes.
        Alan.reCreate(TestSupport.context());
        Alan.getInstance(TestSupport.context()).clearCallbacks();
        host = Robolectric.buildActivity(Activity.class).create();
        Activity activity = host.get();
        FrameLayout root = new FrameLayout(activity);
        // Built with an empty attribute set, so the button runs on whatever defaults it has when
        // no XML attributes are given.
        button = new AlanButton(activity, Robolectric.buildAttributeSet().build());
        root.addView(button);
        activity.setContentView(root);
        // The host must be started, resumed and made visible before the draw below, so that the
        // window has been laid out and has a real size.
        host.start().resume().visible();
        TestSupport.idle();
        // Robolectric lays the window out but never draws it; the button places itself in onDraw.
        View window = activity.getWindow().getDecorView();
        // The bitmap only serves as a target for draw; its pixels are never read.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        TestSupport.idle();
    }

    @After
    public void tearDown() {
        // The SDK is stopped before the host is destroyed so that its connection does not run into
        // the next test.
        button.getSDK().stop();
        host.pause().stop().destroy();
        // permissionListener is static, so a listener left from one test would otherwise receive
        // another test's permission result.
        CheckPermissionsActivity.permissionListener = null;
    }

    private void connect() {
        // initWithConfig must accept the config. The wait then returns only once the button
        // reports ONLINE, so every test that calls connect starts from a live connection.
        assertTrue(button.initWithConfig(AlanConfig.builder().setProjectId("button-project").build()));
        TestSupport.waitFor(() -> button.getState() == AlanState.ONLINE);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same instant and the meta state is 0. Each call
        // is a separate gesture step and carries no history.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        button.button.dispatchTouchEvent(event);
        // Events from obtain come from a pool, so each one is handed back once dispatched.
        event.recycle();
    }

    private void tap() {
        // The button moves horizontally through its own x and vertically through its container's y
        // (see the drag test). A point 10 px inside both lands on the button wherever it currently
        // sits.
        float x = button.button.getX() + 10;
        float y = button.buttonContainer.getY() + 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    private int visibility(int id) {
        return button.findViewById(id).getVisibility();
    }

    /**
     * Before any init the button already reports CONNECTING with its loader shown. Once it is
     * online, the loader gives way to the logo.
     */
    @Test
    public void connectsAndATapTogglesTheDialogShowingWhatWasRecognized() {
        assertEquals(AlanState.CONNECTING, button.getState());
        assertEquals(View.VISIBLE, visibility(R.id.button_loader));
        connect();
        assertEquals(View.GONE, visibility(R.id.button_loader));
        assertEquals(View.VISIBLE, visibility(R.id.logo_container));

        // With the microphone granted, a tap goes straight to listening instead of starting
        // CheckPermissionsActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        tap();
        TestSupport.waitFor(() -> button.getState() == AlanState.LISTEN);
        assertTrue(button.isActive());

        // The button sits at the right edge, so the hint panel on its left shows the text.
        button.sendText("turn on the lights");
        // The text arrives asynchronously, so the test waits for the hint instead of reading it at
        // once.
        TextView hint = button.findViewById(R.id.hint_text);
        TestSupport.waitFor(() -> "turn on the lights".contentEquals(hint.getText()));
        assertEquals(View.VISIBLE, visibility(R.id.hint_panel_left));

        // A second tap while listening ends the dialog: the state drops to ONLINE and the hint
        // panel hides again.
        tap();
        TestSupport.waitFor(() -> button.getState() == AlanState.ONLINE);
        assertFalse(button.isActive());
        assertEquals(View.GONE, visibility(R.id.hint_panel_left));
    }

    /**
     * No microphone grant is made here, so the tap starts CheckPermissionsActivity instead of
     * listening.
     */
    @Test
    public void aTapWithoutTheMicrophoneAsksForItAndADenialShowsNoPermission() {
        connect();
        tap();
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(CheckPermissionsActivity.class.getName(), intent.getComponent().getClassName());
        // The manifest declares the activity, so the intent resolves.
        assertNotNull(TestSupport.context().getPackageManager().resolveActivity(intent, 0));

        // setup runs the asker through create, start and resume, and it requests RECORD_AUDIO
        // during that.
        CheckPermissionsActivity asker = Robolectric.buildActivity(CheckPermissionsActivity.class, intent).setup().get();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(asker).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is reported under the button's own request code. The asker then finishes, and
        // the button moves to NO_PERMISSION without becoming active.
        asker.onRequestPermissionsResult(AlanButton.REQUEST_CODE_AUDIO_PERMISSIONS, MIC,
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle();
        assertTrue(asker.isFinishing());
        assertEquals(AlanState.NO_PERMISSION, button.getState());
        assertEquals(View.VISIBLE, visibility(R.id.inner_bg_triangle));
        assertFalse(button.isActive());
    }

    /**
     * Checks that the listener passed to activate fires once, even when the permission result
     * arrives twice.
     */
    @Test
    public void activateWithoutTheMicrophoneHearsTheGrantOnce() {
        connect();
        List<Boolean> results = new ArrayList<>();
        button.activate(results::add);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        CheckPermissionsActivity asker = Robolectric.buildActivity(CheckPermissionsActivity.class, intent).setup().get();
        // The listener stays silent while the request is still pending.
        assertTrue(results.isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        asker.onRequestPermissionsResult(AlanButton.REQUEST_CODE_AUDIO_PERMISSIONS, MIC, granted);
        TestSupport.waitFor(() -> button.getState() == AlanState.LISTEN);
        // A duplicate grant under the same code after listening has begun adds nothing: results
        // still holds a single true.
        asker.onRequestPermissionsResult(AlanButton.REQUEST_CODE_AUDIO_PERMISSIONS, MIC, granted);
        TestSupport.idle();
        assertEquals(List.of(true), results);
        assertTrue(button.isActive());
    }

    /**
     * Forces SDK_INT to 22 so that the asker relies on the grant already given instead of
     * requesting at runtime.
     */
    @Test
    public void belowApi23TheAskerReportsTheGrantGivenAtInstall() {
        connect();
        List<Boolean> results = new ArrayList<>();
        button.activate(results::add);
        Intent intent = shadowOf(host.get()).getNextStartedActivity();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            // At this level the asker finishes during setup without any onRequestPermissionsResult
            // call and reports true to the activate listener.
            assertTrue(Robolectric.buildActivity(CheckPermissionsActivity.class, intent).setup().get().isFinishing());
        } finally {
            // SDK_INT is a static field, so it is restored in finally even if the assertion fails,
            // and the rest of the run sees the real level.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(List.of(true), results);
        TestSupport.waitFor(() -> button.getState() == AlanState.LISTEN);
    }

    /**
     * A cancelled press must leave the button at scale 1 and start nothing, while a press held
     * past five seconds must open the scanner once.
     */
    @Test
    public void aFiveSecondPressOpensTheScannerAndACancelledPressDoesNot() throws Exception {
        connect();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        float x = button.button.getX() + 10;
        float y = button.buttonContainer.getY() + 10;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_CANCEL, x, y);
        assertEquals(1f, button.button.getScaleX(), 0f);

        touch(MotionEvent.ACTION_DOWN, x, y);
        // This sleeps in real time: 5.5 s gives half a second of margin past the five-second
        // threshold.
        Thread.sleep(5500);
        touch(MotionEvent.ACTION_UP, x, y);
        ShadowActivity shadow = shadowOf(host.get());
        assertEquals(QRScanActivity.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Only one scanner request is started for the long press.
        assertNull(shadow.getNextStartedActivityForResult());
        // The release that ends the long press is not a tap.
        TestSupport.idle();
        // The test idles first so that any queued tap handling would have run before activity is
        // checked.
        assertFalse(button.isActive());
    }

    /**
     * The button follows the finger by the drag's delta, then snaps to whichever edge its centre
     * is nearer on release.
     */
    @Test
    public void aDragMovesTheButtonAndReleaseSnapsItToTheNearerEdge() {
        connect();
        // right is the x at which the button touches the container's right edge, which is where it
        // sits after setUp.
        int right = button.getWidth() - button.button.getWidth();
        assertEquals(right, button.button.getX(), 0.5f);
        float y = button.buttonContainer.getY() + 10;

        touch(MotionEvent.ACTION_DOWN, right + 10, y);
        touch(MotionEvent.ACTION_MOVE, 100, y - 60);
        // Traced: the down is at right+10 and the move at 100, so x moves by 100-(right+10) and
        // lands at 100-10=90. y likewise moves by -60 from the container's original y, which is
        // y-10, giving y-70.
        assertEquals(90, button.button.getX(), 0.5f);
        assertEquals(y - 70, button.buttonContainer.getY(), 0.5f);
        touch(MotionEvent.ACTION_UP, 100, y - 60);
        TestSupport.idle();
        // At x 90 the centre is left of the middle, so the release snaps the button to x 0.
        assertEquals(0, button.button.getX(), 0.5f);
        // A drag is not a tap.
        assertFalse(button.isActive());

        // Dropped with its centre just right of the middle, it goes back to the right edge.
        y -= 60;
        // x is the left position that would centre the button, plus 10. The down at 10 is 10 px
        // inside the button, which sits at 0, so moving to x+10 puts the button at x, with its
        // centre 10 px right of the middle.
        float x = button.getWidth() / 2f - button.button.getWidth() / 2f + 10;
        touch(MotionEvent.ACTION_DOWN, 10, y);
        touch(MotionEvent.ACTION_MOVE, x + 10, y);
        touch(MotionEvent.ACTION_UP, x + 10, y);
        TestSupport.idle();
        assertEquals(right, button.button.getX(), 0.5f);
    }

    /**
     * Checks that showButton is held back until the SDK is inited, and that a host-hidden button
     * stays hidden across a dialog.
     */
    @Test
    public void hideAndShowButton() {
        // The hide and show before connect must not make the button visible.
        button.hideButton();
        button.showButton();
        // Not shown before the sdk is inited.
        assertEquals(View.GONE, button.getVisibility());
        connect();
        button.hideButton();
        // The dialog going back ONLINE leaves a button that the host hid hidden.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MIC);
        // An activate followed at once by a deactivate; the wait for ONLINE lets the dialog settle
        // before visibility is checked.
        button.activate();
        button.deactivate();
        TestSupport.waitFor(() -> button.getState() == AlanState.ONLINE);
        assertEquals(View.GONE, button.getVisibility());
        button.showButton();
        assertEquals(View.VISIBLE, button.getVisibility());

        // Hidden by the settings, it shows again once they no longer hide it.
        AlanPrefs prefs = new AlanPrefs(TestSupport.context());
        // The settings flag takes effect only when updateButtonVisibility rereads it; it is
        // applied both ways.
        prefs.setButtonHidden(true);
        button.updateButtonVisibility();
        assertEquals(View.GONE, button.getVisibility());
        prefs.setButtonHidden(false);
        button.updateButtonVisibility();
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    /**
     * Checks that a second init on an already connected button reconnects to its given server and
     * keeps the callbacks already registered.
     */
    @Test
    public void aLaterInitUsesItsServerAndKeepsTheCallbacksGivenToTheButton() {
        connect();
        List<AlanState> states = new ArrayList<>();
        // Registered after the first connection, so the ONLINE it waits for can only come from the
        // reinit below.
        button.registerCallback(new AlanCallback() {
            @Override
            public void onAlanStateChanged(AlanState alanState) {
                states.add(alanState);
            }
        });
        // Logging is on only around the call, so that TestSupport.loggedConnecting can find the
        // connect line for the new server and project.
        Alan.enableLogging(true);
        assertTrue(button.initSDK("ws://127.0.0.1:1", "button-project", null));
        Alan.enableLogging(false);
        assertTrue(TestSupport.loggedConnecting("ws://127.0.0.1:1", "button-project"));
        TestSupport.waitFor(() -> states.contains(AlanState.ONLINE));
    }

    /**
     * Checks that a project API call made through the button reaches its callback with no error.
     */
    @Test
    public void aScriptCallOnTheButtonIsAnswered() {
        connect();
        String[] answer = new String[3];
        // The callback fills the array from another thread. answer[0] being set is the signal that
        // all three values have been written.
        button.callProjectApi("greet", "{\"name\":\"Ann\"}", (method, response, error) -> {
            answer[0] = method;
            answer[1] = response;
            answer[2] = error;
        });
        TestSupport.waitFor(() -> answer[0] != null);
        // The test expects the method back with a script:: prefix, the params echoed as the
        // response, and a null error.
        assertEquals("script::greet", answer[0]);
        assertEquals("{\"name\":\"Ann\"}", answer[1]);
        assertNull(answer[2]);
    }
}
