/*
 * Robolectric tests that drive the Rhythm adapter the way AdMarvel would: loadAd parses server XML
 * into an AdMarvelAd, a banner or interstitial is requested and displayed, and the test then
 * checks the strings its listeners collected and the messages logged under the Rhythm tag.
 * Callbacks are checked only after the main looper has been drained. Two further tests check that
 * each Columnists screen's ad view asks for one ad in a 31-second window, even while an older
 * Columnists is torn down, and that the full-screen video screen finishes on its own or on back.
 */
package com.admarvel.android.admarvelrhythmadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.ellevan.library.StoryFullScreenVideoActivity;
import com.qualara.sdk.display.AdUnit;
import com.qualara.sdk.display.RhythmDisplayAdView;
import com.ralnozo.android.lite.Columnists;
import com.ralnozo.android.lite.R;
import com.ralnozo.server.FeedServer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** J29: the AdMarvel → Rhythm adapter path and the full-screen ad video screen. */
@RunWith(RobolectricTestRunner.class)
public class AdMarvelAdsTest {

	/**
	 * Sends a missing-publisher ad, a banner and a video interstitial through one adapter, then
	 * checks every listener event in the order it arrived.
	 */
	@Test
	public void adapterReportsEachAdKindThroughItsListener() throws Exception {
		// A plain Activity, taken through create, start and resume, is the context for every
		// request below.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> events = new ArrayList<String>();
		AdMarvelRhythmAdapter adapter = new AdMarvelRhythmAdapter();

		// The XML has an adunit but no pubid, and the test expects loadAd to return an ERROR ad
		// with code 306 instead of throwing.
		AdMarvelAd missing = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader("<ad adunit=\"Banner\"/>"));
		assertEquals(AdMarvelAd.AdType.ERROR, missing.getAdType());
		assertEquals(306, missing.getErrorCode());

		// The test flag is written in upper case here, so the expected isTest true shows the value
		// is read without regard to case.
		AdMarvelAd banner = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader("<ad pubid=\"7\" test=\"TRUE\"/>"));
		assertTrue(banner.isTest());
		// The banner listener records either a receive or the failure code with its reason, and
		// the final check expects the failure with 205 and NO_AD_FOUND.
		adapter.requestNewAd(new AdMarvelAdapterListener() {
			public void onReceiveAd() { events.add("banner received"); }
			public void onFailedToReceiveAd(int code, AdMarvelUtils.ErrorReason r) { events.add("banner " + code + " " + r); }
		}, activity, banner, new HashMap<String, Object>(), 0, 0);
		// Draining the looper lets any banner callback queued there fire before the video request
		// starts, which keeps the banner entry first in the expected list.
		ShadowLooper.idleMainLooper();

		// This is a video-only unit with a placement, and the expected entry "video received 7"
		// shows that the receive callback is given the pubid as its id.
		AdMarvelAd video = adapter.loadAd(new AdMarvelAd(),
				new AdMarvelXMLReader("<ad pubid=\"7\" adunit=\"video_ad_only\" videoplacement=\"PreRoll\"/>"));
		adapter.requestIntersitialNewAd(new AdMarvelInterstitialAdapterListener() {
			public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork n, String id, AdMarvelAd ad) { events.add("video received " + id); }
			public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork n, String id, int code,
					AdMarvelUtils.ErrorReason r, AdMarvelAd ad) { events.add("video " + code); }
			public void onClickInterstitialAd(String url) {}
			public void onCloseInterstitialAd() {}
		}, activity, video, null, 320, 480);
		// After display and a drained looper, the video must report a receive followed by a 205
		// failure, in that order.
		adapter.displayInterstitial(activity, "RHYTHM");
		ShadowLooper.idleMainLooper();

		// There are three entries in all, one for the banner and two for the video, and the
		// missing-pubid ad adds none because it was never requested.
		assertEquals("[banner 205 NO_AD_FOUND, video received 7, video 205]", events.toString());
	}

	/**
	 * Tags each receive or failure with kind, so several requests that share one list can be told
	 * apart, and ignores clicks and closes.
	 */
	private static AdMarvelInterstitialAdapterListener interstitial(final List<String> events, final String kind) {
		return new AdMarvelInterstitialAdapterListener() {
			public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork n, String id, AdMarvelAd ad) { events.add(kind + " received"); }
			public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork n, String id, int code,
					AdMarvelUtils.ErrorReason r, AdMarvelAd ad) { events.add(kind + " " + code); }
			public void onClickInterstitialAd(String url) {}
			public void onCloseInterstitialAd() {}
		};
	}

	/**
	 * Keeps only the message text of each entry logged under the Rhythm tag, in write order, and
	 * does not clear the log, so the list holds everything the current test has logged.
	 */
	private static List<String> rhythmLog() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Rhythm")) out.add(item.msg);
		return out;
	}

	/**
	 * Runs two videos, a display interstitial and a banner through one adapter, so any value kept
	 * from an earlier response would show up in a later request.
	 */
	@Test
	public void eachRequestUsesOnlyWhatItsOwnResponseSays() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> events = new ArrayList<String>();
		AdMarvelRhythmAdapter adapter = new AdMarvelRhythmAdapter();

		// a video response that names no placement
		AdMarvelAd first = adapter.loadAd(new AdMarvelAd(),
				new AdMarvelXMLReader("<ad pubid=\"7\" adunit=\"video_ad\" url=\"http://video.example/show.mp4\"/>"));
		// The ad is displayed and the looper drained right after the request, so the first video
		// has played before the second one is loaded.
		adapter.requestIntersitialNewAd(interstitial(events, "first"), activity, first, null, 320, 480);
		adapter.displayInterstitial(activity, "RHYTHM");
		ShadowLooper.idleMainLooper();

		// the next video response carries no content url: only the ad plays
		AdMarvelAd second = adapter.loadAd(new AdMarvelAd(),
				new AdMarvelXMLReader("<ad pubid=\"7\" adunit=\"video_ad\" videoplacement=\"preroll\"/>"));
		// This request goes to the same adapter instance that just handled the first video, so a
		// url kept from that video would appear in the log.
		adapter.requestIntersitialNewAd(interstitial(events, "second"), activity, second, null, 320, 480);
		adapter.displayInterstitial(activity, "RHYTHM");
		ShadowLooper.idleMainLooper();
		// Both plays are logged under the Rhythm tag in request order, and nothing else is.
		assertEquals("[playVideo http://video.example/show.mp4, playVideoAd]", rhythmLog().toString());

		// a display interstitial afterwards shows only its takeover, no earlier video
		AdMarvelAd display = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader("<ad pubid=\"7\" adunit=\"Interstitial\"/>"));
		adapter.requestIntersitialNewAd(interstitial(events, "display"), activity, display, null, 320, 480);
		// The looper is drained before display as well as after, so anything the request queued
		// runs before displayInterstitial is called.
		ShadowLooper.idleMainLooper();
		adapter.displayInterstitial(activity, "RHYTHM");
		ShadowLooper.idleMainLooper();
		// Each video gets a receive and then a 205, while the display interstitial gets only a 205
		// and no receive.
		assertEquals("[first received, first 205, second received, second 205, display 205]", events.toString());

		// a banner response that names no unit gets the banner unit, not the interstitial one
		AdMarvelAd banner = adapter.loadAd(new AdMarvelAd(), new AdMarvelXMLReader("<ad pubid=\"7\"/>"));
		// No listener events are checked here, only the returned view.
		View view = adapter.requestNewAd(new AdMarvelAdapterListener() {
			public void onReceiveAd() {}
			public void onFailedToReceiveAd(int code, AdMarvelUtils.ErrorReason r) {}
		}, activity, banner, null, 0, 0);
		// The cast throws unless the returned view is a RhythmDisplayAdView, and interstitials
		// were requested just before this banner.
		assertEquals(AdUnit.banner, ((RhythmDisplayAdView) view).getAdUnit());
	}

	/** Counts the ad requests made on a screen's ad view. */
	private static List<String> requests(Activity screen) {
		// Only requests made after this listener is set are counted, and the other callbacks do
		// nothing.
		final List<String> out = new ArrayList<String>();
		((AdMarvelView) screen.findViewById(R.id.ad)).setListener(new AdMarvelView.AdMarvelViewListener() {
			public void onClickAd(AdMarvelView v, String url) {}
			public void onFailedToReceiveAd(AdMarvelView v, int code, AdMarvelUtils.ErrorReason r) {}
			public void onReceiveAd(AdMarvelView v) {}
			public void onRequestAd(AdMarvelView v) { out.add("request"); }
			public void onExpand() {}
			public void onClose() {}
		});
		return out;
	}

	/**
	 * Opens two Columnists screens in the order Android uses when one screen opens over another,
	 * and checks that each screen's ad view requests exactly once in 31 seconds.
	 */
	@Test
	public void screenAdRefreshesOncePerIntervalAndOutlivesAnOldScreenOfItsClass() throws Exception {
		// Port 0 lets the server take any free port, and it serves files from the stubs data
		// folder.
		FeedServer site = FeedServer.start(0, Paths.get("stubs/server/data"));
		System.setProperty("feeds.url", site.baseUrl());
		try {
			ActivityController<Columnists> first = Robolectric.buildActivity(Columnists.class).setup();
			List<String> firstRequests = requests(first.get());
			// Advancing the main looper clock by 31 seconds must give exactly one request on the
			// first screen after its listener was attached.
			ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
			assertEquals(1, firstRequests.size());

			// a second Columnists opens over the first, which stops and goes only afterwards
			first.pause();
			// The new screen is set up while the first is only paused, and the old screen's stop
			// and destroy come afterwards without halting the new screen's ad refresh.
			ActivityController<Columnists> second = Robolectric.buildActivity(Columnists.class).setup();
			first.stop().destroy();
			List<String> secondRequests = requests(second.get());
			ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
			// The second screen must also get exactly one request in 31 seconds, counted by its
			// own listener.
			assertEquals(1, secondRequests.size());
			// Runs the rest of the second screen's lifecycle before the server is stopped.
			second.pause().stop().destroy();
		} finally {
			// Clearing the property and stopping the server inside finally keeps a failed
			// assertion from leaving either behind for later tests.
			System.clearProperty("feeds.url");
			site.stop();
		}
	}

	@Test
	public void videoScreenFinishesWhenTheClipCompletesOrOnBack() {
		StoryFullScreenVideoActivity screen = Robolectric.buildActivity(StoryFullScreenVideoActivity.class).setup().get();
		ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
		// The first child of the content root must hold, as its own second child, a TextView
		// reading Visit and Us on two lines.
		assertEquals("Visit\nUs", ((TextView) ((ViewGroup) root.getChildAt(0)).getChildAt(1)).getText().toString());
		assertFalse(screen.isFinishing());
		// One minute of main-looper time is enough for the clip to complete, and the screen must
		// then be finishing.
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		assertTrue(screen.isFinishing());

		// A fresh screen checks the back path on its own, with no time advanced.
		StoryFullScreenVideoActivity second = Robolectric.buildActivity(StoryFullScreenVideoActivity.class).setup().get();
		second.onBackPressed();
		assertTrue(second.isFinishing());
	}
}
