/*
 * Stand-in for the Rhythm SDK's video ad view (video/display ad SDK, not served): a plain empty
 * view that has no video ad to play. playVideoAd and playVideo log what they were asked to play
 * (tag "Rhythm") and report onWillRequestAd, then onNoAdReceived with NoAdReason.noAd (posted to
 * the main thread); nothing is played.
 */
package com.qualara.sdk.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.VideoAdPlacement;

public class RhythmVideoView extends FrameLayout {
	private VideoAdEventListener adListener;
	private VideoEventListener videoListener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RhythmVideoView(Context context, VideoAdPlacement placement) {
		super(context);
	}

	public void setFullscreen(boolean fullscreen) {
	}

	public void setVideoEventListener(VideoEventListener listener) {
		videoListener = listener;
	}

	public void setAdEventListener(VideoAdEventListener listener) {
		adListener = listener;
	}

	public void setTimerCountdownText(String text) {
	}

	public void setTimerCountdown(boolean enabled) {
	}

	public void playVideoAd() {
		Log.d("Rhythm", "playVideoAd");
		reportNoAd();
	}

	public void playVideo(String contentUrl) {
		Log.d("Rhythm", "playVideo " + contentUrl);
		reportNoAd();
	}

	private void reportNoAd() {
		final VideoAdEventListener l = adListener;
		if (l == null) {
			return;
		}
		l.onWillRequestAd(this, 0, 0);
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onNoAdReceived(RhythmVideoView.this, NoAdReason.noAd, 0, 0);
			}
		});
	}

	public void pause() {
	}

	public void stop() {
		handler.removeCallbacksAndMessages(null);
	}
}
