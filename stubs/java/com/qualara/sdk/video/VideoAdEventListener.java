/*
 * Stand-in for the Rhythm SDK's VideoAdEventListener (video/display ad SDK, not served): the ad
 * and tracking events of a RhythmVideoView.
 */
package com.qualara.sdk.video;

import com.qualara.sdk.NoAdReason;

public interface VideoAdEventListener {
	void onWillRequestAd(RhythmVideoView view, int width, int height);
	void onAdReceived(RhythmVideoView view, int width, int height);
	void onNoAdReceived(RhythmVideoView view, NoAdReason reason, int width, int height);
	void onCreativeViewTrackingEvent();
	void onStartTarckingEvent();
	void onFirstQuartileTrackingEvent();
	void onMidQuartileTrackingEvent();
	void onThirdQuartileTrackingEvent();
	void onCompleteTrackingEvent();
	void onCloseTrackingEvent();
	void onSkipTrackingEvent();
	void onPauseTrackingEvent();
	void onResumeTrackingEvent();
	void onMuteTrackingEvent();
	void onUnMuteTrackingEvent();
	void onExitFullScreenTrackingEvent();
}
