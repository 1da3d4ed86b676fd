/*
 * Stand-in for the AdMarvel SDK's Logging (ad mediation SDK, not served): writes to the Android
 * log under the tag "AdMarvel".
 */
package com.admarvel.android.util;

import android.util.Log;

public class Logging {
	public static void log(String message) {
		Log.d("AdMarvel", message);
	}
}
