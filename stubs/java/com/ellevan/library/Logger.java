/*
 * Stand-in for the story ad library's Logger (in-feed video ad library, not served): writes to
 * the Android log at the given priority; the category is kept in the message.
 */
package com.ellevan.library;

import android.util.Log;

public class Logger {
	public static void log(int priority, int category, String tag, String message) {
		Log.println(priority, tag, "[" + category + "] " + message);
	}
}
