/*
 * Keeps the bookmarked feed items in one static list shared across the app, saves that list as a
 * serialized file in the cache dir, and keeps it in step with a remote favorites service while
 * Utils.isLoggedIn is true. Local adds and removals rewrite the file and push the change.
 * syncFromRemote fetches the remote list through CKCrackedConnect, whose handler callback merges
 * it with addRemoteFavorites and then notifies the calling screen. The static context must be set,
 * and must be an Activity, before writing or syncing. readFile loads the saved list on a
 * background thread.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralnozo.android.ArticleContentObject;
import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKFeedContentObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkManager {

	/**
	 * The one list used by every method; BookmarksTask replaces this reference as a whole rather
	 * than adding to it.
	 */
	static List<CKBaseFeedItem> bookmarks = new ArrayList<CKBaseFeedItem>();
	public static Context context = null;
	static Boolean read = false;
	/**
	 * True while addRemoteFavorites merges a response, so addToFavorites skips a push for each
	 * item and a single push is made at the end.
	 */
	private static Boolean addingRemoteBookmarks = false;
	private static final String FILENAME = "bookmarks";
	private static String rootDir;
	/**
	 * bookmarkPage rises by one for each non-empty response that is merged, and maxBookmarkPage is
	 * taken from the response's "pages" field.
	 */
	private static int bookmarkPage = 1;
	private static int maxBookmarkPage = 1;

	public static int getBookmarkPage(){return bookmarkPage;}
	public static int getMaxBookmarkPage(){return maxBookmarkPage;}

	/**
	 * Pushes the local list, then fetches and merges the remote one; the caller name "null"
	 * matches neither branch in addRemoteFavorites, so no screen is notified.
	 */
	static void syncFavorites(Context cxt){
		if(Utils.isLoggedIn) {
			syncToRemote(cxt);
			final Context context = cxt;
			Handler.Callback callback = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						addRemoteFavorites((JSONObject) msg.obj, "null", context);
					}
					return true;
				}
			};
			Handler handler = new Handler(callback);
			CKCrackedConnect conn = new CKCrackedConnect(((Activity) context).getApplication(), handler);
			conn.getRemoteFavorites();
		}
	}

	private static void syncDeleteFromRemote(List<String> ids, List<String> types){

		Handler.Callback callback = new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {

				}

				return true;
			}
		};

		try {
			Handler handler = new Handler(callback);
			CKCrackedConnect conn = new CKCrackedConnect(((Activity)context).getApplication(), handler);
			conn.deleteRemoteFavorites(ids, types);
		} catch (Exception e) {
		}
	}

	/**
	 * Sends the ids and types of all non-null bookmarks in one call, and does nothing when logged
	 * out or the list is empty; errors while creating the connection are dropped, and the reply is
	 * not acted on.
	 */
	static void syncToRemote(Context context){

		int size = bookmarks.size();
		if(Utils.isLoggedIn && size > 0){
			List<String> ids = new ArrayList<String>();
			List<String> types = new ArrayList<String>();

			for(int j = 0; j < size; j++){
				CKBaseFeedItem item = bookmarks.get(j);
				if(item != null) {
					ids.add(item.contentId);
					types.add(item.contentType);
				}
			}

			if(ids.size() > 0) {
				Handler.Callback callback = new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						if (msg.arg1 == 1) {

						}

						return true;
					}
				};

				try {
					Handler handler = new Handler(callback);
					CKCrackedConnect conn = new CKCrackedConnect(((Activity) context).getApplication(), handler);
					conn.setRemoteFavorites(ids, types);
				} catch (Exception e) {
				}
			}
		}

	}

	public static void syncFromRemote(Context cxt, String call){

		if(Utils.isLoggedIn) {

			final Context context = cxt;
			final String caller = call;
			Handler.Callback callback = new Handler.Callback() {
				public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						addRemoteFavorites((JSONObject) msg.obj, caller, context);
					} else {
						if (Utils.DEBUG) Log.e("cklog", "[BookmarkManager] syncFromRemote() FAILED: " + msg.arg2);
					}
					return true;
				}
			};

			Handler handler = new Handler(callback);
			CKCrackedConnect conn = new CKCrackedConnect(((Activity) context).getApplication(), handler);
			conn.getRemoteFavorites();
		}
	}

	/**
	 * Each item in the "data" array goes through addToFavorites, which skips ids already present,
	 * so merging the same page twice adds nothing. A JSON error stops the merge partway, but the
	 * caller is still notified and the list is still pushed.
	 */
	static void addRemoteFavorites(JSONObject json, String caller, Context context){
		if(Utils.isLoggedIn) {
			addingRemoteBookmarks = true;
			try {
				JSONArray arr = json.getJSONArray("data");
				CKFeedContentObject contentObject = new ArticleContentObject(arr, null);
				int itemCount = contentObject.getItemCount();

				for (int i = 0; i < itemCount; i++)
					addToFavorites(contentObject.getFeedItem(i));

				if (Utils.DEBUG) Log.d("cklog", "[BookmarkManager] addRemoteFavorites(): count=" + itemCount + " page=" + bookmarkPage);

				if (itemCount > 0) {
					bookmarkPage++;
					maxBookmarkPage = (Integer) json.get("pages");
				}
			} catch (JSONException e) {
				Log.e("cklog", "addRemoteFavorites: " + e.toString());
			}

			// caller must be non-null; "favorites" refreshes a CKListView and "login" finishes a
			// Login screen.
			if (caller.equals("favorites")) {
                try {
                    ((CKListView)context).updateFavorites();
                } catch(Exception e){
					Log.e("cklog", "[BookmarkManager] " + e.toString());
				}
			} else if (caller.equals("login")) {
                try {
					((Login) context).endLogin();
				} catch(Exception e){
					Log.e("cklog", "[BookmarkManager] " + e.toString());
				}
			}

			addingRemoteBookmarks = false;
            syncToRemote(context);
		}
	}

	/**
	 * Returns false when the id is already bookmarked, and also when the list is non-empty and the
	 * item has no title; on an empty list any item is added. Each success rewrites the whole file.
	 */
	static Boolean addToFavorites(CKBaseFeedItem item) {
		int size = bookmarks.size();

		if (size > 0) {
			for (int i = 0; i < size; i++) {
				CKBaseFeedItem feedItem = bookmarks.get(i);
				if(compareStrings(feedItem.contentId, item.contentId)) return false;
				if(item.title == null) return false;
			}

		}

		bookmarks.add(item);
        writeFile();
		if(!addingRemoteBookmarks) syncToRemote(context);
		return true;
	}

	static boolean isFavorite(String contentId){
		int size = bookmarks.size();
		if(size > 0) {
			for(int i = 0; i < size; i++){
				CKBaseFeedItem item = bookmarks.get(i);
				if(item.contentId.equals(contentId)) return true;
			}
		}
		return false;
	}

	/**
	 * Removes the first item with the id, rewrites the file and asks the server to delete it.
	 * Returns the removed index, or 0 when nothing matched, so a result of 0 does not tell these
	 * two cases apart.
	 */
	static int removeFromFavorites(String contentId) {
		int index = 0;
		int size = bookmarks.size();
		CKBaseFeedItem item = null;
		for(int i = 0; i < size; i++){
			item = bookmarks.get(i);
			if(item.contentId.equals(contentId)){
				bookmarks.remove(i);
				index = i;
    			writeFile();
				break;
			}
		}

		// Only sync the delete when the loop actually matched an item
		if(item != null && item.contentId.equals(contentId)) {
			List<String> ids = new ArrayList<String>();
			ids.add(item.contentId);
			List<String> types = new ArrayList<String>();
			types.add(item.contentType);
			syncDeleteFromRemote(ids, types);
		}

		return index;
	}

	static List<CKBaseFeedItem> getFavoritesFeed() {
		// An empty list starts a remote fetch and is returned at once; fetched items arrive later,
		// when updateFavorites is called on the context.
		if(bookmarks.size() == 0) syncFromRemote(context, "favorites");
		return bookmarks;
	}

	private static Boolean compareStrings(String string1, String string2){
		return string1.equals(string2);
	}

	/**
	 * Serializes the whole list into the app cache dir. It does nothing until context is set.
	 */
	static void writeFile(){
		// Resolved once and cached; while context is null it stays null, and the next call tries
		// again.
		if(rootDir == null) rootDir = getRootDir();

		if(rootDir != null) {
			File outFile = new File(rootDir);
			// mkdirs returns false when the directory already exists, so the isDirectory test
			// covers that case.
			if (outFile.mkdirs() || outFile.isDirectory()) {

				File bookmarksFile = new File(rootDir, FILENAME);

				try {
					if(!bookmarksFile.exists()) bookmarksFile.createNewFile();
					// The whole list is rewritten each time. Its items must be Serializable, or
					// writeObject throws an IOException, which is logged.
					OutputStream fos = new BufferedOutputStream(new FileOutputStream(bookmarksFile));
					try {
						ObjectOutputStream out = new ObjectOutputStream(fos);
						out.writeObject(BookmarkManager.bookmarks);
						out.close();
					} finally {
						fos.close();
					}
				}catch(IOException e) {
					Log.e("cklog", "[BookmarkManager] writeFile(): " + e.toString());
				}catch (OutOfMemoryError oom) {
					Log.e("cklog", "[BookmarkManager] Out of Memory error: " + oom.toString());
				}
			}
		}
	}

	/**
	 * Returns at once and ignores the string argument; until the task finishes, bookmarks keeps
	 * the list it held before.
	 */
	static void readFile(){
		BookmarksTask task = new BookmarksTask();
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
	}

	private static String getRootDir(){
		if(context == null) return null;
		Context appContext = context.getApplicationContext();
		File internalCacheDir = appContext.getCacheDir();
		return internalCacheDir.getAbsolutePath();
	}

	private static class BookmarksTask extends AsyncTask<String, Void, String> {
		BookmarksTask() {
		}

		protected String doInBackground(String... urls) {
			if(rootDir == null) rootDir = getRootDir();
			File inFile = new File(rootDir, FILENAME);
			try {
				InputStream fis = new BufferedInputStream(new FileInputStream(inFile));
				ObjectInputStream in = new ObjectInputStream(fis);
				// Swaps in the loaded list; any failure, such as no file on first run, is logged
				// and leaves the current list in place.
				bookmarks = (ArrayList<CKBaseFeedItem>) in.readObject();
				in.close();
			}catch(Exception e) {
				Log.e("cklog", "[BookmarkManager] readFile: ERROR: " + e.toString());
			}

			return null;
		}

		protected void onPostExecute(String str) {
		}
	}
}
