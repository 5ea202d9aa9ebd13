/*
 * The scanner asks for the camera permission if it is missing, opens the default camera once
 * permitted, and decodes preview frames with ZXing until one yields a code. Both onResume and the
 * permission result lead to openCamera, while onPause always releases the camera, so it is held
 * only while the screen is in front. The surface and the camera may appear in either order, and
 * whichever comes second attaches the display.
 */
package com.valratro.alansdk.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.valratro.alansdk.Alan;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;

/**
 * Shows the back camera and scans its preview for a QR code. The text comes back as the "BARCODE"
 * extra with RESULT_OK (and as a BarcodeEvent when Alan.QR_EVENT_BUS_ENABLED); no camera or no
 * permission gives RESULT_CANCELED.
 */
@SuppressWarnings("deprecation")
public class QRScanActivity extends AppCompatActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Matched in onRequestPermissionsResult to recognise this screen's own request.
     */
    private int permissionRequestCode = 9010;
    private Camera camera;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
        // Until the permission result arrives, onResume skips opening the camera.
        if (!hasPermission())
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasPermission())
            openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.stopPreview();
            // The callback is cleared before release so no frame reaches a released camera.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            // An empty result array, given when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    private void openCamera() {
        // Both onResume and the permission result may call this, and this check stops a second
        // open.
        if (camera != null)
            return;
        try {
            // Opens the first back-facing camera; returns null when there is none and throws when
            // the camera is in use or unavailable.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Frames are decoded through the callback whether or not the surface exists yet.
        camera.setPreviewCallback(this);
        if (holder != null)
            setDisplay();
        camera.startPreview();
    }

    private void setDisplay() {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            // No preview on screen; scanning goes on.
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames may still come between finish() and onPause.
        if (isFinishing())
            return;
        // Preview frames default to NV21, whose first width*height bytes are the luminance plane
        // this source reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame; a 640x480 preview passes 0, 0, 640, 480.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException | ChecksumException | FormatException e) {
            // No code in this frame: keep scanning.
            return;
        }
        String text = result.getText();
        // Only the first decoded text is returned; the isFinishing check then ignores later
        // frames.
        setResult(RESULT_OK, new Intent().putExtra("BARCODE", text));
        if (Alan.QR_EVENT_BUS_ENABLED)
            EventBus.getDefault().post(new BarcodeEvent(text));
        finish();
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Attaches the display now if the camera opened before the surface existed.
        this.holder = holder;
        if (camera != null)
            setDisplay();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared so a later openCamera does not attach a destroyed surface.
        this.holder = null;
    }
}
