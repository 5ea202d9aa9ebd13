/*
 * Lets a component supply an extra Bitmap for a screenshot, or null when it has none.
 */
package com.valratro.alansdk.screenshot;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface ScreenshotAddon {
	@Nullable
	Bitmap getAdditionalBitmap();
}
