/*
 * Serves as both the ad-event and the playback-event listener of one full-screen video view. The
 * adapter calls onAdReceived itself right after building the view, and that call reports the
 * interstitial as received. onNoAdReceived reports failure with code 205 and stops the view.
 * Completion and errors also stop the view, and the tracking and playback callbacks only log.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.util.Logging;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.video.RhythmVideoView;
import com.qualara.sdk.video.VideoAdEventListener;
import com.qualara.sdk.video.VideoEventListener;

public class InternalRhythmVideoListener implements VideoAdEventListener, VideoEventListener{

	private AdMarvelInterstitialAdapterListener interstitialAdapterListener;
	private AdMarvelAd marvelAd;

	public InternalRhythmVideoListener(AdMarvelInterstitialAdapterListener interstitialAdapterListener, AdMarvelAd marvelAd) {
		this.interstitialAdapterListener = interstitialAdapterListener;
		this.marvelAd=marvelAd;
	}
	
	/**
	 * The adapter calls this with 0, 0 right after setting up the view, so receipt is reported
	 * before playback starts. marvelAd must be non-null whenever a listener is set.
	 */
	@Override
	public void onAdReceived(RhythmVideoView videoView, int width, int height) {
		Logging.log( "Rhythm - video ad available - buffering...");
		if(interstitialAdapterListener != null) {
			interstitialAdapterListener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, marvelAd.getPubId(), marvelAd);
		}
	}

	@Override
	public void onCloseTrackingEvent() {
		Logging.log( "Rhythm - Close Tracking Events fired");
	}

	@Override
	public void onCompleteTrackingEvent() {
		Logging.log( "Rhythm - Complete Tracking Events fired");
	}

	@Override
	public void onCompletion(RhythmVideoView videoView, int width, int height,
			int postrollWasHit) {
		Logging.log( "Rhythm - video ad complete");
	    // The view is stopped once the ad finishes, whatever postrollWasHit holds.
	    videoView.stop();
	}

	@Override
	public void onCreativeViewTrackingEvent() {
		Logging.log( "Rhythm - CreativeView Tracking Events fired");
	}

	@Override
	public void onError(RhythmVideoView videoView, int what, int extra,
			int width, int height) {
		Logging.log( "Rhythm - error during video playback");		
		// Playback errors are not reported to AdMarvel; the view is only stopped, and what and
		// extra are not logged.
		videoView.stop();
	}

	@Override
	public void onExitFullScreenTrackingEvent() {
		Logging.log( "Rhythm - Exit Tracking Events fired");
	}

	@Override
	public void onFirstQuartileTrackingEvent() {
		Logging.log( "Rhythm - First Quartile Tracking Events fired");
	}

	@Override
	public void onFullScreenEvent() {
		Logging.log( "Rhythm - onFullScreenEvent");
	}

	@Override
	public void onMidQuartileTrackingEvent() {
		Logging.log( "Rhythm - Mid Quartile Tracking Events fired");
	}

	@Override
	public void onMuteTrackingEvent() {
		Logging.log( "Rhythm - onMuteTrackingEvent");
	}

	@Override
	public void onNoAdReceived(RhythmVideoView videoView, NoAdReason reason,
			int width, int height) {
		// Reading reason.name() needs a non-null reason.
		Logging.log( "Rhythm - no video ad: " + reason.name());
		if(interstitialAdapterListener != null) {
			// Failure is reported before the view is stopped, with the same code 205 that the
			// display listeners use.
			interstitialAdapterListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, marvelAd.getPubId(), 205, AdMarvelUtils.getErrorReason(205), marvelAd);
		}
		if(videoView != null ) {
	    	videoView.stop();
		}
	}

	@Override
	public void onPauseTrackingEvent() {
		Logging.log( "Rhythm - Pause Button Clicked");
	}

	@Override
	public void onPrepared(RhythmVideoView videoView, int width, int height) {
		// Only logs; playback is started by the adapter's displayInterstitial, not from here.
		Logging.log( "Rhythm - video ad ready to play");
	}

	@Override
	public void onResumeTrackingEvent() {
		Logging.log( "Rhythm - Resume Button Clicked");
	}

	@Override
	public void onSkipTrackingEvent() {
		Logging.log( "Rhythm - Skip Tracking Events fired");
	}

	@Override
	public void onStartTarckingEvent() {
		Logging.log( "Rhythm - Start Tracking Events fired");
	}

	@Override
	public void onThirdQuartileTrackingEvent() {
		Logging.log( "Rhythm - Third Quartile Tracking Events fired");
	}

	@Override
	public void onUnMuteTrackingEvent() {
		Logging.log( "Rhythm - onUnMuteTrackingEvent");
	}

	@Override
	public void onWillRequestAd(RhythmVideoView videoView, int width, int height) {
		Logging.log( "Rhythm - onWillRequestAd");
	}

	@Override
	public void playbackStarted(RhythmVideoView videoView, boolean isAd, int width, int height) {
		Logging.log( "Rhythm - video playback started");
	}

	@Override
	public void playbackStopped(RhythmVideoView videoView, boolean isAd, int width, int height) {
		Logging.log( "Rhythm - video playback stopped");
	}

}
