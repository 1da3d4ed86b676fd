/*
 * Stand-in for the AdMarvel SDK's AdMarvelInterstitialAdapterListener (ad mediation SDK, not
 * served): how a network adapter reports an interstitial or video ad back to AdMarvel.
 */
package com.admarvel.android.ads;

public interface AdMarvelInterstitialAdapterListener {
	void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, AdMarvelAd ad);
	void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, int errorCode,
			AdMarvelUtils.ErrorReason errorReason, AdMarvelAd ad);
	void onClickInterstitialAd(String url);
	void onCloseInterstitialAd();
}
