/*
 * Stand-in for the Google Mobile Ads SDK's PublisherAdView: loadAd shows a plain test ad (a
 * labelled box of the ad size) and then, on the main thread, tells the listener onAdLoaded —
 * set the listener before or right after loadAd. Nothing goes to the network.
 */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends FrameLayout {

    private AdSize[] adSizes = new AdSize[] { AdSize.BANNER };
    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed;

    public PublisherAdView(Context context) {
        super(context);
    }

    public PublisherAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublisherAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdSizes(AdSize... sizes) {
        adSizes = sizes;
    }

    public AdSize getAdSize() {
        return adSizes.length > 0 ? adSizes[0] : null;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * This stub ignores the request and the ad unit id, whereas the SDK requires the ad size and
     * ad unit id to be set before loadAd.
     */
    public void loadAd(PublisherAdRequest request) {
        destroyed = false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                AdSize size = getAdSize();
                TextView ad = new TextView(getContext());
                ad.setText("Test ad " + size);
                ad.setGravity(Gravity.CENTER);
                ad.setTextColor(Color.BLACK);
                ad.setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
                removeAllViews();
                addView(ad, new LayoutParams(dp(size.getWidth()), dp(size.getHeight()), Gravity.CENTER));
                // The listener only ever hears onAdLoaded in this stub, never onAdFailedToLoad,
                // onAdOpened or the other events.
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        removeAllViews();
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
