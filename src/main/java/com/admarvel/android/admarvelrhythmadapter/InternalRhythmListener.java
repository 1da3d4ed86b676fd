/*
 * Relays in-page display ad results to an AdMarvel adapter listener: readiness becomes
 * onReceiveAd, and a no-ad result becomes onFailedToReceiveAd with code 205. Events not overridden
 * here fall to AdEventAdapter. After destroyListener, both callbacks only log.
 */
package com.admarvel.android.admarvelrhythmadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.util.Logging;
import com.qualara.sdk.NoAdReason;
import com.qualara.sdk.display.AdEventAdapter;
import com.qualara.sdk.display.AdStatus;
import com.qualara.sdk.display.RhythmDisplayAdView;

public class InternalRhythmListener extends AdEventAdapter {
	private AdMarvelAdapterListener adapterListener;

	public InternalRhythmListener(AdMarvelAdapterListener adapterListener, AdMarvelAd marvelAd) {
		this.adapterListener = adapterListener;
	}

	/**
	 * Called from the adapter's cleanupView; once it has run, later SDK callbacks no longer reach
	 * AdMarvel.
	 */
	public void destroyListener() {
		adapterListener = null;
	}

	@Override
	public void onAdReady(RhythmDisplayAdView rhythmDisplayAdView, AdStatus adStatus) {
		if (adapterListener  != null) {
			adapterListener.onReceiveAd();
			Logging.log("Rhythm : " + "onAdReady");
		} else {
			Logging.log("Rhythm : " + "onAdReady No listener found");
		}
	}

	@Override
	public void onNoAdReceived(RhythmDisplayAdView rhythmDisplayAdView, NoAdReason noAdReason) {
		if (adapterListener != null) {
			// The SDK's reason is not passed on; code 205 and its AdMarvelUtils text are always
			// used.
			adapterListener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205));
			Logging.log("Rhythm : " + "onNoAdReceived");
		} else {
			Logging.log("Rhythm : " + "onNoAdReceived No listener found");
		}
	}
}
