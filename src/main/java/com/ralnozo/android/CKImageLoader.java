package com.ralnozo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

/**
 * Loads an image URL into an ImageView: the loading drawable shows first, then the bitmap from
 * CKImageCache or, when it is not cached yet, from the network (through CKVolley's queue, then
 * stored in the cache); a failed or empty URL shows the error drawable. A recycled view that has
 * meanwhile been given another URL keeps that one.
 */
public class CKImageLoader {

	private static Context context;
	private static CKImageCache imageCache;

	private CKImageLoader() {}

	public static synchronized void initialize(Context ctx) {
		if (context == null) {
			context = ctx.getApplicationContext();
		}
		if (imageCache == null) {
			imageCache = new CKImageCache(context, "images", 10 * 1024 * 1024, Bitmap.CompressFormat.PNG, 80);
		}
	}

	public static CKImageCache getImageCache() {
		return imageCache;
	}

	public static void clearCache() {
		if (imageCache != null) {
			imageCache.clear();
		}
	}

	public static void start(final String url, final ImageView imageView, final Drawable loading, final Drawable error) {
		if (imageView == null) return;
		imageView.setTag(url);
		if (url == null || url.length() == 0 || context == null) {
			imageView.setImageDrawable(error);
			return;
		}
		final String key = cacheKey(url);
		Bitmap cached = imageCache != null ? imageCache.getBitmap(key) : null;
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageDrawable(loading);
		ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap bitmap) {
				if (imageCache != null) imageCache.put(key, bitmap);
				if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
			}
		}, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError e) {
				if (url.equals(imageView.getTag())) imageView.setImageDrawable(error);
			}
		});
		CKVolley.getInstance(context).addToRequestQueue(request);
	}

	/** DiskLruCache keys are [a-z0-9_-]{1,120}: the URL's hash in hex. */
	private static String cacheKey(String url) {
		return Integer.toHexString(url.hashCode()) + "_" + Integer.toHexString(url.length());
	}
}
