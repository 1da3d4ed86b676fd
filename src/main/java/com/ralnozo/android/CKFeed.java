/*
 * Builds a feed URL from a content type and a parameter map, fetches it as JSON through a shared
 * Volley request queue, and hands the parsed result to a CKDownloadListener. get saves the
 * context, listener, type, params and cache mode in fields, resolves the URL with
 * getFeedUrlFromContentType, and starts download only when both the URL and the listener are
 * non-null. download sends an Access-Token header taken from stored preferences plus a Cookie
 * header, then queues the request. A success goes through ResponseListener and parseFeed to
 * CKFeedParserFactory. A failure goes to errorHandler, which reports null unless the cache mode is
 * "cache-update".
 */
package com.ralnozo.android;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralnozo.android.lite.Prefs;
import com.ralnozo.android.lite.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CKFeed {

	/**
	 * Sent as the Cookie header on every request; download appends the session id to it for
	 * comment URLs ordered by user.
	 */
	private final String COOKIE = "dmp=desktop:default; domain=.feedsite.example";
	/**
	 * Per-attempt timeout of 15000 ms given to DefaultRetryPolicy, combined with Volley's default
	 * retry count and backoff multiplier.
	 */
	private final int SOCKET_TIMEOUT_MS = 15000;
	
	private CKDownloadListener listener;
	
	/**
	 * Set by get; download and readFromAssets both dereference it, so calling either before get
	 * throws NullPointerException.
	 */
	public Context context;
	private String feedUrl;
	private String contentType;
	private HashMap<String, String> feedParams;
	/**
	 * Only the value "cache-update" changes behaviour, by making errorHandler silent; get replaces
	 * a null argument with "cache".
	 */
	private String cacheControl = "cache";
		
	public CKFeed() {
	}
	
	public void setContentType(String content_type) {
		contentType = content_type;
	}
	
	public void setListener(CKDownloadListener downloadListener) {
		listener = downloadListener;
	}
	
	/**
	 * cache_control only affects error reporting, since whether Volley caches a request is decided
	 * from the URL in download. A type that matches no case gives a null URL, so nothing is sent
	 * and the listener is never called.
	 */
	public void get(Context ctx, CKDownloadListener downloadListener, String content_type, HashMap<String, String> params, String cache_control) {
		context = ctx;
		listener = downloadListener;
		contentType = content_type;
		feedParams = params;
		cacheControl = cache_control == null ? "cache" : cache_control;
		
		feedUrl = getFeedUrlFromContentType(content_type, params);
		
		// Nothing is sent when the listener is null, so calling setListener alone never starts a
		// download.
		if (feedUrl != null && listener != null) {
			download();
		}
	}
	
		/**
		 * Matches contentType case-insensitively and fills the braces of a fixed URL template with
		 * values from params; unknown types return null. Most cases read params without checking
		 * for the key, so a missing key gives null and String.replace throws NullPointerException;
		 * only "category" tolerates missing keys. Example: "Home" with page "2" selects the
		 * homenew template and yields a URL containing page=2&device=android.
		 */
		public String getFeedUrlFromContentType(String contentType, HashMap<String, String> params) {
			String feed = null;

			switch (contentType.toLowerCase()) {
			case "content":
				feed = "https://www.feedsite.example/feeds/v2/content/?format=json&recommended=true&content_type={content_type}&content_id={content_id}"
						.replace("{content_type}", params.get("content_type"))
						.replace("{content_id}", params.get("content_id"))
						.replace("{device}", params.get("device"));
				break;
			case "home":
				feed = "https://www.feedsite.example/feeds/v2/homenew/?format=json&full=false&recommended=false&num=15&page={page}&device=android"
						.replace("{page}", params.get("page"));
				break;
			case "articles":
				feed = "https://www.feedsite.example/feeds/articles/?num=15&page={page}&format=json&full=false&recommended=false&device=android"
						.replace("{page}", params.get("page"));
				break;
			case "viral":
				feed = "https://www.feedsite.example/feeds/viral/?page={page}&num=10&format=json&full=false&recommended=false&device=android"
						.replace("{page}", params.get("page"));
				break;
			case "videos":
				feed = "https://www.feedsite.example/feeds/videos/?page={page}&num=15&format=json&full=false&recommended=false&device=android"
						.replace("{page}", params.get("page"));
				break;
			case "flashback":
				feed = "https://www.feedsite.example/feeds/flashback/?format=json&full=false&num=15&daysback=365&recommended=false&device=android";
				break;
			case "random":
				feed = "https://www.feedsite.example/feeds/v2/random/?format=json&cache=false&recommended=false&device=android";
				break;
			case "columnists":
				// An empty user_id removes the whole user_id parameter from the query, while a
				// non-empty one is substituted. CKFeedUpdater passes "", so its cache key is the
				// unfiltered columnists URL.
				String user_id = params.get("user_id");
				feed = user_id.length() > 0 ? 
						"https://www.feedsite.example/feeds/columnists/?num=15&format=json&page={page}&full=false&recommended=false&user_id={user_id}&device=android"
							.replace("{user_id}", user_id)
							.replace("{page}", params.get("page")) 
						: "https://www.feedsite.example/feeds/columnists/?num=15&format=json&page={page}&full=false&recommended=false&user_id={user_id}&device=android"
							.replace("&user_id={user_id}", "")
							.replace("{page}", params.get("page"));
				break;
			case "personalexperience":
				feed = "https://www.feedsite.example/feeds/personalexperiences/?limit=15&page={page}&format=json&full=false&recommended=false&device=android"
						.replace("{page}", params.get("page"));
				break;
			case "category":
				// check if required params are available
				String feedId = null;
				String page = null;
				try {
					if (params.containsKey("id")) feedId = params.get("id");
					if (params.containsKey("page")) page = params.get("page");
					// A missing id or page returns null rather than throwing, which makes get skip
					// the download.
					if (feedId == null || page == null) {
						feed = null;
						break;
					}
				} catch (Exception e) {
					break;
				}
				feed = "https://www.feedsite.example/feeds/category/?id={id}&page={page}&format=json&limit=15&recommended=false&content_type[]=article&content_type[]=blog&content_type[]=photoshop&content_type[]=video&content_type[]=personalexperience&device=android"
						.replace("{id}", feedId)
						.replace("{page}", page);
				break;
			case "photoplasties":
				feed = "https://www.feedsite.example/feeds/photoplasties/?format=json&page={page}&full=true&limit=15&device=android&recommended=false"
						.replace("{page}", params.get("page"));
				break;
			case "photoplasty":
				feed = "https://www.feedsite.example/feeds/photoplasties/?format=json&id={content_id}&full=true&recommended=true&device=android"
						.replace("{content_id}", params.get("content_id"));
				break;
			case "pictofacts":
				feed = "https://www.feedsite.example/feeds/pictofacts/?format=json&page={page}&full=true&limit=15&device=android&recommended=false"
						.replace("{page}", params.get("page"));
				break;
			case "pictofact":
				feed = "https://www.feedsite.example/feeds/pictofacts/?format=json&id={content_id}&full=true&recommended=true&device=android"
						.replace("{content_id}", params.get("content_id"));
				break;
			case "quickfixes":
				feed = "https://www.feedsite.example/feeds/quickfixes/?format=json&page={page}&num=15&full=false&recommended=false&device=android"
						.replace("{page}", params.get("page"));
				break;
			case "craptions":
				feed = "https://www.feedsite.example/feeds/craptions/?format=json&full=true&device=android";
				break;
			case "comments":
				// Needs all eight keys in params. The resulting URL contains "comment", so
				// download turns off Volley caching for it, and order_by=user switches the Cookie
				// header.
				feed = "https://www.feedsite.example/comment/?action={action}&content_type={content_type}&content_id={content_id}&last_id={last_id}&page={page}&order_by={order_by}&profanity={profanity}&format={format}&device=android"
						.replace("{content_type}", params.get("content_type"))
						.replace("{content_id}", params.get("content_id"))
						.replace("{action}", params.get("action"))
						.replace("{page}", params.get("page"))
						.replace("{last_id}", params.get("last_id"))
						.replace("{order_by}", params.get("order_by"))
						.replace("{profanity}", params.get("profanity"))
						.replace("{format}", params.get("format"));
				break;
			
		}
		return feed;
	}
	
	/**
	 * Looks up HttpResponseCache by reflection and invokes flush, then close, as static calls; any
	 * Exception from the lookup or the invocation is swallowed.
	 */
	public void close() {
		try {
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("flush", File.class, long.class)
				.invoke(null);
			Class.forName("android.net.http.HttpResponseCache")
				.getMethod("close", File.class, long.class)
				.invoke(null);
		} catch (Exception e) {
			// failures are ignored
		}
	}
	
		/**
		 * Relies on get having set feedUrl, context and listener. The headers map is built once
		 * and returned by the request's getHeaders override, so every retry attempt sends the same
		 * headers.
		 */
		private void download() {
			if (Utils.DEBUG) {
				Log.d("ckdebug", "[CKFeed] download feed: " + feedUrl);
			}
			
			try {
				@SuppressWarnings("unused")
				URL uri = new URL(feedUrl);
			} catch (MalformedURLException e) {
				errorHandler();
			}

			// add session headers to the request
			String ssid = Prefs.get(context).getString("SSID", null);
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Access-Token", ssid);
			// Only comment URLs built with order_by=user take this branch: Utils.getUserInfo is
			// called, and the SSID is appended as a phpbb3 session cookie.
			if (feedUrl.contains("order_by=user")) {
				Utils.getUserInfo(context);
				// add phpbb cookie so we can select by user
				String alt_cookie = COOKIE + "; phpbb3_i4ndx_sid=" + ssid;
				headers.put("Cookie", alt_cookie);
			} else {
				headers.put("Cookie", COOKIE);
			}
			
			JsonObjectRequest request = new JsonObjectRequest(
					Request.Method.GET, 
					feedUrl, 
					null,
	                new ResponseListener(listener), 
	                new Response.ErrorListener() {
	                	@Override
	                	public void onErrorResponse(VolleyError error) {
	                		if (Utils.DEBUG) {
	                			Log.e("ckdebug", "[CKFeed] DOWNLOAD ERROR: " + error.toString());
	                		}
	                		errorHandler();
	                	}
	                }) {
	                	/**
	                	 * Used for cookies
	                	 */
	                	@Override
	                	public Map<String, String> getHeaders() throws AuthFailureError {
	                		return headers;
	                	}
	                };
				// These are substring checks, so any URL containing "random" or "comment" (the
				// random and comments types) bypasses Volley's cache. Every other feed can be
				// stored in the cache, and CKFeedUpdater reads those entries back by URL.
				if (feedUrl.contains("random") || feedUrl.contains("comment")) {
					request.setShouldCache(false);
				}
				request.setRetryPolicy(new DefaultRetryPolicy(SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				 // Access the RequestQueue through your singleton class.
				CKVolley.getInstance(context.getApplicationContext()).addToRequestQueue(request);
		}
		
		/**
		 * Captures the listener when the request is built, so a later setListener on this CKFeed
		 * does not redirect a response that is already in flight.
		 */
		class ResponseListener implements Response.Listener<JSONObject> {
			private CKDownloadListener downloadListener;
			
			public ResponseListener(CKDownloadListener downloadListener) {
				this.downloadListener = downloadListener;
			}

			@Override
			public void onResponse(JSONObject response) {
				// download is complete -- parse returned JSON into a CKFeedContentObject and return it to the listener
				CKFeedContentObject feedObject = parseFeed(response);
				// A null feedObject (JSON without the item array, or zero items) is still
				// delivered. This ignores cacheControl, unlike errorHandler, so "cache-update"
				// callers do get null for parse failures.
				if (downloadListener != null) {
					downloadListener.downloadListener(feedObject);
				}
			}
			
		}
		
		/**
		 * Uses the contentType field, not the type baked into the URL, so calling setContentType
		 * after get changes how a pending response is parsed.
		 */
		private CKFeedContentObject parseFeed(JSONObject feed) {
			// send JSON to the parser factory and get content object
			CKFeedParserFactory parser = new CKFeedParserFactory();
			CKFeedContentObject content = parser.factory(feed, contentType);
			return content;
		}
		
		/**
		 * In "cache-update" mode a network failure produces no callback at all, so a caller
		 * chaining work from the callback gets no signal for that download.
		 */
		private void errorHandler() {
			if (!cacheControl.equals("cache-update")) {
				listener.downloadListener(null);
			}
		}
		
		/**
		 * Convenience method to read a text file from the assets.
		 * @throws IOException if the file isn't available
		 * @param fileName
		 * @return the file contents without line breaks
		 */
    	public String readFromAssets(String fileName) throws IOException {
    		// Joins lines with no separator, so "a" and "b" on two lines become "ab"; needs the
    		// context set by an earlier get.
    		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));    
    		StringBuilder sb = new StringBuilder();
    	    String mLine = reader.readLine();
    	    while (mLine != null) {
    		    sb.append(mLine);
    	       	mLine = reader.readLine(); 
    	    }
    	    reader.close();
    	    return sb.toString();
    	}
	
}
