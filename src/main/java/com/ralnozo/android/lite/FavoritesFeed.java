/*
 * Keeps the user's favorites as a static in-memory list of JSON strings, saves it as one
 * serialized ArrayList in a file named "favorites", and syncs it with a remote account through
 * CKCrackedConnect. Local changes (add, remove, replace) rewrite the whole file each time, and
 * readFile loads it back. For remote sync, flags in SharedPreferences are set to "true" first.
 * Upload and fetch requests then report back through Handler callbacks, whose success paths clear
 * the flags. The fetch path feeds addRemoteFavorites, which converts each server record and adds
 * it through addToFavorites. The static context field must be set before the flag helpers and file
 * path resolution can work.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKFeedParserFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesFeed {
    /**
     * Each entry is one feed item as a JSON string, either a bare object or wrapped as
     * {"json":[...]}. The list is shared by every method here and is replaced wholesale by
     * readFile and createNewFavorites.
     */
    public static ArrayList<String> favorites = new ArrayList<String>();
	public static Boolean read = false;
	private static final String TAG = "crackedlite";

    public static void syncFavorites(Context cxt) {
		Log.e(TAG, "[FavoritesFeed] syncFavorites");
		//Set favs as out of sync from both sides
		syncFromRemoteSetting("true");
		syncToRemoteSetting("true");
		//Sync Favorites from remote server
		if (Utils.isLoggedIn) {
			//upload local favorites to server
			syncToRemote(cxt);
			//Get Favorites from Server
			final Context context = cxt;
			// arg1 == 1 means success, with msg.obj holding the server's JSONObject. The caller
			// "null" means addRemoteFavorites reloads no screen afterwards.
			Handler.Callback callback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
							addRemoteFavorites((JSONObject)msg.obj, "null", context);
					} else {
						if (msg.obj != null) {
							Log.d(TAG, "SYNC FAILED - " + msg.obj.toString());
							@SuppressWarnings("unchecked")
							HashMap<String, Object> errors = (HashMap<String, Object>) msg.obj;
						}
					}
					return true;
				}
			};
			Handler handler = new Handler(callback);

			// The context must be an Activity, or this cast throws ClassCastException.
			CKCrackedConnect conn = new CKCrackedConnect((Activity)context, handler);
			conn.getRemoteFavorites();
		}
	}

    //Upload both saved and delete arrays
    public static void syncToRemote(final Context context, List<HomeListItem> savedItems, final List<HomeListItem> deletedItems) {

        //Sync Favorites to remote server.
        if (Utils.isLoggedIn) {
            //Upload saved array
            if (savedItems.size() > 0) {
                // savedItems must be non-null because size() is called unchecked, while
                // deletedItems may be null. Only the delete request's success clears
                // SYNC_TO_REMOTE, so a successful save on its own leaves the flag "true".
                Handler.Callback callback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == 1) {
                            Log.d(TAG, "SYNC SUCCESS");
                        } else {
                            Log.d(TAG, "SYNC FAILED");
                            if (msg.obj != null) {
                                @SuppressWarnings("unchecked")
                                HashMap<String, Object> errors = (HashMap<String, Object>) msg.obj;
                            }
                        }
                        return true;
                    }
                };
                Handler handler = new Handler(callback);

                CKCrackedConnect conn = new CKCrackedConnect((Activity) context, handler);
                conn.setRemoteFavorites(savedItems);
            }

            //upload delete array
            if (deletedItems != null && deletedItems.size() > 0) {
                Handler.Callback callback = new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (msg.arg1 == 1) {
                            Log.d(TAG, "SYNC SUCCESS");
                            //Mark local favorites as in sync with the server
                            syncToRemoteSetting("false");
                        } else {
                            Log.d(TAG, "SYNC FAILED");
                        }
                        return true;
                    }
                };
                Handler handler = new Handler(callback);

                CKCrackedConnect conn = new CKCrackedConnect((Activity) context, handler);
                conn.deleteRemoteFavorites(deletedItems);
            }
        }
    }

    //Upaload all favorites to remote server
	public static void syncToRemote(Context cxt) {
        // Collects a content id and type for every stored entry and uploads them in one request.
        final Context context = cxt;

        if (Utils.isLoggedIn) {
			//Sync favorites to remote server
			if (favorites.size() > 0) {
				CKFeedParserFactory parser = new CKFeedParserFactory();
				ArrayList<String> feedArray = favorites;
				List<String> ids = new ArrayList<String>();
				List<String> types = new ArrayList<String>();
				for (int j = 0; j < feedArray.size(); j++) {
					String item = feedArray.get(j);
					if (item != null) {
						String feedItem = "";
						// Entries are stored both bare and wrapped, so a bare entry is wrapped
						// before the parser sees it.
						if (feedArray.get(j).contains("\"json\":[")) {
							feedItem = feedArray.get(j);
						} else {
							feedItem = "{\"json\":[" + feedArray.get(j) + "]}";
						}

						// The view type is chosen by a raw substring match on content_type. For
						// example, an entry containing "content_type":"video" maps to "videos",
						// and any other or missing type falls back to "content".
						String viewType = "";
						if (feedItem.contains("\"content_type\":\"photoshop\"")) {
							viewType = "photoplasty";
						} else if (feedItem.contains("\"content_type\":\"craption\"")) {
							viewType = "craptions";
						} else if (feedItem.contains("\"content_type\":\"video\"")) {
							viewType = "videos";
						} else {
							viewType = "content";
						}

						// An entry the parser cannot handle comes back null and is skipped without
						// stopping the loop.
						CKFeedContentObject content = parser.factory(feedItem, viewType);
						if (content != null) {
							int itemCount = content.getItemCount();
							// For non-craption entries, every item in the parsed object
							// contributes an id and type. For a craption, only the item at its
							// current page does.
							if (viewType != "craptions") {
								for (int i = 0; i < itemCount; i++) {
									ids.add(content.getContentId(i));
									types.add(content.getContentType(i));
								}
							} else {
								//for craptions get current page
								CraptionContentObject craption = (CraptionContentObject) parser.factory(feedItem, viewType);
								int currentItem = 0;
								// A current page of "2" selects item 2, and an empty page selects
								// item 0. A non-numeric page makes Integer.valueOf throw
								// NumberFormatException.
								if (!content.getCurrentPage(0).equals("")) {
									currentItem = Integer.valueOf(content.getCurrentPage(0));
								}
								ids.add(content.getContentId(currentItem));
								types.add(content.getContentType(currentItem));
							}
						}
					}
				}

				// When no id was collected, no request is sent and SYNC_TO_REMOTE stays "true".
				if (ids.size() > 0) {
					Handler.Callback callback = new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							if (msg.arg1 == 1) {
								Log.d(TAG, "SYNC SUCCESS");

								//Set that favs array is in Sync
								syncToRemoteSetting("false");
							} else {
								Log.d(TAG, "SYNC FAILED");
							}
							return true;
						}
					};
					Handler handler = new Handler(callback);

					CKCrackedConnect conn = new CKCrackedConnect((Activity) context, handler);
					conn.setRemoteFavorites(ids, types);
				}
			}
		}
	}

	//Sync To Remote setting
	public static void syncToRemoteSetting(String value) {
		// Uses the static context field and writes nothing while it is null. commit() writes
		// synchronously.
		if (context != null) {
			SharedPreferences settings = Prefs.get(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("SYNC_TO_REMOTE", value);
			editor.commit();
		}
	}

	//Sync From Remote setting
	public static void syncFromRemoteSetting(String value) {
		if (context != null) {
			SharedPreferences settings = Prefs.get(context);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("SYNC_FROM_REMOTE", value);
			editor.commit();
		}
	}

	//Sync Favorites from remote server
	public static void syncFromRemote(Context cxt, String call) {
		// Unlike syncFavorites, this only fetches. It neither uploads nor sets the flags, and it
		// passes the caller through so the matching screen can be refreshed.
		if (Utils.isLoggedIn) {
			final Context context = cxt;
			final String caller = call;
			Handler.Callback callback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						Log.d(TAG, "SYNC SUCCESS");
						addRemoteFavorites((JSONObject)msg.obj, caller, context);
					} else {
						Log.d(TAG, "SYNC FAILED");
						if (msg.obj != null) {
							@SuppressWarnings("unchecked")
							HashMap<String, Object> errors = (HashMap<String, Object>) msg.obj;
						}
					}
					return true;
				}
			};
			Handler handler = new Handler(callback);

			CKCrackedConnect conn = new CKCrackedConnect((Activity)context, handler);
			conn.getRemoteFavorites();
		}
	}

    /**
     * Shared by the flag helpers, getRootDir and showMessage. The context parameter of
     * addRemoteFavorites shadows it.
     */
    public static Context context;
	public static void addRemoteFavorites(JSONObject json, final String caller, final Context context) {
        Log.d(TAG, "FavoritesList.addRemoteFavorites()");
		//load remoteFavorites into list
        if (Utils.isLoggedIn) {

			//Reset sync from remote server
			SharedPreferences settings = Prefs.get(context);
			SharedPreferences.Editor editor = settings.edit();
			// The flag is cleared before parsing, so a response that fails to parse still counts
			// as synced from remote.
			editor.putString("SYNC_FROM_REMOTE", "false");
			editor.commit();

			//Load into a JSON Array
			try {
				// Each record needs "thumb", "author" and "published_date". A JSONException on any
				// record stops the remaining records, but those already added stay in the list and
				// the file.
				JSONArray items = json.getJSONArray("data");
				for (int i=0; i < items.length(); i++) {
					JSONObject dataObj = items.getJSONObject(i);
					//Set data
					JSONObject data = new JSONObject();
					// The nested "data" object is built from the record's fields and put back into
					// the record. The whole record then goes to addToFavorites, which wraps it and
					// skips duplicates by content_id.
					data.put("thumbnail", dataObj.getString("thumb"));
					JSONArray authors = dataObj.getJSONArray("author");
					data.put("authors", authors);

					//format date
					SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					// If the published date fails to parse, date stays null and the entry is kept
					// with an empty date.
					Date date = null;
					try {
						date = inputFormat.parse(dataObj.getString("published_date"));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					// Converts the server's date-time text into month/day/year.
					SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
					String newDateStr = date == null ? "" : outputFormat.format(date);
					data.put("date_published", newDateStr);
					dataObj.put("data", data);

					addToFavorites(dataObj.toString());
				}
			} catch (JSONException e) {
				Log.e(TAG, "addRemoteFavorites: " + e.toString());
			}

			//Update favorites list
			if (caller.equals("favorites")) {
				try {
					((FavoritesList)context).reloadFavorites();
				} catch (Exception e) {
					Log.e(TAG, "[FavoritesFeed] " + e.toString());
				}
			} else if (caller.equals("login")) {
				try {
					((Login)context).endLogin();
				} catch (Exception e) {
					Log.e(TAG, "[FavoritesFeed] " + e.toString());
				}
			}
		}
	}

	/**
	 * Needs the static context to be a non-null Activity. The toast is posted to the UI thread and
	 * uses the application context.
	 */
	private static void showMessage(String msg) {
		final Context cxt = context.getApplicationContext();
		final String text = msg;
		((Activity)context).runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				Toast toast = Toast.makeText(cxt, "Syncing Favorites Failed: " + text, Toast.LENGTH_SHORT);
				toast.show();
		    }
		});
	}


	/**
	 * Returns true only when the entry is appended and the file is rewritten. An empty list
	 * accepts any string without parsing it.
	 */
	public static Boolean addToFavorites(String string) {
		String addItemContentId = "";
		String addItemTitle = null;
		//Add json wrapper if necessary, also for the first entry, so isFavorite can parse it
		if (!string.contains("\"json\":[")) {
			string = "{\"json\":[" + string + "]}";
		}
		//Add if it already hasn't been added
		if (favorites.size() > 0) {
			try {
				JSONObject item = new JSONObject(string);
				JSONArray feedItems = item.getJSONArray("json");
				JSONObject data = feedItems.getJSONObject(0);
				addItemContentId = data.getString("content_id");
				// If content_id or title is missing, addItemTitle stays null. The first loop pass
				// then returns false, so with one stored entry, a new item without "title" is
				// rejected.
				addItemTitle = data.getString("title");
			} catch (JSONException e) {
				Log.e(TAG, "addItemContentId: " + e.toString());
			}

			for (int i = 0; i < favorites.size(); i++) {
				String feedItem = favorites.get(i);
                //Add json wrapper if needed
                if (!feedItem.contains("\"json\":[")) {
                    feedItem = "{\"json\":[" + feedItem + "]}";
                }
                String feedItemContentId = "";
                try {
                    // A stored entry that fails to parse keeps an empty id, which matches only an
                    // empty new id.
                    feedItemContentId =  new JSONObject(feedItem).getJSONArray("json").getJSONObject(0).getString("content_id");
                } catch (JSONException e) {
                    Log.e(TAG, "feedItemContentId: " + e.toString());
                    Log.e(TAG, "feedItem: " + feedItem);
                }
				//Already saved, or the new item could not be read
				if (compareStrings(feedItemContentId, addItemContentId) || addItemTitle == null) {
					return false;
				}
			}
		}

		// Every successful add rewrites the whole file.
		favorites.add(string);
		writeFile();
		return true;
	}

    public static void createNewFavorites(ArrayList<String> newFavorites) {
        // Stores the caller's list itself, so later changes made through either reference affect
        // what is saved.
        FavoritesFeed.favorites = newFavorites;
        writeFile();
    }

	/**
	 * Parses each entry with the same view-type mapping as syncToRemote and stops at the first
	 * match.
	 */
	public static boolean isFavorite(String wantedId) {
		if (favorites.size() > 0) {
			for (int i = 0; i < favorites.size(); i++) {
				String contentId = "";
				String feedItem = favorites.get(i);
				CKFeedParserFactory parser = new CKFeedParserFactory();

				String viewType = "";
				if (feedItem.contains("\"content_type\":\"photoshop\"")) {
					viewType = "photoplasty";
				} else if (feedItem.contains("\"content_type\":\"craption\"")) {
					viewType = "craptions";
				} else if (feedItem.contains("\"content_type\":\"video\"")) {
					viewType = "videos";
				} else {
					viewType = "content";
				}

				CKFeedContentObject content = parser.factory(feedItem, viewType);
				if (content != null) {
					if (viewType != "craptions") {
						// Only the first item of a non-craption entry is compared.
						contentId = content.getContentId(0);
					} else {
						//for craptions get current page
						CraptionContentObject craption = (CraptionContentObject) parser.factory(feedItem, viewType);
						// Same page selection as in syncToRemote: an empty page means item 0, and
						// a non-numeric page throws NumberFormatException.
						int currentItem = 0;
						if (!content.getCurrentPage(0).equals("")) {
							currentItem = Integer.valueOf(content.getCurrentPage(0));
						}
						contentId = craption.getContentId(currentItem);
					}
				}
				// An entry that fails to parse leaves contentId empty, so it only matches an empty
				// wantedId.
				if (contentId.equals(wantedId)) {
					return  true;
				}
			}
		}
		return false;
	}

	public static void removeFromFavorites(int position) {
		// position must be within the list, or remove(int) throws IndexOutOfBoundsException and
		// nothing is written.
		favorites.remove(position);
		writeFile();
	}

	public static void removeFromFavorites(String feedString) {
		String removeId = getContentId(feedString);
		for (int i = 0; i < favorites.size(); i++) {
			// This matches the content_id of the first item of the given feed string and of each
			// entry, not their raw text, and removes only the first hit.
			if (removeId != null && removeId.equals(getContentId(favorites.get(i)))) {
				favorites.remove(favorites.get(i));
				writeFile();
				// Stopping here also avoids reading past the entry that shifted down into index i
				// after the removal.
				break;
			}
		}
	}

	/**
	 * Returns null when the string is not valid JSON or its first item has no content_id.
	 */
	private static String getContentId(String feedItem) {
		//Add json wrapper if needed
		if (!feedItem.contains("\"json\":[")) {
			feedItem = "{\"json\":[" + feedItem + "]}";
		}
		try {
			return new JSONObject(feedItem).getJSONArray("json").getJSONObject(0).getString("content_id");
		} catch (JSONException e) {
			return null;
		}
	}

	public static ArrayList<String> getFavoritesFeed() {
		// Returns the live list, so a caller that changes it also changes what the next writeFile
		// saves.
		return favorites;
	}

	private static Boolean compareStrings(String string1, String string2) {
		if (string1.equals(string2)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Maps content_type to "photoplasty", "craption" or "article". This mapping has no video case
	 * and differs from the inline mappings above.
	 */
	private static String getViewType(String feedItem) {
		String viewType = "";
		if (feedItem.contains("\"content_type\":\"photoshop\"")) {
			viewType = "photoplasty";
		} else if (feedItem.contains("\"content_type\":\"craption\"")) {
			viewType = "craption";
		} else {
			viewType = "article";
		}
		return viewType;
	}

	/**
	 * Resolved once through getRootDir and then reused by both writeFile and readFile.
	 */
	public static String rootDir;
	public static void writeFile() {
		String rootDir = FavoritesFeed.rootDir;
        if (rootDir == null){
        	rootDir = getRootDir();
        	FavoritesFeed.rootDir = rootDir;
        }
    	File outFile = new File(rootDir);
    	// mkdirs returns false when the directory already exists, so the method returns only when
    	// the path is not a directory. An example is the empty root that getRootDir gives with no
    	// context.
    	if (!outFile.mkdirs()){
    		if (!outFile.isDirectory()){
    			return;
    		}
    	}
    	outFile = new File(rootDir, "favorites");
		
		try {
			if (!outFile.exists()){
				outFile.createNewFile();
			}
			
			OutputStream fos = new BufferedOutputStream(new FileOutputStream(outFile));
			try {
				ObjectOutputStream out = new ObjectOutputStream(fos);
				// The whole list is serialized as one object. FileOutputStream truncates the file
				// first, so the file always holds just the latest list.
				out.writeObject(getFavoritesFeed());
				out.close();
			} finally {
				fos.close();
			}

		} catch (IOException e){
			Log.e(TAG, "writeFile(): " + e.toString());
		}
	}

	public static void readFile() {
		String rootDir = FavoritesFeed.rootDir;
        if (rootDir == null){
        	rootDir = getRootDir();
        	FavoritesFeed.rootDir = rootDir;
        }
        File inFile = new File(rootDir, "favorites");
        try {
        	InputStream fis = new BufferedInputStream(new FileInputStream(inFile));
    		ObjectInputStream in = new ObjectInputStream(fis) {
    			@Override
    			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    				String name = desc.getName();
    				if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName())) {
    					throw new InvalidClassException(name, "Unexpected class in favorites file");
    				}
    				return super.resolveClass(desc);
    			}
    		};
    		// A missing or unreadable file is only logged, and the previous list stays.
    		favorites = (ArrayList<String>) in.readObject();
    		in.close();
        } catch (IOException e){
        	Log.e(TAG, "readFile: " + e.toString());
        } catch (ClassNotFoundException e){
        	Log.e(TAG, "readFile: " + e.toString());
        }
	}
	
	/**
	 * Uses the app's cache folder under Android/data on mounted external storage, and the internal
	 * cache directory otherwise. A null static context makes both branches throw
	 * NullPointerException, which is caught, so the result is then "".
	 */
	private static String getRootDir(){
		String root = "";
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			//Use SDCard
			try {
				root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + context.getPackageName() + "/cache";
				return root;
			} catch (NullPointerException e){
				Log.e(TAG, e.toString());
			}
		}
		//Use internal cache
		try {
	    	File internalCacheDir = context.getCacheDir();
	    	root = internalCacheDir.getAbsolutePath();
		} catch (NullPointerException e){
			Log.e(TAG, e.toString());
		}
    	return root;
	}

	
}
