package com.ralnozo.android;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder for a single Volley request queue.
 */
public class CKVolley {
	private static CKVolley mInstance;
    /**
     * Static, and kept from the first getInstance call; later contexts passed to getInstance are
     * ignored.
     */
    private static Context ctx;
    private RequestQueue mRequestQueue;
    
    private CKVolley(Context context) {
    	ctx = context;
        mRequestQueue = getRequestQueue();
    }
    
    public static synchronized CKVolley getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new CKVolley(context); 
        }
        
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Built from the application context so the queue does not hold an Activity.
            // The stack's rewriter sends the content hosts to the feeds.url system property when set.
            mRequestQueue = Volley.newRequestQueue(ctx.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return CKVolley.rewriteUrl(originalUrl);
                }
            }));
        }
        
        return mRequestQueue;
    }

    /**
     * With the system property feeds.url set (e.g. http://127.0.0.1:8089/), a URL on one of the
     * content hosts goes to that base instead, keeping its path and query; otherwise it stands.
     */
    public static String rewriteUrl(String url) {
        String base = System.getProperty("feeds.url");
        if (base == null || base.isEmpty() || url == null) return url;
        if (!base.endsWith("/")) base = base + "/";
        return url.replaceFirst("^https?://(www\\.feedsite\\.example|www\\.humor-feeds\\.example|www\\.feedhost\\.example)(:\\d+)?(/|$)",
                java.util.regex.Matcher.quoteReplacement(base));
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    /**
     * The cast assumes the queue was built with Volley's default disk cache.
     */
    public DiskBasedCache getCache() {
        return (DiskBasedCache) mRequestQueue.getCache();
    }

    public void clearCache() {
        DiskBasedCache cache = getCache();
        cache.clear();
    }

    public void invalidateCacheForKey(String key) {
        try {
            DiskBasedCache cache = getCache();
            // The true argument removes the entry completely rather than only marking it for
            // refresh. The finally block logs success even when an exception was caught.
            cache.invalidate(key,true);
        } catch (Exception e) {
            Log.e("ckdebug","ERROR invalidateCacheForKey: " + e.toString());
        } finally {
            Log.d("ckdebug","Cache invalidated for KEY:" + key);
        }
    }
}
