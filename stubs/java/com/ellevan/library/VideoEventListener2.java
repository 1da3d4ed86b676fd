/*
 * Stand-in for the story ad library's VideoEventListener2 (in-feed video ad library, not
 * served): told when a VideoPlayerView's clip has played to its end.
 */
package com.ellevan.library;

public interface VideoEventListener2 {
	void onCompleted();
}
