package com.ralnozo.android;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ralnozo.android.lite.Utils;

import java.util.HashMap;
import java.util.Map;

/**
 * CKListAdProvider
 *
 * CKListAdProvider is a singleton. getInstance() will always return the single instance.
 * Lifecycle events are forwarded through onEvent().
 */
public class CKListAdProvider implements IEventListener {
    /**
     * Created lazily by getInstance without synchronisation, so the first call is expected on a
     * single thread.
     */
    private static CKListAdProvider _instance = null;

    private Context context;
    private CKListAdProviderListener mAdListener;
    /** The screens that use list ads, by the name they registered with. */
    private Map<String, Context> screens = new HashMap<String, Context>();
    private PublisherAdView mAdView;
    private boolean isAdAvailable = false;
    private boolean savedIsAdAvailable = false;

    private CKListAdProvider() {

    }

    private void initialize() {

    }

    public static CKListAdProvider getInstance() {
        if (_instance == null) {
            _instance = new CKListAdProvider();
        }

        return _instance;
    }

    /**
     * Stores the context and then immediately issues a request with no ad string.
     */
    public void setContextClass(Context ctx) {
        context = ctx;
        requestAds(null);
    }

    /**
     * Registers a screen under its name (e.g. "Articles") and requests an ad for it.
     */
    public void setContextClass(Context ctx, String name) {
        screens.put(name, ctx);
        setContextClass(ctx);
    }

    /**
     * Drops the screen registered under name; with none left the loaded ad is released.
     */
    public void removeAdProvider(String name) {
        if (screens.remove(name) == context) {
            context = screens.isEmpty() ? null : screens.values().iterator().next();
        }
        if (screens.isEmpty()) {
            destroy();
        }
    }

    /** True once an ad has loaded and can be placed in a list. */
    public boolean getIsAdAvailable() {
        return isAdAvailable;
    }

    public void onSaveInstanceState() {
        savedIsAdAvailable = isAdAvailable;
    }

    public void onRestoreInstanceState() {
        isAdAvailable = savedIsAdAvailable;
    }

    public void setListener(CKListAdProviderListener listener) {
        mAdListener = listener;
    }

    /**
     * Loads a banner-sized list ad when ads are on; when it has loaded, getIsAdAvailable turns
     * true. With ads off no ad is available.
     */
    public void requestAds(@Nullable String adString) {
        if (!Utils.app_ad || context == null) {
            isAdAvailable = false;
            return;
        }
        if (mAdView == null) {
            mAdView = new PublisherAdView(context.getApplicationContext());
            mAdView.setAdSizes(AdSize.BANNER);
        }
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                isAdAvailable = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                isAdAvailable = false;
            }
        });
        mAdView.loadAd(new PublisherAdRequest.Builder().build());
    }

    /**
     * Only "onCreate", "onResume" and "onPause" have handlers; any other event type is ignored.
     */
    @Override
    public void onEvent(String eventType) {
        switch (eventType) {
            case "onCreate":
                initialize();
                break;
            case "onResume":
                onResumeHandler();
                break;
            case "onPause":
                onPauseHandler();
                break;
            default:
        }
    }

    private void onPauseHandler() {

    }

    private void onResumeHandler() {

    }

    public void destroy() {
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        isAdAvailable = false;
    }
}
