/*
 * Walks through, in order, the calls the ad platform makes on the Rhythm adapter and prints each
 * result with an [AdMarvel] prefix instead of asserting it. It creates the adapter reflectively
 * and initializes it, then loads ads from XML strings. It requests a banner, an interstitial and a
 * video, displays the video, and finally cleans up the banner view and uninitializes. The main
 * looper is drained after each request so that anything posted there runs before the next step.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Example (not a test; plain `mvn test` skips it): does AdMarvel's part for the Rhythm plug-in on
 * the AdMarvel and Rhythm stand-ins. It builds the adapter by class name as AdMarvel does, loads
 * an ad from the server's XML, requests a banner, an interstitial and a video, and prints what
 * the adapter reports. Run: mvn -B test -Dtest=AdMarvelRhythmExample (or its main on the test
 * class path).
 */
@RunWith(RobolectricTestRunner.class)
public class AdMarvelRhythmExample {

	/**
	 * Running through JUnitCore lets the Robolectric runner supply the Android environment that
	 * the activity built in run() needs.
	 */
	public static void main(String[] args) {
		JUnitCore.main(AdMarvelRhythmExample.class.getName());
	}

	static void print(String s) {
		System.out.println("[AdMarvel] " + s);
	}

	/**
	 * Has the adapter parse the XML into a fresh AdMarvelAd, prints the fields loadAd filled in
	 * (the Rhythm video type among them), and returns the ad.
	 */
	static AdMarvelAd load(AdMarvelAdapter adapter, String xml) throws Exception {
		AdMarvelAd ad = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader(xml));
		print("loadAd " + xml + " -> pubId=" + ad.getPubId() + " type=" + ad.getAdType()
				+ " test=" + ad.isTest() + " video=" + ad.getRhythmVideoAdType());
		return ad;
	}

	/**
	 * kind labels the printed lines so that the interstitial output and the video output can be
	 * told apart.
	 */
	static AdMarvelInterstitialAdapterListener interstitialListener(final String kind) {
		return new AdMarvelInterstitialAdapterListener() {
			public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, AdMarvelAd ad) {
				print(kind + ": onReceiveInterstitialAd " + network + " " + pubId);
			}
			public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String pubId, int code,
					AdMarvelUtils.ErrorReason reason, AdMarvelAd ad) {
				print(kind + ": onFailedToReceiveInterstitialAd " + network + " " + code + " " + reason);
			}
			public void onClickInterstitialAd(String url) {
				print(kind + ": onClickInterstitialAd " + url);
			}
			public void onCloseInterstitialAd() {
				print(kind + ": onCloseInterstitialAd");
			}
		};
	}

	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The same extras map, with its one GENDER entry, goes to initialize, to every request and
		// to uninitialize.
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("GENDER", "female");

		// The adapter is loaded by class name through its no-argument constructor, and the cast
		// fails if the class is not an AdMarvelAdapter.
		AdMarvelAdapter adapter = (AdMarvelAdapter) Class
				.forName("com.admarvel.android.admarvelrhythmadapter.AdMarvelRhythmAdapter")
				.getDeclaredConstructor().newInstance();
		print("adapter " + adapter.getAdapterVersion() + "; " + adapter.getAdnetworkSDKVersionInfo());
		adapter.initialize(activity, extras);
		// There is no pubid here, so the printed line shows the error result, and the returned ad
		// is discarded.
		load(adapter, "<ad adunit=\"Banner\"/>");

		AdMarvelAd banner = load(adapter, "<ad pubid=\"12345\" adunit=\"Banner\" test=\"true\"/>");
		// The returned view is kept so that cleanupView can release it at the end.
		View view = adapter.requestNewAd(new AdMarvelAdapterListener() {
			public void onReceiveAd() {
				print("banner: onReceiveAd");
			}
			public void onFailedToReceiveAd(int code, AdMarvelUtils.ErrorReason reason) {
				print("banner: onFailedToReceiveAd " + code + " " + reason);
			}
		}, activity, banner, extras, Color.WHITE, 0);
		print("banner view " + view.getClass().getSimpleName());
		ShadowLooper.idleMainLooper();

		AdMarvelAd interstitial = load(adapter, "<ad pubid=\"12345\" adunit=\"Interstitial\"/>");
		adapter.requestIntersitialNewAd(interstitialListener("interstitial"), activity, interstitial, extras, 320, 480);
		ShadowLooper.idleMainLooper();

		// The video XML also carries countdown text and a timer flag, which the printed load line
		// does not show.
		AdMarvelAd video = load(adapter, "<ad pubid=\"12345\" adunit=\"video_ad_only\" videoplacement=\"preroll\""
				+ " countdowntext=\"Ad ends in\" timercountdown=\"true\"/>");
		adapter.requestIntersitialNewAd(interstitialListener("video"), activity, video, extras, 320, 480);
		// Only the video is displayed, and the display interstitial is requested but never shown.
		adapter.displayInterstitial(activity, "RHYTHM");
		ShadowLooper.idleMainLooper();

		// Cleanup runs in the reverse order of setup, with the banner view first and then the
		// adapter itself.
		adapter.cleanupView(view);
		adapter.uninitialize(activity, extras);
		print("done");
	}
}
