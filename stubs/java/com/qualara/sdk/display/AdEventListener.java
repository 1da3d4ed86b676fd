/*
 * Stand-in for the Rhythm SDK's AdEventListener (video/display ad SDK, not served): the display
 * ad events a RhythmDisplayAdView reports.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public interface AdEventListener {
	void onWillRequestAd(RhythmDisplayAdView view);
	void onAdReceived(RhythmDisplayAdView view);
	void onAdReady(RhythmDisplayAdView view, AdStatus adStatus);
	void onNoAdReceived(RhythmDisplayAdView view, NoAdReason noAdReason);
	void onAdClick(RhythmDisplayAdView view, String url);
	void adWillExpand(RhythmDisplayAdView view);
	void adDidExpand(RhythmDisplayAdView view);
	void adWillCollapse(RhythmDisplayAdView view);
	void adDidCollapse(RhythmDisplayAdView view);
	void willPresentLandingPageView(RhythmDisplayAdView view);
	void didPresentLandingPageView(RhythmDisplayAdView view);
	void willDismissLandingPageView(RhythmDisplayAdView view);
	void didDismissLandingPageView(RhythmDisplayAdView view);
}
