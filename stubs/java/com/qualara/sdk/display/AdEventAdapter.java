/*
 * Stand-in for the Rhythm SDK's AdEventAdapter (video/display ad SDK, not served): an
 * AdEventListener whose methods do nothing, for listeners that want only a few events.
 */
package com.qualara.sdk.display;

import com.qualara.sdk.NoAdReason;

public class AdEventAdapter implements AdEventListener {
	public void onWillRequestAd(RhythmDisplayAdView view) {}
	public void onAdReceived(RhythmDisplayAdView view) {}
	public void onAdReady(RhythmDisplayAdView view, AdStatus adStatus) {}
	public void onNoAdReceived(RhythmDisplayAdView view, NoAdReason noAdReason) {}
	public void onAdClick(RhythmDisplayAdView view, String url) {}
	public void adWillExpand(RhythmDisplayAdView view) {}
	public void adDidExpand(RhythmDisplayAdView view) {}
	public void adWillCollapse(RhythmDisplayAdView view) {}
	public void adDidCollapse(RhythmDisplayAdView view) {}
	public void willPresentLandingPageView(RhythmDisplayAdView view) {}
	public void didPresentLandingPageView(RhythmDisplayAdView view) {}
	public void willDismissLandingPageView(RhythmDisplayAdView view) {}
	public void didDismissLandingPageView(RhythmDisplayAdView view) {}
}
