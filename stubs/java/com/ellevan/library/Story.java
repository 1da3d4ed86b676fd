/*
 * Stand-in for the story ad library's Story (in-feed video ad library, not served): the library
 * singleton. Its current ad is a plain test ad (a stand-in clip of CLIP_MILLIS with a
 * click-through URL to example.com); tracked events are only logged.
 */
package com.ellevan.library;

import android.util.Log;

public class Story {
	/** Length of the stand-in clip that VideoPlayerView plays. */
	static final long CLIP_MILLIS = 3000;

	private static Story impl;

	private final Ad currentAd = new Ad("http://www.example.com/");
	private final MediaPlayerController mediaPlayerController = new MediaPlayerController();
	private String clickThroughUrl;

	public static class Ad {
		private final String clickThroughUrl;

		Ad(String clickThroughUrl) {
			this.clickThroughUrl = clickThroughUrl;
		}

		public String getClickThroughUrl() {
			return clickThroughUrl;
		}
	}

	public static Story getImpl() {
		if (impl == null) {
			impl = new Story();
		}
		return impl;
	}

	public Ad getCurrentAd() {
		return currentAd;
	}

	public MediaPlayerController getMediaPlayerController() {
		return mediaPlayerController;
	}

	/** Set when the full-screen player's button was tapped (the ad was clicked); null on back. */
	public void setClickThroughUrl(String url) {
		clickThroughUrl = url;
	}

	public void trackEvent(int event) {
		Log.d("Story", "trackEvent " + event);
	}
}
