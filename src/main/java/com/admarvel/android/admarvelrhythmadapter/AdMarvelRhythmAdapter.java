/*
 * Bridges AdMarvel's adapter calls to Rhythm display and video views. loadAd copies attributes
 * from the parsed XML response onto the AdMarvelAd and sets the shared adUnit field, which later
 * requests read. requestNewAd builds an in-page display view. requestIntersitialNewAd builds
 * either a full-screen video view, when the ad carries a video type, or an app-launch display
 * view. displayInterstitial then shows whichever of the two was built. Each request writes app id,
 * test mode and gender into AdParameters before its view is built, and cleanupView closes the
 * in-page view through a weak reference and drops the listeners.
 */
package com.admarvel.android.admarvelrhythmadapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.admarvel.android.util.Logging;
import com.qualara.sdk.AdParameters;
import com.qualara.sdk.display.AdUnit;
import com.qualara.sdk.display.DisplayAdPlacement;
import com.qualara.sdk.display.RhythmDisplayAdView;
import com.qualara.sdk.display.VideoAdPlacement;
import com.qualara.sdk.video.RhythmVideoView;

import java.lang.ref.WeakReference;
import java.util.Map;

public class AdMarvelRhythmAdapter extends AdMarvelAdapter {

	/**
	 * Both helpers read what AdParameters reports, and only getAdnetworkSDKVersionInfo uses them.
	 */
	private String getAdNetworkSDKDate() {
		return AdParameters.getBuildDate();
	}

	private String getAdNetworkSDKVersion() {
		return AdParameters.getVersion();
	}

	/**
	 * Set by loadAd from each response; null when the response names no display unit.
	 */
	private AdUnit adUnit = null;
	/**
	 * Set by requestIntersitialNewAd: a video view for video ads and null for display
	 * interstitials. displayInterstitial and pause act on it only when it is non-null.
	 */
	private RhythmVideoView videoView = null;
	/**
	 * The ad's video URL, reset to null on each video request and kept only when non-empty. The
	 * local of the same name in loadAd shadows this field.
	 */
	private String videoUrl;
	/**
	 * The interstitial display view. It is set to null while a video ad is pending and cleared by
	 * cleanupView.
	 */
	private RhythmDisplayAdView displayAdView;
	private InternalRhythmListener rhythmListener;
    private InternalRhythmInterstitialListener interstitialListener;
    private InternalRhythmVideoListener videoListener;
	/**
	 * Holds the last in-page view returned by requestNewAd so cleanupView can close it, without
	 * this adapter keeping the view reachable.
	 */
	private WeakReference<RhythmDisplayAdView> adViewRef;
	/**
	 * Copied from the ad in requestIntersitialNewAd. VIDEO_AD_ONLY makes displayInterstitial call
	 * playVideoAd even when a URL is set.
	 */
	private AdMarvelAd.RhythmVideoAdType videoAdType;
    

	@Override
	public String getAdapterVersion() {
		return AdapterVersion.VERSION;
	}

	@Override
	protected String getAdnetworkSDKVersionInfo() {
		// Joins the three values into one string, for example "admarvel_version: X;
		// rhythm_sdk_version: Y date: Z".
		return "admarvel_version: " + AdapterVersion.VERSION + "; rhythm_sdk_version: " + getAdNetworkSDKVersion() + " date: " + getAdNetworkSDKDate();
	}

	@Override
	protected void cleanupView(View adView) {
		
		// Any exception from closing the view is ignored, so the listener detach and field resets
		// below still run.
		try {
			if (adViewRef != null) {
				Logging.log("Rhythm Adapter: " + "cleanupView");
				RhythmDisplayAdView rhythmDisplayView = adViewRef.get();
				if (rhythmDisplayView != null) {
					rhythmDisplayView.close();
				}
			}
		} catch (Exception e) {
		}

		// Once detached, late SDK callbacks on the old listener only log "No listener found" and
		// no longer reach AdMarvel.
		if(rhythmListener != null) {
			rhythmListener.destroyListener();
		}
		// Only the in-page listener and the interstitial display state are reset here; videoView,
		// videoUrl and adUnit keep their values.
		rhythmListener = null;
		interstitialListener = null;	
		displayAdView = null;
	}

	@Override
	protected void displayInterstitial(Activity activity, String adNetworkKey) {
		Logging.log("Rhythm Adapter: " + "displayInterstitial");

		// Shows a display interstitial as a takeover. A video request set displayAdView to null,
		// so this step is skipped for video.
		if (displayAdView != null) {
			displayAdView.showAsTakeover();
		}
		
		Logging.log("Rhythm - video ad ready to play");

		// VIDEO_AD_ONLY or a missing URL calls playVideoAd, and otherwise the URL goes to
		// playVideo. For example, type VIDEO_AD with a URL set calls playVideo(url). For a display
		// interstitial videoView is null, so neither branch runs.
		if ((videoAdType == AdMarvelAd.RhythmVideoAdType.VIDEO_AD_ONLY || videoUrl == null) && videoView != null ) {
			videoView.playVideoAd();
		} else {		
			if( videoUrl != null && videoView != null )
			videoView.playVideo(videoUrl);
		}
	}

	@Override
	protected void forceCloseFullScreenAd(Activity activity) {
	}

	@Override
	protected void initialize(Activity activity, Map extras) {
	}

	@Override
	protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd,
			AdMarvelXMLReader xmlReader) {
		Logging.log("Rhythm Adapter: " + "loadAd");
		// Every setting comes from attributes of the parsed response element. An absent attribute
		// leaves the ad's value as it was, except test, which is written either way.
		AdMarvelXMLElement response = xmlReader.getParsedXMLData();
		
		String pubId = response.getAttributes().get("pubid");
	    // A missing or empty pubid marks the ad as an error with code 306, but parsing continues,
	    // so the other attributes are still copied.
	    if (pubId != null && pubId.length() > 0) {
	    	adMarvelAd.setPubId(pubId);
	    } else {
	    	adMarvelAd.setAdType(AdMarvelAd.AdType.ERROR);
	    	adMarvelAd.setErrorCode(306);
	    	adMarvelAd.setErrorReason("Missing SDK publisher id");
	    }
	    
	    String target = response.getAttributes().get("targetting");
	    if (target != null && target.length() > 0) {
	    	adMarvelAd.setCreativeType(target);
	    }
	    
	    String isTest = response.getAttributes().get("test");
	    // Only "true", in any case, enables test mode; any other value, or no attribute, sets
	    // false.
	    if (isTest != null && isTest.equalsIgnoreCase("true")) {
	    	adMarvelAd.setTest(true);
	    } else {
	    	adMarvelAd.setTest(false);
	    }

	    // Display unit names set the adapter-wide adUnit, while the two video names only tag the
	    // ad's video type; any other name, or none, leaves adUnit null.
	    adUnit = null;
	    String adUnitName = response.getAttributes().get("adunit");
	    // Names are matched case-sensitively. For example, "banner" leaves adUnit null, and
	    // requestNewAd then falls back to AdUnit.banner.
	    if (adUnitName != null) {
	       	if (adUnitName.equals("Banner")) {
	    		adUnit = AdUnit.banner;
	    	} else if (adUnitName.equals("FullPageGlossy")) {
	    		adUnit = AdUnit.fullPageGlossy;
	    	} else if (adUnitName.equals("Interstitial")) {
	    		adUnit = AdUnit.interstitial;
	    	} else if (adUnitName.equals("LargeRectangle")) {
	    		adUnit = AdUnit.largeRectangle;
	    	} else if (adUnitName.equals("Leaderboard")) {
	    		adUnit = AdUnit.leaderboard;
	    	} else if (adUnitName.equals("MediumRectangle")) {
	    		adUnit = AdUnit.mediumRectangle;
	    	} else if (adUnitName.equals("video_ad_only")) {
		    	adMarvelAd.setRhythmVideoAdType(AdMarvelAd.RhythmVideoAdType.VIDEO_AD_ONLY);
		    } else if (adUnitName.equals("video_ad")) {
		    	adMarvelAd.setRhythmVideoAdType(AdMarvelAd.RhythmVideoAdType.VIDEO_AD);
		    }
	    }
	    
	    // This local shadows the videoUrl field. The URL reaches the field only through the ad, in
	    // requestIntersitialNewAd.
	    String videoUrl = response.getAttributes().get("url");
	    // Unlike most attributes here, an empty url is still stored; requestIntersitialNewAd later
	    // treats it as none.
	    if(videoUrl != null) {
	    	adMarvelAd.setRhythmVideoUrl(videoUrl);
	    }
	    
	    String countdowntext = response.getAttributes().get("countdowntext");
	    if (countdowntext != null && countdowntext.length() > 0) {
	    	adMarvelAd.setCountdowntext(countdowntext);
	    }
	    
	    String videoplacement = response.getAttributes().get("videoplacement");
	    if (videoplacement != null && videoplacement.length() > 0) {
	    	adMarvelAd.setVideoplacement(videoplacement);
	    }
	    
	    String timercountdown = response.getAttributes().get("timercountdown");
	    // Compared case-sensitively and only ever set to true here, so "TRUE" or a missing
	    // attribute leaves the ad's flag unchanged.
	    if (timercountdown != null && timercountdown.equals("true")) {
	    	adMarvelAd.setTimercountdown(true);
	    }
	    return adMarvelAd;
	}

	@Override
	protected void pause(Activity activity, Map extras) {
		// Only the video view is paused; display views are not touched.
		if(videoView != null){
			Logging.log("Rhythm Adapter: " + "pause");
			videoView.pause();
		}
	}

	@Override
	protected void requestIntersitialNewAd(
			AdMarvelInterstitialAdapterListener adapterListener,
			Context context, AdMarvelAd adMarvelAd,
			Map adnetworkExtraParams, int width, int height) {
		Logging.log("Rhythm Adapter: " + "requestIntersitialNewAd");
		// With a null ad nothing is set, no view is built and no listener is told.
		if (adMarvelAd != null ) {
			// App id and test mode come from the values loadAd stored on the ad.
			AdParameters.setAppId(adMarvelAd.getPubId());
	
			AdParameters.setTestMode(adMarvelAd.isTest());
			try {
				if (adnetworkExtraParams != null) {
					String gender = (String) adnetworkExtraParams.get("GENDER");
					if (gender != null && gender.length() > 0) {
						// Gender comes from the first letter in any case: "Male" or "m" gives
						// male, "F" gives female, and anything else sets nothing. The cast sits
						// inside try, so a non-String value only logs.
						if (gender.toLowerCase().startsWith("m")) {
							AdParameters.setGender(AdParameters.Gender.male);
						} else if (gender.toLowerCase().startsWith("f")) {
							AdParameters.setGender(AdParameters.Gender.female);
						} 
					}
				}
			} catch (Exception e) {
				Logging.log("Exeption in Rhythm Adapter setting Targetting option " + e.getMessage());
			}
			// A video type tagged by loadAd selects the video path; without one, the display
			// interstitial path runs.
			videoAdType = adMarvelAd.getRhythmVideoAdType();
		
			if (videoAdType != null) {
				String videoplacement = adMarvelAd.getVideoplacement();
				videoListener = new InternalRhythmVideoListener(adapterListener, adMarvelAd);
				// Midroll and postroll are compared ignoring case; any other placement, or none,
				// plays as preroll.
				displayAdView = null;
				if (videoplacement != null && videoplacement.equalsIgnoreCase("midroll")) {
					videoView = new RhythmVideoView(context,
							VideoAdPlacement.midroll);
				} else if (videoplacement != null && videoplacement.equalsIgnoreCase("postroll")) {
					videoView = new RhythmVideoView(context,
							VideoAdPlacement.postroll);
				} else {
					videoView = new RhythmVideoView(context,
							VideoAdPlacement.preroll);
				}
				videoView.setFullscreen(true);
				videoView.setVideoEventListener(videoListener);
	            videoView.setAdEventListener(videoListener);
	            
	            if (adMarvelAd.getCountdowntext() != null && adMarvelAd.getCountdowntext().length() > 0) {
	            	videoView.setTimerCountdownText(adMarvelAd.getCountdowntext());
	            }
	            videoView.setTimerCountdown(adMarvelAd.isTimercountdownEnabled());
		
				// Reset on each request so that a URL from an earlier ad is not reused; an empty
				// URL counts as none.
				videoUrl = null;
				if(adMarvelAd.getRhythmVideoUrl() != null && adMarvelAd.getRhythmVideoUrl().length() > 0) {
					videoUrl = adMarvelAd.getRhythmVideoUrl();
				}
		
				// Receipt is reported at once, with a zero size and before any SDK callback, so
				// AdMarvel is notified through onReceiveInterstitialAd. Playback begins only in
				// displayInterstitial.
				videoListener.onAdReceived(videoView, 0, 0);
			} else {
	              // On the display path videoView is cleared, so displayInterstitial only shows
	              // the takeover.
	              interstitialListener = new InternalRhythmInterstitialListener(adapterListener, adMarvelAd);
	              videoView = null;
		          // The adUnit from the last loadAd picks the unit, defaulting to interstitial,
		          // always with the applaunch placement.
		          if (adUnit != null) {
	    				displayAdView = new RhythmDisplayAdView(context, adUnit, DisplayAdPlacement.applaunch);
				  }else{
	                   displayAdView = new RhythmDisplayAdView(context, AdUnit.interstitial, DisplayAdPlacement.applaunch);
				  }
				  displayAdView.enableVideoCache(true);
				  if (adMarvelAd.getCreativeType() != null) {
					  displayAdView.setTargeting(adMarvelAd.getCreativeType());
		          }
			      // The listener is attached before requestNewAd so the ready or no-ad outcome
			      // reaches AdMarvel.
			      displayAdView.setAdEventListener(interstitialListener);
		          displayAdView.requestNewAd();
			}
		}
	}

	@Override
	public View requestNewAd(AdMarvelAdapterListener adapterListener,
			Context context, AdMarvelAd adMarvelAd,
			Map adnetworkExtraParams, int backgroundColor,
			int adNetworkType) {
		Logging.log("Rhythm Adapter: " + "requestNewAd");

		RhythmDisplayAdView rhythmView=null;
		// A new listener is created even when the ad is null, and it replaces the one cleanupView
		// would detach.
		rhythmListener=new InternalRhythmListener(adapterListener, adMarvelAd);
		// With a null ad no view is built and null is returned.
		if (adMarvelAd != null ) {
			AdParameters.setAppId(adMarvelAd.getPubId());

			AdParameters.setTestMode(adMarvelAd.isTest());
			try {
				if (adnetworkExtraParams != null) {
					String gender = (String) adnetworkExtraParams.get("GENDER");
					if (gender != null && gender.length() > 0) {
						if (gender.toLowerCase().startsWith("m")) {
							AdParameters.setGender(AdParameters.Gender.male);
						} else if (gender.toLowerCase().startsWith("f")) {
							AdParameters.setGender(AdParameters.Gender.female);
						} 
					}
				}
			} catch (Exception e) {
				Logging.log("Exeption in Rhythm Adapter setting Targetting option " + e.getMessage());
			}
			
			// Falls back to a banner unit when loadAd found no display unit name.
			if (adUnit != null) {
				rhythmView = new RhythmDisplayAdView(context, adUnit, DisplayAdPlacement.inpage);
			} else {
				rhythmView = new RhythmDisplayAdView(context, AdUnit.banner, DisplayAdPlacement.inpage);
			}
			
			rhythmView.setBackgroundColor(backgroundColor); 
			// The view fills the parent's width and wraps its height.
			rhythmView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		    rhythmView.setAdEventListener(rhythmListener);
			rhythmView.requestNewAd();
			// Only a weak reference is kept; the caller holds the returned view.
			adViewRef = new WeakReference<>(rhythmView);
		}
		
		return rhythmView;
	}

	@Override
	protected void resume(Activity activity, Map extras) {
	}

	@Override
	protected void uninitialize(Activity activity, Map extras) {
	}
	
}
