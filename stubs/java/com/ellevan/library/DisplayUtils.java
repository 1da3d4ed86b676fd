/*
 * Stand-in for the story ad library's DisplayUtils (in-feed video ad library, not served): dp to
 * pixels at the device's density.
 */
package com.ellevan.library;

import android.content.res.Resources;

public class DisplayUtils {
	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}
}
