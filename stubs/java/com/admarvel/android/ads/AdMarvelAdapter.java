/*
 * Stand-in for the AdMarvel SDK's AdMarvelAdapter (ad mediation SDK, not served): the base class
 * of a network plug-in, which AdMarvel builds by class name and drives through these methods.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class AdMarvelAdapter {
	public abstract String getAdapterVersion();

	protected abstract String getAdnetworkSDKVersionInfo();

	protected abstract void initialize(Activity activity, Map extras);

	protected abstract void uninitialize(Activity activity, Map extras);

	protected abstract void pause(Activity activity, Map extras);

	protected abstract void resume(Activity activity, Map extras);

	protected abstract AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader xmlReader);

	public abstract View requestNewAd(AdMarvelAdapterListener adapterListener, Context context,
			AdMarvelAd adMarvelAd, Map adnetworkExtraParams, int backgroundColor, int adNetworkType);

	protected abstract void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener adapterListener,
			Context context, AdMarvelAd adMarvelAd, Map adnetworkExtraParams, int width, int height);

	protected abstract void displayInterstitial(Activity activity, String adNetworkKey);

	protected abstract void forceCloseFullScreenAd(Activity activity);

	protected abstract void cleanupView(View adView);
}
