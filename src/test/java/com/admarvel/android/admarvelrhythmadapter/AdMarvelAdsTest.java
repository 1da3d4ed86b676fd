package com.admarvel.android.admarvelrhythmadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.ellevan.library.StoryFullScreenVideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** J29: the AdMarvel → Rhythm adapter path and the full-screen ad video screen. */
@RunWith(RobolectricTestRunner.class)
public class AdMarvelAdsTest {

	@Test
	public void adapterReportsEachAdKindThroughItsListener() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		AdMarvelRhythmAdapter adapter = new AdMarvelRhythmAdapter();

		AdMarvelAd missing = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader("<ad adunit=\"Banner\"/>"));
		assertEquals(AdMarvelAd.AdType.ERROR, missing.getAdType());
		assertEquals(306, missing.getErrorCode());

		AdMarvelAd banner = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader("<ad pubid=\"7\" test=\"TRUE\"/>"));
		assertTrue(banner.isTest());
		adapter.requestNewAd(new AdMarvelAdapterListener() {
			public void onReceiveAd() { events.add("banner received"); }
			public void onFailedToReceiveAd(int code, AdMarvelUtils.ErrorReason r) { events.add("banner " + code + " " + r); }
		}, activity, banner, new HashMap<String, Object>(), 0, 0);
		ShadowLooper.idleMainLooper();

		AdMarvelAd video = adapter.loadAd(new AdMarvelAd(),
				new AdMarvelXMLReader("<ad pubid=\"7\" adunit=\"video_ad_only\" videoplacement=\"PreRoll\"/>"));
		adapter.requestIntersitialNewAd(new AdMarvelInterstitialAdapterListener() {
			public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork n, String id, AdMarvelAd ad) { events.add("video received " + id); }
			public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork n, String id, int code,
					AdMarvelUtils.ErrorReason r, AdMarvelAd ad) { events.add("video " + code); }
			public void onClickInterstitialAd(String url) {}
			public void onCloseInterstitialAd() {}
		}, activity, video, null, 320, 480);
		adapter.displayInterstitial(activity, "RHYTHM");
		ShadowLooper.idleMainLooper();

		assertEquals("[banner 205 NO_AD_FOUND, video received 7, video 205]", events.toString());
	}

	@Test
	public void videoScreenFinishesWhenTheClipCompletesOrOnBack() {
		StoryFullScreenVideoActivity screen = Robolectric.buildActivity(StoryFullScreenVideoActivity.class).setup().get();
		ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
		assertEquals("Visit\nUs", ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getText().toString());
		assertFalse(screen.isFinishing());
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertTrue(screen.isFinishing());

		StoryFullScreenVideoActivity second = Robolectric.buildActivity(StoryFullScreenVideoActivity.class).setup().get();
		second.onBackPressed();
		assertTrue(second.isFinishing());
	}
}
