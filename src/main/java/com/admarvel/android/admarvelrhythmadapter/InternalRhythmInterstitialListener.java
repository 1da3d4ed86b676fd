/*
 * Forwards display-interstitial events from a Rhythm view to an AdMarvel interstitial listener,
 * tagging each report with the RHYTHM network and the ad's pubid. Receipt is reported on
 * onAdReady, not onAdReceived; a no-ad result reports failure; a click reports a click; and
 * dismissing the landing page reports a close. The remaining callbacks only log. Each forwarding
 * method logs instead when no listener was given.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.util.Logging;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventListener;
import com.qualara.sdk.display.AdStatus;
import com.qualara.sdk.display.RhythmDisplayAdView;

public class InternalRhythmInterstitialListener implements AdEventListener {
	private AdMarvelInterstitialAdapterListener interstitialAdapterListener;
	private AdMarvelAd marvelAd;

	public InternalRhythmInterstitialListener(AdMarvelInterstitialAdapterListener adapterListener, AdMarvelAd marvelAd) {
		this.interstitialAdapterListener = adapterListener;
		this.marvelAd = marvelAd;
	}

	@Override
	public void adDidCollapse(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "adDidCollapse");
	}

	@Override
	public void adDidExpand(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "adDidExpand");
	}

	@Override
	public void adWillCollapse(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "adWillCollapse");
	}	

	@Override
	public void adWillExpand(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "adWillExpand");
	}

	/**
	 * Dismissing the landing page is reported to AdMarvel as the interstitial closing.
	 */
	@Override
	public void didDismissLandingPageView(RhythmDisplayAdView rhythmDisplayAdView) {
		if (interstitialAdapterListener != null) {
			interstitialAdapterListener.onCloseInterstitialAd();
			Logging.log("Rhythm : " + "didDismissLandingPageView");
		} else {
			Logging.log("Rhythm : " + "didDismissLandingPageView No listener found");
		}
	}

	@Override
	public void didPresentLandingPageView(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "didPresentLandingPageView");
	}

	@Override
	public void onAdClick(RhythmDisplayAdView rhythmDisplayAdView, String url) {
		if (interstitialAdapterListener != null) {
			interstitialAdapterListener.onClickInterstitialAd(url);
			Logging.log("Rhythm SDK : " + "onAdClick");
		} else {
			Logging.log("Rhythm SDK : " + "onAdClick No listener found");
		}
	}

	@Override
	public void onAdReady(RhythmDisplayAdView rhythmDisplayAdView, AdStatus adStatus) {
		// Receipt is reported on readiness rather than on arrival, so AdMarvel hears of the ad
		// only once the SDK marks it ready. marvelAd must be non-null whenever a listener is set.
		if (interstitialAdapterListener != null) {
			interstitialAdapterListener.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, marvelAd.getPubId(), marvelAd);
			Logging.log("Rhythm : " + "onAdReady");
		} else {
			Logging.log("Rhythm : " + "onAdReady No listener found");
		}
	}

	@Override
	public void onAdReceived(RhythmDisplayAdView rhythmDisplayAdView) {
		// Arrival alone reports nothing; onAdReady does the reporting.
		if (interstitialAdapterListener != null) {
			Logging.log("Rhythm : " + "onAdReceived waiting for Rhythm onAdReady callback");
		} else {
			Logging.log("Rhythm : " + "onAdReceived No listener found");
		}
	}

	@Override
	public void onNoAdReceived(RhythmDisplayAdView rhythmDisplayAdView, NoAdReason noAdReason) {
		if (interstitialAdapterListener != null) {
			// The SDK's NoAdReason is dropped; every failure reports code 205 with AdMarvelUtils'
			// reason text for it.
			interstitialAdapterListener.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.RHYTHM, marvelAd.getPubId(), 205, AdMarvelUtils.getErrorReason(205), marvelAd);
			Logging.log("Rhythm : " + "onNoAdReceived");
		} else {
			Logging.log("Rhythm : " + "onNoAdReceived No listener found");
		}
	}

	@Override
	public void onWillRequestAd(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "onWillRequestAd");		
	}

	@Override
	public void willDismissLandingPageView(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "willDismissLandingPageView");		
	}

	@Override
	public void willPresentLandingPageView(RhythmDisplayAdView rhythmDisplayAdView) {
		Logging.log("Rhythm : " + "willPresentLandingPageView");		
	}

}
