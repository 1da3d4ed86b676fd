/*
 * Keeps one ad view for the screen last passed to setContext and drives it with a repeating
 * refresh loop on a Handler. setContext stores the screen, the ad view and the view to shrink,
 * configures the ad view with this object as its listener, initializes the SDK and schedules the
 * loop. Each run of refreshRunnable requests an ad and posts itself again. onReceiveAd shrinks the
 * stored target to leave room for the ad, while the pause, resume, stop and destroy calls forward
 * the screen's lifecycle to the SDK and stop or restart the loop. All state lives in one shared
 * instance, so setContext must come before the other calls for a screen.
 */
package com.ralnozo.android;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.lite.ArticleContentView;
import com.ralnozo.android.lite.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one ad view per screen; every lifecycle call is ignored unless the caller is the screen
 * stored by setContext, so a screen being left cannot stop the next screen's refresh.
 */
public class CKAdMarvel implements AdMarvelView.AdMarvelViewListener {
	/** The singleton */
	private static CKAdMarvel _instance;
	/**
	 * Site and partner identifiers sent with every request made by requestNewAd.
	 */
	private String _siteId = "YOUR_ADMARVEL_SITE_ID";
	private String _partnerId = "YOUR_ADMARVEL_PARTNER_ID";
	private Context context;
	public static final int NO_AD_REFRESH_INTERVAL = 10000; // 10 seconds for no ads (when the ad requested is null)
	// The amount of time to pause between new ad requests.
	public static final int AD_REFRESH_INTERVAL = 30000; // 30 seconds for ads (that actually render)
	
	/**
	 * Built with the no-argument constructor, so it binds to the looper of the thread that first
	 * calls getInstance. Refresh runs and ad requests then happen on that thread, which must have
	 * a looper (normally the main thread).
	 */
	private Handler handler = new Handler();
	private AdMarvelView adView;
	/**
	 * Set to true when an ad arrives; nothing in this class sets it back.
	 */
	private Boolean hasAd = false;
	
	private CKAdMarvel() {
	}
	
    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static CKAdMarvel getInstance() {
        if (_instance == null) {
            _instance = new CKAdMarvel();
        }
        return _instance;
    }
    
    /**
     * Requests an ad and then re-posts itself, giving one request every AD_REFRESH_INTERVAL (30 s)
     * until removeCallbacks cancels it.
     */
    private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			requestNewAd();
			scheduleRefresh();
		}
    };
    
    public void onStop(Context context) {
    	// Compares instances, so an old screen of the same class stopping late leaves the new one's ad.
    	if(context == this.context) {
			try {
				// The pending refresh is cancelled before the SDK is uninitialized, so no queued
				// request runs afterwards.
				handler.removeCallbacks(refreshRunnable);
			} catch (NullPointerException e) {
				
			}
			
			try {
				// The SDK calls take a map of ad-network publisher ids, and an empty map is passed
				// each time. The cast means a context that is not an Activity fails here, and the
				// exception is swallowed.
				Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelView.uninitialize( (Activity) context, publisherIds);
			}
			catch (Exception e) {
			}

    	}
    }
    
    public void onPause(Context context) {
    	if(context == this.context) {
			try {
				handler.removeCallbacks(refreshRunnable);
			} catch (NullPointerException e) {
				
			}
			
			try {
				Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelView.pause((Activity) context, publisherIds, adView);
			}
			catch (Exception e) {}
			
    	}
    }
    
    /**
     * Restarts the loop, resumes the SDK, then requests an ad at once, so a resumed screen gets a
     * new ad immediately and another one 30 s later.
     */
    public void onResume(Context context) {
		if (context == this.context) {
			scheduleRefresh();
			
			try {
				Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelView.resume((Activity) context, publisherIds, adView);
			}
			catch (Exception e) {}
			
			requestNewAd();

		}
    }
    
    /**
     * Runs the same shutdown as onStop and also destroys the view. Clearing the view fields drops
     * this instance's references to the destroyed screen's views, so setContext must supply new
     * ones before ads are requested again.
     */
    public void onDestroy(Context context) {
    	if(context == this.context) {
			try {
				handler.removeCallbacks(refreshRunnable);
			} catch (NullPointerException e) {
				
			}
			
			try {
				Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
				AdMarvelView.uninitialize( (Activity) context, publisherIds);
				adView.destroy();
			}
			catch (Exception e) {
			}
			adView = null;
			resizeView = null;
    	}
    }
	
    
    /**
     * Does nothing when no ad view is set. Otherwise it registers this instance as the listener,
     * which is how onReceiveAd, onExpand and onClose reach it.
     */
    public void setUpAdView() {
    	if (adView != null) {
    		adView.setEnableClickRedirect(true);
    		adView.setEnableAutoScaling(false);
    		adView.setAdmarvelWebViewAsSoftwareLayer(true);
    		adView.setListener(CKAdMarvel.this);
    		adView.setVisibility(View.VISIBLE);
    	}
    	
    }
    
    /**
     * Posts a single delayed run, replacing any pending one, so only one refresh loop runs.
     */
    public void scheduleRefresh() {
    	handler.removeCallbacks(refreshRunnable);
    	handler.postDelayed(refreshRunnable, AD_REFRESH_INTERVAL);
    }
    
    /**
     * Builds the targeting map for one request. Any failure, including a missing ad view or a
     * context that is not an Activity, is only logged.
     */
    public void requestNewAd() {
    	try {
    		Map<String, Object> targetParams = new HashMap<String, Object>();
			
			Location loc = Utils.getLastLocation();
			if (loc != null) {
				String lat = String.valueOf(loc.getLatitude());
				String lon = String.valueOf(loc.getLongitude());
				// For example, latitude 40.5 and longitude -73.9 become "40.5,-73.9".
				String latlong = lat + "," + lon;
				targetParams.put("GEOLOCATION", latlong);
			}

			// If it's an article, send the url
			if ( ((Activity)context).getClass() == ArticleContentView.class ) {
			 	// Reached only when the screen's class is exactly ArticleContentView and not a
			 	// subclass; a null shareUrl leaves the key out of the map.
			 	if ( ((ArticleContentView) context).shareUrl != null ) {
			 		targetParams.put("PAGE_CONTENT_URL", ((ArticleContentView) context).shareUrl);
			 	}
			}

			adView.requestNewAd(targetParams, _partnerId, _siteId);

    	} catch (Exception e) {
    		Log.d("ckdebug", "[CKAdMarvel] requestNewAd(): " + e);
    	}
    }
    
	@Override
	public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
	}

	@Override
	public void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason) {
	}

	@Override
	public void onReceiveAd(AdMarvelView adMarvelView) {
		// Every received ad triggers a resize, so the target's height is recomputed on each
		// refresh that delivers an ad.
		hasAd = true;
		changeViewForAd();
	}

	@Override
	public void onRequestAd(AdMarvelView adMarvelView) {
	}

	@Override
	public void onExpand() {
		try {
			// Stops the loop while the ad is expanded, so no new request replaces it; onClose
			// posts it again with the full 30 s delay.
			handler.removeCallbacks(refreshRunnable);
		} catch (NullPointerException e) {
			
		}
	}

	@Override
	public void onClose() {
		scheduleRefresh();
	}
	
	private View resizeView;
	private ViewGroup resizeViewGroup;
	/**
	 * Makes c the current screen, the object every lifecycle method compares against. No ad is
	 * requested here; the first request comes from the delayed run of refreshRunnable.
	 */
	public void setContext(Context c, AdMarvelView view, View viewToResize) {
		context = c;
    	adView = view;
    	resizeView = viewToResize;
    	setUpAdView();
		try {
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.initialize( (Activity) context, publisherIds);
		}
		catch (Exception e) {
		}
		if(context.getClass().toString().equals("com.ralnozo.android.lite.Home")) {
    			handler.postDelayed(refreshRunnable, 5000);
    	}
    	else {
    		scheduleRefresh();
    	}
	}
	
	/**
	 * Overload for a ViewGroup target. It sets resizeViewGroup, and the resize methods check
	 * resizeView before resizeViewGroup.
	 */
	public void setContext(Context c, AdMarvelView view, ViewGroup viewToResize) {
		context = c;
    	adView = view;
    	resizeViewGroup = viewToResize;
    	setUpAdView();
		try {
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();
			AdMarvelView.initialize( (Activity) context, publisherIds);
		}
		catch (Exception e) {
		}
		if(context.getClass().toString().equals("com.ralnozo.android.lite.Home")) {
    			handler.postDelayed(refreshRunnable, 5000);
    	}
    	else {
    		scheduleRefresh();
    	}
	}
	
	/**
	 * Sets the target height to the display height minus 92 dp for the ad and 45 dp of buffer. At
	 * a density of 2.0 that is 184 + 90 = 274 px, so on a display 1920 px tall the target becomes
	 * 1646 px. The int casts truncate any fractional pixels.
	 */
	public void changeViewForAd() {
		adView.setVisibility(View.VISIBLE);
		Resources resources = context.getResources();
		WindowManager mWinMgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = mWinMgr.getDefaultDisplay();
		Point size = Utils.getDisplaySize(display);
		int height = size.y;
		
		// convert the dp to pixels
		float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, resources.getDisplayMetrics());
		
		// A target without layout params throws a NullPointerException here, which is swallowed
		// and leaves the layout unchanged.
		try {
			int adHeight = (int) pixels;

			if (resizeView != null) {
				int minusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, resources.getDisplayMetrics()) + adHeight; // this will include the height of the ad plus a buffer
				resizeView.getLayoutParams().height = height-minusHeight;
			}
			else {
				if (resizeViewGroup != null) {
					int minusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, resources.getDisplayMetrics()) + adHeight; // this will include the height of the ad plus a buffer
					resizeViewGroup.getLayoutParams().height = height-minusHeight;
				}
			}
		} catch (NullPointerException e) {
			
		}
		
	}
	
	/**
	 * Restores the full height (MATCH_PARENT) once the ad is hidden.
	 */
	public void changeViewForNoAd() {
		// GONE removes the ad view from layout as well as hiding it, so the target, restored to
		// MATCH_PARENT, can fill that space.
		adView.setVisibility(View.GONE);
		if (resizeView != null) {
			resizeView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		else {
			if (resizeViewGroup != null) {
				resizeViewGroup.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
		}
		
	}
}
