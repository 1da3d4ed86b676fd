/*
 * Stand-in for the story ad library's MediaPlayerController (in-feed video ad library, not
 * served): the mute state of the current ad's player (stop mutes it).
 */
package com.ellevan.library;

public class MediaPlayerController {
	private boolean muted = true;

	public boolean isMuted() {
		return muted;
	}

	public void unmute() {
		muted = false;
	}

	public void stop() {
		muted = true;
	}
}
