package com.belvotec;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * Display and decoding helpers; the density comes from the display metrics.
 */
class ImageUtils {

	/**
	 * Displays of 1.5 or more pixels per dp (hdpi and above) get the 100px icons.
	 */
	static boolean isHiResDisplay() {
		return Resources.getSystem().getDisplayMetrics().density >= 1.5f;
	}

	/**
	 * Follows the same density rule as isHiResDisplay.
	 */
	static boolean useLargeIcons() {
		return isHiResDisplay();
	}

	/**
	 * Decodes bitmaps at their stored pixel size, without density scaling.
	 */
	static BitmapFactory.Options getDecodeOptions() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Without scaling, a 120x120 file decodes to 120x120 at any density; ARGB_8888 keeps 8
		// bits for each channel, alpha included.
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return options;
	}

	/**
	 * Icons use the same options, so they also keep their stored pixel size.
	 */
	static BitmapFactory.Options getIconDecodeOptions() {
		return getDecodeOptions();
	}

	/**
	 * Displays shorter than 240 pixels have no room for the bar of layer buttons.
	 */
	static boolean isLayerBarHidden() {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Only the shorter side counts, so a 320x240 display in either orientation still has the
		// bar.
		return Math.min(metrics.widthPixels, metrics.heightPixels) < 240;
	}
}
