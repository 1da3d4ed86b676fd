/*
 * Stand-in for the Rhythm SDK's display ad view (video/display ad SDK, not served): a plain empty
 * view that answers every request with "no ad" (onWillRequestAd, then onNoAdReceived with
 * NoAdReason.noAd, posted to the main thread). It keeps the ad unit it was made for.
 */
package com.qualara.sdk.display;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qualara.sdk.NoAdReason;

public class RhythmDisplayAdView extends FrameLayout {
	private final AdUnit adUnit;
	private AdEventListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public RhythmDisplayAdView(Context context, AdUnit adUnit, DisplayAdPlacement placement) {
		super(context);
		this.adUnit = adUnit;
	}

	public AdUnit getAdUnit() {
		return adUnit;
	}

	public void setAdEventListener(AdEventListener listener) {
		this.listener = listener;
	}

	public void enableVideoCache(boolean enable) {
	}

	public void setTargeting(String targeting) {
	}

	public void requestNewAd() {
		final AdEventListener l = listener;
		if (l == null) {
			return;
		}
		l.onWillRequestAd(this);
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onNoAdReceived(RhythmDisplayAdView.this, NoAdReason.noAd);
			}
		});
	}

	public void showAsTakeover() {
	}

	public void close() {
		handler.removeCallbacksAndMessages(null);
	}
}
