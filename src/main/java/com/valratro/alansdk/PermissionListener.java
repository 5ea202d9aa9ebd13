/*
 * Callback receiving whether requested permissions were granted; Serializable, so storable in
 * Bundles.
 */
package com.valratro.alansdk;

import java.io.Serializable;

public interface PermissionListener extends Serializable {
    void permissionResult(boolean permissionGranted);
}
