/*
 * Loads Google Mobile Ads publisher banners in the medium-rectangle size into content screens.
 * Each ad request carries targeting values built from the content's type, id and URL. Callers get
 * the single shared instance through getInstance and hand it the current activity through
 * setContextClass. They then ask it to fill a layout's ad view; when the app-wide ad flag is off,
 * it hides that layout instead. Lifecycle event names arrive through onEvent and are routed to
 * handler methods.
 */
package com.ralnozo.android;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.lang.ref.WeakReference;

public class CKContentAdProvider implements IEventListener {
    /**
     * Held weakly so that the provider, kept reachable by the static instance, does not stop a
     * destroyed activity from being garbage-collected; get() returns null once the activity has
     * been collected.
     */
    private WeakReference<Context> context;
    private static CKContentAdProvider _instance;
    /**
     * Prefix of the ad unit path; the content type is appended to it to form the unit id, so type
     * "blog" gives this prefix followed by "blog".
     */
    private static final String ADUNIT_BASE = "/NETWORK_CODE/AD_UNIT/";

    private CKContentAdProvider() {
    }

    private void initialize() {
    }

    /**
     * Created lazily on the first call; every later call returns that same object, so the context
     * set through setContextClass is shared by all callers.
     */
    public static CKContentAdProvider getInstance() {
        if (_instance == null) {
            _instance = new CKContentAdProvider();
        }
        return _instance;
    }

    /**
     * Must be called before show300x250AdUnit, which reads this reference; calling it again
     * replaces the stored activity.
     */
    public void setContextClass(Context ctx) {
        context = new WeakReference<Context>(ctx);
    }

    /**
     * Looks up the RelativeLayout by layoutId in the current activity and loads a medium-rectangle ad
     * into its adviewMedium child. container and index are not used here.
     */
    public void show300x250AdUnit(final int layoutId, final String url, final String type, final String id, @Nullable LinearLayout container, @Nullable Integer index) {
        // The stored context must be an AppCompatActivity that has not been collected; a layout id
        // that is not found yields null, and both branches below then do nothing more.
        RelativeLayout relativeLayout = (RelativeLayout)((AppCompatActivity)context.get()).findViewById(layoutId);

        if (!Utils.app_ad) {
            // ads disabled, hide ad space
            if (relativeLayout != null) {
                relativeLayout.setVisibility(View.GONE);
            }
        } else {

            if (relativeLayout != null) {

                // The ad view is looked up inside the given layout, so each ad slot layout must
                // contain a PublisherAdView with the id adviewMedium.
                final PublisherAdView adView = (PublisherAdView) relativeLayout.findViewById(R.id.adviewMedium);

                if (adView == null) {
                    Log.e("devlog", "mPublisherAdView = null");
                } else {
                    // The unit id is set only when the view has none, so a view reused for another
                    // content type keeps the unit from its first call.
                    if (adView.getAdUnitId() == null) {
                        adView.setAdUnitId(ADUNIT_BASE + type);
                    }
                    adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);

                    String art = "art";
                    String artval = "";
                    String cType = "ctype";
                    String cTypeVal = "";

                    // A null type makes the string switch throw NullPointerException; it is caught
                    // below, both targeting values keep their initial values, and the request is
                    // still built and loaded.
                    try {

                        // Maps the content type to a category value and an id prefix: type "blog"
                        // with id "42" gives ctype "columnists" and art "col42", and an unlisted
                        // type such as "video" gives "articles" and "art42".
                        switch (type) {
                            case "personalexperience":
                                cTypeVal = "personalexperience";
                                artval = "pe"+id;
                                break;
                            case "photoshop":
                                cTypeVal = "photoshopcontest";
                                artval = "photo"+id;
                                break;
                            case "photoplasty":
                                cTypeVal = "photoshopcontest";
                                artval = "photo"+id;
                                break;
                            case "blog":
                                cTypeVal = "columnists";
                                artval = "col"+id;
                                break;
                            default:
                                cTypeVal = "articles";
                                artval = "art"+id;
                                break;
                        }
                    } catch (Exception e) {
                        if (Utils.DEBUG) {
                            Log.e("devlog", "[ContentAdProvider] AD TARGETING ERROR: " + e.toString());
                        }
                    }

                    // Four key-value pairs go with the request: the derived ctype and art values,
                    // plus the raw url and type passed through unchanged.
                    final PublisherAdRequest adRequest = new PublisherAdRequest.Builder().addCustomTargeting(cType, cTypeVal).addCustomTargeting(art, artval).addCustomTargeting("content_url", url).addCustomTargeting("content_type", type).build();

                    adView.loadAd(adRequest);

                    adView.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            if (Utils.DEBUG) {
                                Log.i("devlog", "300x250 onAdLoaded");
                            }
                        }
                        @Override
                        public void onAdClosed() {
                        }
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                        @Override
                        public void onAdLeftApplication() {
                        }
                        @Override
                        public void onAdOpened() {
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onEvent(String event) {
        // Event names are matched exactly and case-sensitively against the string the sender
        // passes; any other name is ignored.
        switch (event) {
            case "onPause":
                onPauseHandler();
                break;
            case "onResume":
                onResumeHandler();
                break;
            case "onCreate":
                initialize();
                break;
            case "onDestory":
                onDestroyHandler();
                break;
        }
    }
    private void onPauseHandler() {
    }
    private void onResumeHandler() {
    }
    private void onDestroyHandler() {
    }
}
