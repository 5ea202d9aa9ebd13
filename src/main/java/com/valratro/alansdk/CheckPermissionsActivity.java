/*
 * Asks the user for microphone access, reports the outcome through the static permissionListener,
 * then closes itself. onCreate runs the check: if RECORD_AUDIO is already granted, or the device
 * is below API 23, true is reported at once. Otherwise the system prompt is shown and its answer
 * arrives in onRequestPermissionsResult. permissionListener must be assigned before the activity
 * starts, because the immediate path calls it without checking for null.
 */
package com.valratro.alansdk;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.valratro.alansdk.button.AlanButton;

public class CheckPermissionsActivity extends AppCompatActivity {
    private String[] permissions;
    /**
     * Matched in onRequestPermissionsResult, so answers to other requests are ignored and do not
     * finish the activity.
     */
    private int permissionRequestCode = AlanButton.REQUEST_CODE_AUDIO_PERMISSIONS;
    /**
     * Static and shared by every instance: whoever starts the activity sets it beforehand, and the
     * latest assignment wins.
     */
    public static PermissionListener permissionListener;
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermissions(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            permissions =  new String[]{Manifest.permission.RECORD_AUDIO};
            boolean requestPermission = false;
            // One missing permission is enough to request the whole array again.
            for (String permission : this.permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    requestPermission = true;
                }
            }
            if (requestPermission)
                requestPermissions(this.permissions, this.permissionRequestCode);
            else {
                permissionListener.permissionResult(true);
                finish();
            }
        }else {
            // Below API 23 the permission is granted at install.
            permissionListener.permissionResult(true);
            finish();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == this.permissionRequestCode){
            // Starts true, so an empty grantResults array is reported as granted; any single
            // denial flips it.
            boolean success = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                for(int r: grantResults){
                    if(r != PackageManager.PERMISSION_GRANTED)
                        success = false;
                }
            }
            if(success){
                if(CheckPermissionsActivity.permissionListener != null){
                    CheckPermissionsActivity.permissionListener.permissionResult(true);
                }
            }else{
                if(CheckPermissionsActivity.permissionListener != null){
                    CheckPermissionsActivity.permissionListener.permissionResult(false);
                }
            }
           finish();
        }
    }
}
