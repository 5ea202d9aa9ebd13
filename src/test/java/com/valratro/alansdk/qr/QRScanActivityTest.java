/*
 * Tests QRScanActivity end to end: a host opens it through Alan.openQRScanner, the scanner's
 * camera is fed a synthetic NV21 frame holding a QR code, and the code comes back as a result.
 * Alan.handleActivityResult turns that result into SdkParams. With QR_EVENT_BUS_ENABLED, the scan
 * instead reconnects a button's SDK to the scanned project. The camera permission paths are
 * covered too: asking, opening once granted, and cancelling on refusal. The camera is read from
 * the activity's private field, and the frames are built with zxing's QRCodeWriter.
 */
package com.valratro.alansdk.qr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valratro.alansdk.Alan;
import com.valratro.alansdk.TestSupport;
import com.valratro.alansdk.alanbase.ConnectionState;
import com.valratro.alansdk.alanbase.SdkParams;
import com.valratro.alansdk.button.AlanButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QRScanActivityTest {
    private Alan alan;
    private ActivityController<Activity> host;

    @After
    public void tearDown() {
        // QR_EVENT_BUS_ENABLED and logging are static, so both are reset after every test to keep
        // them from leaking into the next one.
        Alan.QR_EVENT_BUS_ENABLED = false;
        Alan.enableLogging(false);
        if (host != null) {
            // Detaches the button, which leaves the EventBus.
            host.pause().stop().destroy();
        }
        // alan is stopped only after the host has been destroyed, so that the button is already
        // detached from it.
        if (alan != null) {
            alan.stop();
        }
    }

    @Test
    public void scannedCodeComesBackAsTheProjectItNames() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup();
        // The returned request carries the request code that handleActivityResult must later be
        // given.
        ShadowActivity.IntentForResult request = openScanner();
        QRScanActivity scanner = scan(request, "https://studio.alan.app/my-project");

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("https://studio.alan.app/my-project", result.getStringExtra("BARCODE"));
        // The scanned code's host becomes a wss server and its path becomes the project id.
        SdkParams params = Alan.handleActivityResult(request.requestCode, Activity.RESULT_OK, result);
        assertEquals("wss://studio.alan.app", params.server);
        assertEquals("my-project", params.projectId);
        // Other requests and a cancelled scan are not the scanner's answer.
        assertNull(Alan.handleActivityResult(request.requestCode + 1, Activity.RESULT_OK, result));
        // A cancelled result carries no intent, and null is what is passed here.
        assertNull(Alan.handleActivityResult(request.requestCode, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void withEventBusTheButtonReconnectsToTheScannedProject() throws Exception {
        alan = TestSupport.connect("ws://127.0.0.1:1", "first");
        host = Robolectric.buildActivity(Activity.class).setup();
        // With null attributes the button runs on its defaults. initWithSDK attaches the already
        // connected alan instance instead of creating another.
        AlanButton button = new AlanButton(host.get(), null);
        host.get().setContentView(button);
        button.initWithSDK(alan);
        // The bus is enabled after init, so the scanner's result travels over the EventBus to the
        // button rather than through handleActivityResult.
        Alan.QR_EVENT_BUS_ENABLED = true;
        Alan.enableLogging(true);

        // This code is JSON naming the server and the project directly, rather than a URL.
        scan(openScanner(), "{\"server\":\"ws://127.0.0.1:1\",\"projectId\":\"scanned\"}");

        // The line is logged after stop(), so CONNECTED below is the new connection's.
        TestSupport.waitFor(() -> TestSupport.loggedConnecting("ws://127.0.0.1:1", "scanned"));
        // alan is stopped before reconnecting, so CONNECTED here belongs to the new project.
        TestSupport.waitFor(() -> alan.getConnectionState() == ConnectionState.CONNECTED);
    }

    @Test
    public void withoutCameraOrCodeTheScannerAsksCancelsOrKeepsScanning() throws Exception {
        // No permission yet: it asks for the camera and opens it once granted.
        ActivityController<QRScanActivity> asking = Robolectric.buildActivity(QRScanActivity.class).setup();
        QRScanActivity activity = asking.get();
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(ask.requestedPermissions));
        // Until the camera is granted, the activity leaves its camera field null.
        assertNull(camera(activity));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Camera camera = camera(activity);
        // A frame without a code leaves it scanning.
        shadowOf(camera).invokePreviewCallback(frame(camera, null));
        assertFalse(activity.isFinishing());
        // The first scanner is torn down before a second one is built, so only one holds the
        // camera.
        asking.pause().stop().destroy();

        // A refusal cancels.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        // The refusal is set up before setup, so the new scanner asks again. It reuses the first
        // request's code and permissions, which assumes the code does not change between
        // instances.
        QRScanActivity refused = Robolectric.buildActivity(QRScanActivity.class).setup().get();
        refused.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }

    private ShadowActivity.IntentForResult openScanner() {
        // The host starts the scanner for a result, and the recorded request is taken back from
        // the host's shadow.
        Alan.openQRScanner(host.get());
        return shadowOf(host.get()).getNextStartedActivityForResult();
    }

    /** Starts the scanner from the host's request and shows its camera a frame with the text. */
    private QRScanActivity scan(ShadowActivity.IntentForResult request, String text) throws Exception {
        assertEquals(QRScanActivity.class.getName(), request.intent.getComponent().getClassName());
        // The camera is granted before setup, so the scanner opens it straight away without
        // asking.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        QRScanActivity scanner = Robolectric.buildActivity(QRScanActivity.class, request.intent).setup().get();
        Camera camera = camera(scanner);
        // One frame is enough: a readable code makes the scanner finish with its result.
        shadowOf(camera).invokePreviewCallback(frame(camera, text));
        return scanner;
    }

    /** An NV21 frame at the preview size: the code's modules in the Y plane (or none), then grey UV. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The frame must match the preview size the scanner expects, or the bytes would be read at
        // the wrong stride.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width;
        int h = size.height;
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter resolution per
        // channel. A 4x2 preview, for example, gives 8 Y bytes plus 4 UV bytes, 12 in all.
        byte[] data = new byte[w * h * 3 / 2];
        // A chroma of 128 is neutral, so the frame is pure grey-scale and only the Y plane matters
        // to the decoder.
        Arrays.fill(data, w * h, data.length, (byte) 128);
        // The code is scaled to fill the whole preview. With no text there is no matrix, and the Y
        // plane is left all white.
        BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // A set module is written as black (0) and everything else as white (255).
                data[y * w + x] = (byte) (code != null && code.get(x, y) ? 0 : 255);
            }
        }
        return data;
    }

    private static Camera camera(QRScanActivity activity) {
        // The field is read by reflection because the activity exposes no accessor for it; it is
        // null until the camera opens.
        return ReflectionHelpers.getField(activity, "camera");
    }

    private static Application app() {
        return (Application) TestSupport.context();
    }
}
