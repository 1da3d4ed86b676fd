/*
 * Stand-in for the story ad library's ViewStyler (in-feed video ad library, not served): sets a
 * view's background drawable.
 */
package com.ellevan.library;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewStyler {
	public static void applyBackground(View view, Drawable background) {
		view.setBackground(background);
	}
}
