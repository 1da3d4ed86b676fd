/*
 * Least-recently-used cache from string keys to JSON objects, holding at most maxSize entries.
 */
package com.ralnozo.android;

import android.support.v4.util.LruCache;

import org.json.JSONObject;

public class HttpResponseCache extends LruCache<String, JSONObject> {
	public HttpResponseCache(int maxSize) {
		super(maxSize);
	}
}
