/*
 * Stand-in for the Rhythm SDK's Util (video/display ad SDK, not served): the device id that
 * AdParameters.getUdid reads, here the platform's ANDROID_ID.
 */
package com.qualara.sdk.util;

import android.content.Context;
import android.provider.Settings;

public class Util {
	public static String getUdid(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
