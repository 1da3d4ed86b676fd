/*
 * Returns the app's one private SharedPreferences file, looked up by a fixed name.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.SharedPreferences;

public final class Prefs {
	
	public static SharedPreferences get(Context ctx) {
		return ctx.getSharedPreferences("CRACKED_PREFS", Context.MODE_PRIVATE);
	}
	
}
