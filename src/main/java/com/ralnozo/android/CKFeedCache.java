/*
 * Stores feed strings in a DiskLruCache held in static fields, one string value per key. init
 * opens the cache in a directory under external or internal storage and releases any reader
 * blocked in getFeedFromDiskCache. put writes one entry and then closes the cache, and getFeed,
 * containsKey and getFeedFromDiskCache reopen it through openCache with the directory and size
 * recorded by init. getFeedFromDiskCache also reads the stored time from CKCacheControl to set the
 * shared refresh flag.
 */
package com.ralnozo.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.ralnozo.android.lite.Utils;
import com.jakewharton.DiskLruCache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class CKFeedCache {
	
	private static DiskLruCache mDiskCache;
	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	public static final int DISK_CACHE_MAXSIZE = 50;
	
	private static final Object mDiskCacheLock = new Object();
	/**
	 * Stays true until the four-argument init runs; until then getFeedFromDiskCache blocks, and
	 * the no-argument init does not release it.
	 */
	private static boolean mDiskCacheStarting = true;
	private static File mDiskCacheDir;
	private static int mDiskCacheSize = DISK_CACHE_MAXSIZE;
	/**
	 * Fourteen days in milliseconds: 14 × 86,400,000 = 1,209,600,000.
	 */
	private static long mDiskCacheExpires = 14*(1000*60*60*24);
	/**
	 * Holds the result of the latest getFeedFromDiskCache call, shared by all callers; it is null
	 * until the first call.
	 */
	private static Boolean refresh;
	
	public static void init() {
		
	}
	
	public static void init(Context context, String uniqueName, int diskCacheMaxSize) { 
		// Opens only when no open cache exists, so repeated calls keep the first directory and
		// size. Errors are only logged, but the starting flag is still cleared, so waiting readers
		// are not blocked for good.
		if (mDiskCache == null || mDiskCache.isClosed()) {
			try {
				mDiskCacheDir = getDiskCacheDir(context, uniqueName);
				mDiskCache = DiskLruCache.open(mDiskCacheDir, APP_VERSION, VALUE_COUNT, diskCacheMaxSize);
				mDiskCacheSize = diskCacheMaxSize;
			} catch (IOException e) {
				Log.e("ckdebug", "CKFeedCache IOException: " + e.toString());
			}
			catch (NullPointerException ee) {
				Log.e("ckdebug", "CKFeedCache NullPointerException: " + ee.toString());
			}
			// readers wait in getFeedFromDiskCache until the cache has started, or failed to
			synchronized (mDiskCacheLock) {
				mDiskCacheStarting = false;
				mDiskCacheLock.notifyAll();
			}
		}
		
	}
	
	/**
	 * Reuses an open cache; otherwise it opens one with the fields set by init, and on failure
	 * logs and leaves mDiskCache unchanged.
	 */
	private static void openCache() {
		if (mDiskCache != null && !mDiskCache.isClosed()) {
			return;
		}
		try {
			mDiskCache = DiskLruCache.open(mDiskCacheDir, APP_VERSION, VALUE_COUNT, mDiskCacheSize);
		} catch (IOException e) {
			Log.e("ckdebug", "CKFeedCache openCache(): IOException: " + e.toString());
		}
	}
	
	public static String getFeedFromDiskCache(String key) {
		openCache();
		synchronized (mDiskCacheLock) {
	        // The loop re-checks the flag after each wake-up and keeps waiting after an interrupt.
	        while (mDiskCacheStarting) {
	            try {
	                mDiskCacheLock.wait();
	            } catch (InterruptedException e) {}
	        }
	        try {
	            if (mDiskCache == null) {
	                return null;
	            }
	            
	            /* Flag the entry for refresh when its cache age reaches the expiry value. */
	    		refresh = false;
	    		long refreshTime = mDiskCacheExpires;
	    		
	    		/* If cached (disk) file is available */
	    		long elapsedTime = CKCacheControl.getElapsedTimeForKey(key);
	    		if (elapsedTime != -1) {
	    			// Turns elapsed milliseconds into whole hours by integer division: 7,500,000
	    			// ms → 7500 s → 125 min → 2 h.
	    			long seconds = elapsedTime / 1000;
	    			elapsedTime = seconds / 60;
	    			final long hours = elapsedTime / 60;
	    			if (hours >= refreshTime) {
	    				refresh = true;
	    			}
	    		}
	    		
	            // A missing key makes get return null.
	            DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
	            // Value index 0 is the only value, since VALUE_COUNT is 1; read errors fall
	            // through to null.
	            return snapshot == null ? null : snapshot.getString(0);
	        } catch (IOException e) {
	        }
			return null;
		}
	}
	
	private static Boolean shouldRefresh() {
		return refresh;
	}
	
	/**
	 * Writes the feed as UTF-8 to value 0 of the editor and returns true once the writer was
	 * created and closed. A failure in close propagates as an IOException to put, which aborts the
	 * edit.
	 */
	private static boolean writeToFile(String feed, DiskLruCache.Editor editor) throws IOException, FileNotFoundException {
		boolean success = false;
		Writer out = null;
	   	try {
	   		OutputStream fos = new BufferedOutputStream(editor.newOutputStream(0));
	   		out = new OutputStreamWriter(fos, "UTF-8");
			out.write(feed);
		} catch (Exception e) {
			Log.e("ckdebug", "CKFeedCache: writeToFile(): EXCEPTION - " + e);
		}
    	if (out != null) {
    		out.close();
    		success = true;
    	}
    	
       return success;
    }
	

	/**
	 * Uses the external cache directory when storage is mounted or not removable, and the internal
	 * cache otherwise; uniqueName becomes a subdirectory.
	 */
	private static File getDiskCacheDir(Context context, String uniqueName) {
        final String cachePath  =
                Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Utils.isExternalStorageRemovable()
                        ? Utils.getExternalCacheDir(context).getPath()
                        : context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }
	
	/**
	 * Keys are stored as given while getFeed lowercases its key, so entries meant for getFeed must
	 * be put with lowercase keys. A good write is flushed and committed and a failed one aborted;
	 * either way the cache is then closed, so the next read reopens it.
	 */
	public static void put(String key, String data) {
        DiskLruCache.Editor editor = null;
        try {
        	if (mDiskCache == null || mDiskCache.isClosed()){
        		openCache();
        	}
            // edit returns null while another edit of the same key is open; the editor stays null
            // too when the cache could not be opened.
            editor = (mDiskCache == null || mDiskCache.isClosed()) ? null : mDiskCache.edit(key);
            if (editor == null) {
            	Log.e("ckdebug", "CKFeedCache ERROR on: editor = null ");
            } 
            else {
            	if(writeToFile(data, editor)) {
            		mDiskCache.flush();
                    editor.commit();
            	}
            	else {
            		editor.abort();
            	}
            	mDiskCache.close();
            }
            return;
        } catch (IOException e) {
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
	}
	
	public static String getFeed(String key) {
		key = key.toLowerCase();
		String result = null;
		DiskLruCache.Snapshot snapshot = null;
		openCache();
		try {
			if (mDiskCache != null && key != null ) {
				
				if (!mDiskCache.isClosed()) {
					snapshot = mDiskCache.get(key);
				}
				else {
					openCache();
					snapshot = mDiskCache.get(key);
				}
			}
			if (snapshot == null) {
	               return null;
			}
			else {
				InputStream in = snapshot.getInputStream(0);
				if (in != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();
	
					String line;
					// readLine drops line terminators, and the lines are joined with nothing
					// between them, so a multi-line value comes back as one line.
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					in.close();
					result = sb.toString();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closing the snapshot in finally releases its streams on both the success path and
			// the error path.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return result;
	}
	
	/**
	 * True when a snapshot exists for the key; any error, or a cache still closed, counts as
	 * absent.
	 */
	public static boolean containsKey(String key) {
		boolean containsKey = false;
		DiskLruCache.Snapshot snapshot = null;
		openCache();
		try {
			if (mDiskCache != null && key != null) {
				if (!mDiskCache.isClosed()) {
					snapshot = mDiskCache.get(key);
				}
			}
			if (snapshot != null) {
	               containsKey = true;
			}
			else {
				containsKey = false;
			}
		}
		catch (Exception e) {
			
		}
		finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
	
		return containsKey;
	}
	
	/**
	 * delete closes the cache and removes its directory; the next openCache creates a new one.
	 */
	public static void clearCache() {
		try {
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void close() {
		try {
			mDiskCache.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the directory the held cache was opened on.
	 */
	public static File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	
}
