/*
 * Keeps a static index of cached feed objects and saves both the index and each feed object to
 * files with Java serialization. cacheIndex holds two kinds of entries: a feed key maps to the
 * time it was stored, and that time, as a decimal string, maps to a flag that is 0 for single
 * content items and 1 for lists. put updates both entries and calls writeFile, which saves the
 * whole index to the cachecontrol file, saves the feed under its key, and trims the oldest content
 * items once more than 50 are indexed. readFile and readCacheFile load files back through a stream
 * that resolves classes only from a fixed set of packages. The static context must be set before
 * any disk access.
 */
package com.ralnozo.android;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CKCacheControl {

	/**
	 * getRootDir returns null while this is null.
	 */
	public static Context context;
	/**
	 * cleanCache runs when more than MAX_CACHE_SIZE content items are indexed and keeps the newest
	 * MIN_CACHE_SIZE of them.
	 */
	private static int MAX_CACHE_SIZE = 50;
	private static int MIN_CACHE_SIZE = 15;
	public static String CACHE_CONTROL_FILENAME = "cachecontrol";
	/**
	 * Set as a side effect of getRootDir. getContentKeys reads it without a null check, so
	 * getRootDir must run first, as writeFile ensures.
	 */
	private static File rootDirectory;
	private static Map<String, BigInteger> cacheIndex = new HashMap<String, BigInteger>();
	
	/* Given a filename: if the filename is in cacheIndex, then remove any other matching time and content keys */
	public static void put(CKFeedContentObject feed, String key, long time, String url) {
		// A key that is put again first loses its old time entry, so no stale timestamp remains.
		// For example, a key stored at 5000 and put again at 9000 loses "5000", then gains
		// key→9000 and "9000"→flag.
		if (cacheIndex.containsKey(key)) {
			BigInteger oldTime = cacheIndex.get(key);
			String oldTimeKey = oldTime.toString();
			if (cacheIndex.containsKey(oldTimeKey)) {
				cacheIndex.remove(oldTimeKey);
			}
			cacheIndex.remove(key);
		}
		
		/* Don't count top feeds toward the cache limit */
		long isList = 1;
		if (url.contains("feeds/content/") || url.contains("feeds/random/") || url.contains("feeds/photoplasties/?format=json&id=")) {
			isList = 0;
		}

		// Two keys stored with the same time share one flag entry, and the flag from the later put
		// replaces the earlier one.
		cacheIndex.put(key, BigInteger.valueOf(time));
		cacheIndex.put(BigInteger.valueOf(time).toString(), BigInteger.valueOf(isList));
		
		writeFile(feed, key);
	}
	
	/**
	 * Returns the stored time in milliseconds, or -1 for an unknown key.
	 */
	public static long get(String key) {
		long value=-1;
		if (cacheIndex.containsKey(key)) {
			value = cacheIndex.get(key).longValue();
		}
		return value;
	}
	
	/**
	 * Only keys present in the index are read from disk; a file with no index entry gives null.
	 */
	public static CKFeedContentObject getFile(String key) {
		CKFeedContentObject feed = null;
		if (cacheIndex.containsKey(key)) {
			feed = readCacheFile(key);
		}
		return feed;
	}
	
	/**
	 * Milliseconds since the key was stored: stored at 1000 and read at 61000 gives 60000. An
	 * unknown key gives -1.
	 */
	public static long getElapsedTimeForKey(String key) {
		long currentTime = System.currentTimeMillis();
		long timeInCache;
		if (cacheIndex.containsKey(key)) {
			timeInCache = cacheIndex.get(key).longValue();
			timeInCache = currentTime - timeInCache;
		}
		else {
			timeInCache = -1;
		}
		return timeInCache;
	}
	
	/**
	 * Rewrites the whole index on every call, then writes the feed itself to a file named by the
	 * key. Both writes log I/O and runtime errors and carry on.
	 */
	private static void writeFile(CKFeedContentObject feed, String key) {
		String rootDir = getRootDir();
    	File outFile = new File(rootDir);
    	File cacheFile = new File(rootDir);
    	if(outFile.mkdirs() || outFile.isDirectory()) {
    		File cachecontrol = new File(rootDir, CKCacheControl.CACHE_CONTROL_FILENAME);
    		try {
    			if(!cachecontrol.exists()) {
    				cachecontrol.createNewFile();
    			}
    			// FileOutputStream truncates the file, so it holds only the latest serialized
    			// index.
    			OutputStream fos = new BufferedOutputStream(new FileOutputStream(cachecontrol));
    			try (ObjectOutputStream out = new ObjectOutputStream(fos)) {
    				out.writeObject(cacheIndex);
    			}
    		} catch (IOException e) {
    			Log.d("ckdebug", "IOException: " + e);
    		}
    		catch (RuntimeException er) {
    			Log.e("ckdebug", "RuntimeException " + er);
    		}
    	}
    	if(cacheFile.mkdirs() || cacheFile.isDirectory()) {
    		File fileToCache = new File(rootDir, key);
    		try {
    			if(!fileToCache.exists()) {
    				fileToCache.createNewFile();
    			}
    			OutputStream fos = new BufferedOutputStream(new FileOutputStream(fileToCache));
    			try (ObjectOutputStream out = new ObjectOutputStream(fos)) {
    				out.writeObject(feed);
    			}
    		} catch (IOException e) {
    			Log.d("ckdebug", "IOException: " + e);
    		}
    		catch (RuntimeException er) {
    			Log.e("ckdebug", "RuntimeException " + er);
    		}
    	}
    	
    	Boolean isDiskCacheEnabled = outFile.exists();
    	if (isDiskCacheEnabled) {
    		/*
    		Checks to see whether any contents need deleting
    		*/
    		List<BigInteger> contentCache = getContentKeys();
			// With 51 content items, cleanCache removes the 36 oldest and keeps 15.
			if (contentCache.size() > MAX_CACHE_SIZE) {
				cleanCache(contentCache);
			}
    	}
	}
	
	/**
	 * Replaces the in-memory index with the map stored in fileName, and keeps the current index on
	 * a read error. A stored object that is not a Map throws ClassCastException, which is not
	 * caught here.
	 */
	public static void readFile(String fileName) {
		String rootDir = getRootDir();
    	File inFile = new File(rootDir, fileName);
		try {
			InputStream fis = new BufferedInputStream(new FileInputStream(inFile));
	    	ObjectInputStream in = openObjectStream(fis);
			cacheIndex = (Map<String, BigInteger>)in.readObject();
			in.close();
		} catch (IOException e) {
			Log.d("ckdebug", "readFile(): IOException");
		} catch (ClassNotFoundException e) {
			Log.d("ckdebug", "readFile(): ClassNotFoundException");
		}
    	
	}
	
	/**
	 * Returns null when the file is missing or cannot be deserialized; errors are only logged.
	 */
	public static CKFeedContentObject readCacheFile(String key) {
		CKFeedContentObject feedItem = null;
		String rootDir = getRootDir();
    	File inFile = new File(rootDir, key);
		try {
			InputStream fis = new BufferedInputStream(new FileInputStream(inFile));
	    	ObjectInputStream in = openObjectStream(fis);
			feedItem = (CKFeedContentObject)in.readObject();
			in.close();
		} catch (IOException e) {
			Log.d("ckdebug", "readFile(): IOException");
		} catch (ClassNotFoundException e) {
			Log.d("ckdebug", "readFile(): ClassNotFoundException");
		}
		return feedItem;
	}
	
	/**
	 * Resolves a class only when its name, after any array prefix, starts with java.lang.,
	 * java.util., java.math. or com.ralnozo.android. Every other class, and every proxy class,
	 * fails with InvalidClassException, which the readers catch as an IOException. For example,
	 * "[Ljava.lang.String;" loses its "[" and its "L…;" wrapper and resolves as java.lang.String,
	 * while "[I" is a primitive array and always resolves.
	 */
	private static ObjectInputStream openObjectStream(InputStream is) throws IOException {
		return new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				int i = 0;
				while (i < name.length() && name.charAt(i) == '[') {
					i++;
				}
				String base = name.substring(i);
				if (i > 0) {
					if (base.length() == 1) {
						return super.resolveClass(desc);
					}
					if (base.startsWith("L") && base.endsWith(";")) {
						base = base.substring(1, base.length() - 1);
					}
				}
				if (base.startsWith("java.lang.") || base.startsWith("java.util.")
						|| base.startsWith("java.math.") || base.startsWith("com.ralnozo.android.")) {
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(name, "Unexpected class in cache file");
			}

			@Override
			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
				throw new InvalidClassException("Unexpected proxy class in cache file");
			}
		};
	}
	
	private static void deleteCacheFile(String key) {
		String rootDir = getRootDir();
    	File deleteFile = new File(rootDir, key);
    	Boolean deleted = deleteFile.delete();
    	Log.w("ckdebug", "DELETED: " + deleted + " key=" + key);
	}
	
	/**
	 * Uses the app's folder under external storage when it is mounted, and the internal cache
	 * directory otherwise. With no context it returns null and leaves rootDirectory as it was.
	 */
	private static String getRootDir() {
		String rootDir = null;
		if (context != null) {
			Context appContext = context.getApplicationContext();
			if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
				rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + appContext.getPackageName() + "/" + "cache";
				rootDirectory = new File(rootDir);
			}
			else {
				rootDirectory =  appContext.getCacheDir();
				rootDir = rootDirectory.getAbsolutePath();
			}
		}
    	return rootDir;
	}
	
	/* Return the timestamps of the content entries (stories, not lists) in the index */
	public static List<BigInteger> getContentKeys() {
		int numFilesInDir = rootDirectory.listFiles().length;
		Set<String> keySet = cacheIndex.keySet();
		List<BigInteger> contentKeys = new ArrayList<BigInteger>();
		for (String key : keySet) {
			// Keys shorter than 20 characters are taken as time entries, and those whose flag is 0
			// are content items; their times come back unsorted.
			if (key.length() < 20) {
				if (BigInteger.valueOf(0).equals(cacheIndex.get(key))) {
					contentKeys.add(BigInteger.valueOf(Long.parseLong(key)));
				}
			}
		}
		return contentKeys;
	}
	
	/**
	 * Needs more than MIN_CACHE_SIZE keys, as writeFile ensures by calling it only above
	 * MAX_CACHE_SIZE; with fewer, the sublist end would be negative.
	 */
	public static void cleanCache(List<BigInteger> contentKeys) {
		Collections.sort(contentKeys);
		// An ascending sort puts the oldest times first, so the sublist is every item except the
		// newest 15.
		List<BigInteger> subList = contentKeys.subList(0, contentKeys.size() - MIN_CACHE_SIZE);
		Set<String> keySet = cacheIndex.keySet();
		for (BigInteger key : subList) {
			cacheIndex.remove(key.toString());
			// Finds the feed key whose stored time equals this timestamp and deletes its file. The
			// break right after the removal ends iteration over the key set that was just changed.
			for (String strKey : keySet) {
				if (cacheIndex.get(strKey).equals(key)) {
					cacheIndex.remove(strKey);
					deleteCacheFile(strKey);
					break;
				}
			}
		}
	}
	
	/**
	 * Deletes every file in the cache directory except one named favorites, including the
	 * cachecontrol file, then empties the index. When listFiles returns null, the caught exception
	 * skips the loop.
	 */
	public static void clearCache(){
		if (rootDirectory == null) {
			getRootDir();
		}
		if (rootDirectory != null) {
			File[] files = rootDirectory.listFiles();
			try {
			for (File f : files) {
				if (!f.getName().equals("favorites")) {
					Boolean.valueOf(f.delete());
				}
			}
			}catch(NullPointerException ee) {
				
			}
			cacheIndex.clear();
		}
	}
}
