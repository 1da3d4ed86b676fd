/*
 * Stand-in for the AdMarvel SDK's AdMarvelAdapterListener (ad mediation SDK, not served): how a
 * network adapter reports a banner back to AdMarvel.
 */
package com.admarvel.android.ads;

public interface AdMarvelAdapterListener {
	void onReceiveAd();
	void onFailedToReceiveAd(int errorCode, AdMarvelUtils.ErrorReason errorReason);
}
