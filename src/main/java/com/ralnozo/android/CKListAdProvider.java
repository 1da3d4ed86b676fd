package com.ralnozo.android;

import android.content.Context;
import android.support.annotation.Nullable;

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

    public void setListener(CKListAdProviderListener listener) {
        mAdListener = listener;
    }

    public void requestAds(@Nullable String adString) {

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

    }
}
