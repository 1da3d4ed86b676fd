/*
 * Stand-in for the AdMarvel SDK's banner view (ad mediation SDK, not served): a plain empty
 * view that answers every ad request with "no ad" (onRequestAd, then onFailedToReceiveAd with
 * code 205 / NO_AD_FOUND, posted to the main thread). The static lifecycle calls do nothing.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Map;

/**
 * requestNewAd reads the listener once, calls onRequestAd at once and posts the failure, so the
 * failure comes later; with no listener nothing happens, and destroy clears the listener and drops
 * a pending failure.
 */
public class AdMarvelView extends FrameLayout {

	public interface AdMarvelViewListener {
		void onClickAd(AdMarvelView adMarvelView, String clickUrl);
		void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);
		void onReceiveAd(AdMarvelView adMarvelView);
		void onRequestAd(AdMarvelView adMarvelView);
		void onExpand();
		void onClose();
	}

	private AdMarvelViewListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdMarvelView(Context context) {
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
	}

	public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
	}

	public static void pause(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
	}

	public static void resume(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds, AdMarvelView view) {
	}

	public void setEnableClickRedirect(boolean enable) {
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	public void setAdmarvelWebViewAsSoftwareLayer(boolean enable) {
	}

	public void setListener(AdMarvelViewListener listener) {
		this.listener = listener;
	}

	public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId) {
		final AdMarvelViewListener l = listener;
		if (l == null) {
			return;
		}
		l.onRequestAd(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onFailedToReceiveAd(AdMarvelView.this, 205, AdMarvelUtils.getErrorReason(205));
			}
		});
	}

	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
