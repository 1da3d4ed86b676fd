package com.ralnozo.android;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

/**
 * Process-wide singleton showing banner ads for content and list screens; setContextClass must be
 * given an AppCompatActivity before either show method, or the casts fail.
 */
public class CKBannerAdProvider implements IEventListener {
    private static final String ADUNIT_BASE                 = "/6088/app.cracked/";
    private static final int BANNER_AD_HEIGHT               = 50;
    private static CKBannerAdProvider _instance;

    private Context context;

    private PublisherAdView mPublisherAdView;
    private PublisherAdView mPublisherListAdView;
    private long maxAdViewHeight = 0;
    private long maxListAdViewHeight = 0;

    private CKBannerAdProvider() { }
    private void initialize() { }

    public static CKBannerAdProvider getInstance() {
        // Not synchronized, so it assumes calls from the main thread only.
        if (_instance == null) {
            _instance = new CKBannerAdProvider();
        }
        return _instance;
    }

    public void setContextClass(Context c) {
        context = c;
    }

    /*
        Displays banner ad for content pages
     */
    public void showBanner(final int layoutId,
                           int viewIdToShrink,
                           String content_url,
                           final String content_type,
                           String url_domain) {

        RelativeLayout container = (RelativeLayout) ((AppCompatActivity)context).findViewById(layoutId);
        if (!Utils.app_ad) {
            // remove Ad spot and return
            if (container != null) {
                container.setVisibility(View.GONE);
            }

        } else {
            // Get a reference to the view we are hiding when showing the ad spot.
            View viewToShrink = ((AppCompatActivity)context).findViewById(viewIdToShrink);

            // most of the time, we're getting the height AFTER the ad has small, so the maxAdViewHeight will be too small.
            //    Set the view max height first, before shrinking

            if (maxAdViewHeight == 0 && viewToShrink != null) {
                maxAdViewHeight = viewToShrink.getHeight();
            }

            // Only load banner ad if the Ads view is not already visible
            if (container != null && container.getVisibility() == View.INVISIBLE) {

                mPublisherAdView = (PublisherAdView) ((AppCompatActivity)context).findViewById(R.id.adview);

                if (mPublisherAdView != null) {
                    mPublisherAdView.setAdSizes(AdSize.BANNER);

                    // Initiate a generic request to load it with an ad
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .addCustomTargeting("content_url", content_url)
                            .addCustomTargeting("content_type", content_type)
                            .build();

                    mPublisherAdView.loadAd(adRequest);

                    Log.i("mitch", "ContentBanner adRequest");
                    // The listener is attached after loadAd; that ordering depends on the ad
                    // library delivering callbacks later on the main thread.
                    mPublisherAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Code to be executed when an ad finishes loading.
                            if(Utils.DEBUG) {
                                Log.i("mitch", "ContentBanner onAdLoaded");
                            }
                            // make ad spot and its content visible
                            container.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Code to be executed when an ad request fails.
                            Log.i("Ads", "ContentBanner onAdFailedToLoad");
                        }

                        @Override
                        public void onAdOpened() {
                            // Code to be executed when an ad opens an overlay that
                            // covers the screen.
                            Log.i("Ads", "ContentBanner onAdOpened");
                        }

                        @Override
                        public void onAdLeftApplication() {
                            // Code to be executed when the user has left the app.
                            Log.i("Ads", "ContentBanner onAdLeftApplication");
                        }

                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                            Log.i("Ads", "ContentBanner onAdClosed");
                        }

                    });

                }

            }

        }
    }

    public void showListBanner(final int layoutId,
                               int viewIdToShrink,
                               String url_domain,
                               final String content_type) {

        final RelativeLayout container = (RelativeLayout) ((AppCompatActivity)context).findViewById(layoutId);
        if (!Utils.app_ad) {
            // remove Ad spot and return
            if (container != null) {
                container.setVisibility(View.GONE);
            }

        } else {

            // Get a reference to the view we are hiding when showing the ad spot.
            final View viewToShrink = ((AppCompatActivity)context).findViewById(viewIdToShrink);

            // most of the time, we're getting the height AFTER the ad has small, so the maxAdViewHeight will be too small.
            //    Set the view max height first, before shrinking
            if (maxListAdViewHeight == 0 && viewToShrink != null) {
                maxListAdViewHeight = viewToShrink.getHeight();
            }

            // Only load banner ad if the Ads view is not already visible
            if (container != null && container.getVisibility() == View.INVISIBLE) {

                final Context ctx = context;

                mPublisherListAdView = (PublisherAdView) ((AppCompatActivity)context).findViewById(R.id.adview);

                if (mPublisherListAdView != null) {

                    mPublisherListAdView.setAdSizes(AdSize.BANNER);

                    // Initiate a generic request to load it with an ad
                    PublisherAdRequest adRequest = new PublisherAdRequest.Builder()
                            .addCustomTargeting("content_url", url_domain)
                            .addCustomTargeting("content_type", content_type)
                            .build();

                    mPublisherListAdView.loadAd(adRequest);

                    mPublisherListAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            // Code to be executed when an ad finishes loading.
                            if(Utils.DEBUG) {
                                Log.i("mitch", "ListBanner onAdLoaded");
                            }
                            // The list slot becomes visible, and the content view is shortened
                            // by the 50dp banner converted to pixels.
                            container.setVisibility(View.VISIBLE);

                            if(viewToShrink != null) {
                                int adHeight = Utils.convertDp2Px(ctx, BANNER_AD_HEIGHT);
                                // A height of 0 means the view is not laid out yet, so subtracting
                                // would give a negative height.
                                if(viewToShrink.getHeight() > 0) {
                                    resizeView("CONTENT", viewToShrink, viewToShrink.getHeight() - adHeight);
                                }
                            }
                            // else we can't resize the window to remove equivalent height as the ad
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            // Code to be executed when an ad request fails.
                        }

                        @Override
                        public void onAdOpened() {
                            // Code to be executed when an ad opens an overlay that
                            // covers the screen.
                        }

                        @Override
                        public void onAdLeftApplication() {
                            // Code to be executed when the user has left the app.
                        }

                        @Override
                        public void onAdClosed() {
                            // Code to be executed when the user is about to return
                            // to the app after tapping on an ad.
                        }

                    });

                }

            }

        }

    }

    /**
     * Applies newHeight only while the view is still at least its recorded maximum, so repeated
     * loads shrink it once; with maxima of 0 it always shrinks.
     */
    private void resizeView(String viewType, View view, int newHeight) {
        boolean isChanging = true;
        switch (viewType) {
            case "LIST":
                if (view.getHeight() < maxListAdViewHeight) {
                    isChanging = false;
                }
                break;
            case "CONTENT":
                // content views must also not be smaller than the list maximum
                if (view.getHeight() < maxAdViewHeight || view.getHeight() < maxListAdViewHeight) {
                    isChanging = false;
                }
                break;
        }

        if (isChanging) {
            try {

                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = newHeight;
                view.setLayoutParams(params);

            } catch (Exception e) {
                if(Utils.DEBUG) {
                    Log.e("mitch", "[CKBannerAdProvider] ERROR resize(): " + e.toString());
                }
            }
        }
    }

    /**
     * Restores the list maximum height only when the view is below it; returns true only when the
     * height was actually set.
     */
    public boolean resetViewSize(View viewToFix) {
        if (viewToFix.getHeight() < maxListAdViewHeight) {
            try {

                ViewGroup.LayoutParams params = viewToFix.getLayoutParams();
                params.height = (int) maxListAdViewHeight;
                viewToFix.setLayoutParams(params);
                return true;

            } catch (Exception e) {
                if(Utils.DEBUG) {
                    Log.e("mitch", "[CKBannerAdProvider] ERROR resetViewSize(): " + e.toString());
                }
            }
        }
        return false;
    }

    @Override
    public void onEvent(final String action) {
        switch (action) {
            case "onCreate":
                this.initialize();
                break;
            case "onPause":
                this.onPauseHandler();
                break;
            case "onResume":
                onResumeHandler();
                break;
            case "onStop":
                this.onStopHandler();
                break;
            case "onDestroy":
                this.onDestroyHandler();
                break;
        }
    }

    private void onPauseHandler() { }

    private void onResumeHandler() { }

    private void onStopHandler() { }

    /**
     * Releases both ad views; the references are kept, so a later show call finds fresh views via
     * findViewById.
     */
    private void onDestroyHandler() {

        if (mPublisherAdView != null) {
            mPublisherAdView.destroy();
        }
        if (mPublisherListAdView != null) {
            mPublisherListAdView.destroy();
        }

    }

}
