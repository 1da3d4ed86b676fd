/*
 * Stand-in for the Rhythm SDK's VideoEventListener (video/display ad SDK, not served): the
 * playback events of a RhythmVideoView.
 */
package com.qualara.sdk.video;

public interface VideoEventListener {
	void onPrepared(RhythmVideoView view, int width, int height);
	void playbackStarted(RhythmVideoView view, boolean isAd, int width, int height);
	void playbackStopped(RhythmVideoView view, boolean isAd, int width, int height);
	void onCompletion(RhythmVideoView view, int width, int height, int postrollWasHit);
	void onError(RhythmVideoView view, int what, int extra, int width, int height);
	void onFullScreenEvent();
}
