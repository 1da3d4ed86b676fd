/*
 * Runs as a background service that, for each intent and only over Wi-Fi, refreshes six feeds in
 * turn and, if any changed, posts one notification naming them. runUpdate walks feedList using
 * loadingIndex. For each feed it builds the page-1 URL and snapshots the current Volley cache
 * bytes for it into cacheList. It downloads only when there is no cache entry or the entry has
 * expired, and skips fresh entries by recursing. The service is its own CKDownloadListener:
 * downloadListener compares the new cache bytes with the snapshot, records changed names in
 * updateList, and calls runUpdate again, so the downloads run one after another.
 */
package com.ralnozo.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;
import com.ralnozo.android.lite.CKListView;
import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CKFeedUpdater extends IntentService implements CKDownloadListener {

	public static final int NOTIFICATION_ID = 1; 
	
	private CKFeed feed;
	private Context context;
	/**
	 * Sets the update order. Every name must be a type that getFeedUrlFromContentType handles with
	 * only page and user_id in the map, which holds for these six.
	 */
	private ArrayList<String> feedList = new ArrayList<String>(Arrays.asList("home", "articles", "columnists", "personalexperience", "photoplasties", "videos"));
	private ArrayList<String> updateList = new ArrayList<String>();
	/**
	 * Holds at most one array: runUpdate clears it for each feed before adding that feed's old
	 * cache data.
	 */
	private ArrayList<byte[]> cacheList = new ArrayList<byte[]>();
	/**
	 * Incremented before the download starts, so the callback finds the feed being processed at
	 * loadingIndex - 1.
	 */
	private int loadingIndex;
	
	
	public CKFeedUpdater() { 
	    super(CKFeedUpdater.class.getName());
	}
	
	public CKFeedUpdater(String name, Context context) {
		super(name);
		this.context = context;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("ckdebug", "\n********************************************* START UPDATE **************************************************");
		if (Utils.isWiFiConnected(this)) {
			// Resetting these here lets repeated intents reuse the same service instance;
			// cacheList is reset per feed inside runUpdate.
			loadingIndex = 0;
			updateList.clear();
			runUpdate();
		} else {
			Log.d("ckdebug", "**************** END UPDATE - NO WIFI ********************");
		}
	}
	
	private void runUpdate() {
		if (loadingIndex >= feedList.size()) {
			Log.d("ckdebug", "[CKFeedUpdater] " + updateList.size() + " feeds have been updated\n");
			Log.d("ckdebug", "******************************** END UPDATE - ALL FEEDS HAVE BEEN UPDATED ********************************\n");
			if (updateList.size() > 0) {
				sendNotification();
			}
			
			feed = null;
		} else {
			feed = new CKFeed();
			// start download
			String feedName = feedList.get(loadingIndex);
			Log.d("ckdebug", "[CKFeedUpdater] running update for " + feedName);
			HashMap<String, String> map = new HashMap<String, String>();
			int page = 1;
			map.put("page", String.valueOf(page));
			map.put("user_id", "");
			cacheList.clear();
			DiskBasedCache cache = CKVolley.getInstance(getApplicationContext()).getCache();
			// The key is the exact URL CKFeed will request, for example the homenew URL with
			// page=1 for "home", so it matches the cache entry Volley stores for that GET.
			String key = feed.getFeedUrlFromContentType(feedName, map);
			Cache.Entry entry = cache.get(key);
			loadingIndex++;
			if (entry != null) {
				cacheList.add(entry.data);
				// An expired entry triggers a download in "cache-update" mode, where a network
				// failure produces no callback. An unexpired entry counts as current, and the next
				// feed starts at once without a network call.
				if (entry.isExpired()) {
					feed.get(this, this, feedName, map, "cache-update");
				} else {
					runUpdate();
				}
			} else {
				feed.get(this, this, feedName, map, "cache-update");
			}
		}
	}
	
	/**
	 * Posts (or replaces) the notification NOTIFICATION_ID naming the updated feeds; tapping it
	 * opens the home screen.
	 */
	private void sendNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String channelId = "feed_updates";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(channelId, getString(R.string.feed_update_title), NotificationManager.IMPORTANCE_LOW));
		}
		Intent intent = new Intent(this, CKListView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("content_type", "Home");
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new NotificationCompat.Builder(this, channelId)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(getString(R.string.feed_update_title))
				.setContentText(getString(R.string.feed_update_text, TextUtils.join(", ", updateList)))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build();
		manager.notify(NOTIFICATION_ID, notification);
	}

	@Override
	public void downloadListener(CKFeedContentObject content) {
		String updatedFeedName = feedList.get(loadingIndex - 1);
		
		// A null content (unparseable or empty feed) counts as not updated, and the size check
		// caps updateList at the number of feeds.
		if (updatedFeedName != null && content != null && updateList.size() < feedList.size()) {
			// check if the downloaded data is the same as what we have in the caches
			boolean updated = true;
			int page = 1;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			map.put("user_id", "");
			DiskBasedCache cache = CKVolley.getInstance(getApplicationContext()).getCache();
			// Reads the entry Volley has just stored for the same URL. If its bytes equal the
			// pre-download snapshot the feed is unchanged; with no snapshot (nothing cached
			// before), any successful download counts as updated.
			String key = feed.getFeedUrlFromContentType(updatedFeedName, map);
			Cache.Entry entry = cache.get(key);
			for (int i=0; i<cacheList.size(); i++) {
				if (Arrays.equals(cacheList.get(i), entry.data)) {
					updated = false;
					break;
				}
			}
			if (updated) {
				updateList.add(updatedFeedName);
				Log.d("ckdebug", "updated feed: " + updatedFeedName);
			}
		} else {
			Log.d("ckdebug", updatedFeedName + " not updated");
		}
		// Continues the chain from the callback, so each feed's download starts only after the
		// previous one has reported.
		runUpdate();
	}
	
}
