/*
 * Keeps bitmaps in a size-limited disk LRU cache under a folder named by the caller, on external
 * storage when mounted and in the app's internal cache otherwise. The constructor opens the cache
 * once, and openCache reopens it lazily whenever the shared handle is missing or closed. put
 * compresses a bitmap into the entry's single value slot and then closes the cache, so getBitmap
 * and containsKey reopen it before each lookup.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CKImageCache
{	   
    /**
     * Shared by every method; it is closed after each successful put and reopened by openCache, so
     * it may be closed between calls.
     */
    private DiskLruCache mDiskCache;
    private File mDiskCacheDir;	        
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private int mCompressQuality = 80;
    /**
     * Default limit of 5,242,880 bytes (1024 * 1024 * 5); the constructor's size replaces it only
     * when opening succeeds.
     */
    private int mDiskCacheSize = 1024 * 1024 * 5; // 5mb
    private String mDiskCacheDirName;
    
    private final int APP_VERSION = 1;
    /**
     * One value per entry, so writeBitmapToFile and getBitmap both use index 0.
     */
    private final int VALUE_COUNT = 1;     
    
    public CKImageCache(Context context, String uniqueDirName, 
    		int newDiskCacheSize, Bitmap.CompressFormat compressFormat, int quality) 
    {
    	mDiskCacheDirName = uniqueDirName;
    	if( mDiskCache == null || mDiskCache.isClosed() )
    	{	
	    	try 
	    	{
	    		mDiskCacheDir = getDiskCacheDir(context, uniqueDirName);
	    		// If opening throws, size, format and quality keep their defaults; a folder
	    		// already computed stays in mDiskCacheDir for openCache to reuse.
	    		mDiskCache = DiskLruCache.open(mDiskCacheDir, APP_VERSION, VALUE_COUNT, newDiskCacheSize);
	    		mDiskCacheSize = newDiskCacheSize;
	    		// A null format keeps JPEG; quality is stored as given.
	    		if(compressFormat != null) mCompressFormat = compressFormat;
	    		mCompressQuality = quality;
			} 
	    	catch (IOException e) 
			{			
	    		Log.e( "ckcache", "CKImageCache IOException: " + e.toString() );
			}
	    	catch(NullPointerException ee)
	    	{
	    		Log.e( "ckcache", "CKImageCache NullPointerException: " + ee.toString() );
	    	}
    	}
    	
    }
    
    private void openCache()
    {
    	if( mDiskCache != null && !mDiskCache.isClosed() ) return;
    	try
    	{
    		// When no folder was computed (for example the constructor's context was null), the
    		// path is rebuilt from CKCacheControl.context and the saved folder name.
    		mDiskCache = DiskLruCache.open((mDiskCacheDir == null) ? 
    				getDiskCacheDir(CKCacheControl.context, mDiskCacheDirName) : mDiskCacheDir, 
    				APP_VERSION, VALUE_COUNT, mDiskCacheSize);
    	}
    	catch(IOException e)
    	{
    		Log.e( "ckcache", "CKImageCache.openCache( IOException: " + e.toString() );
    	}  
    	catch(IllegalArgumentException ex)
    	{
    		Log.e( "ckcache", "CKImageCache.openCache( IllegalArgumentException: " + ex.toString() );
    	}
    	catch(NullPointerException enp)
    	{
    		Log.e( "ckcache", "CKImageCache.openCache(): " + enp.getMessage() );
   		}
    }
    
    /**
     * Write bitmap to file using the provided parameters
     *      
     * @param bitmap
     * @param editor
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor ) 
    throws IOException, FileNotFoundException 
    {
        OutputStream out = null;
        try
        {            
            // Closing this stream in finally happens before put commits or aborts the edit.
            out = new BufferedOutputStream( editor.newOutputStream(0), 8192);
            // compress returns false when it cannot encode, and put then aborts the edit instead
            // of committing.
            return bitmap.compress(mCompressFormat, mCompressQuality, out);
        } 
        finally 
        {
            if (out != null) out.close();           
        }
    }
    
    /**
     * Returns a unique dir on the external storage if available, otherwise a
     * unique dir in the app dir.
     *      
     * @param context
     * @param uniqueName A unique dir name to append to the cache dir
     * @return Returns a unique dir on the external storage if available, 
     * otherwise a unique dir in the app dir.
     */
    private File getDiskCacheDir(Context context, String uniqueName) 
    {
    	final String cacheDir;
    	
    	context = context.getApplicationContext();
        // Use the external cache dir if media is mounted, otherwise the internal cache dir
    	if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
        {
    		// For a folder name "thumbs" this yields the external root plus
    		// "/Android/data/<package>/cache/thumbs"; otherwise the internal cache dir plus
    		// "/thumbs".
    		cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + 
    				context.getPackageName() + "/cache/" + uniqueName;
        }
        else
        {
        	cacheDir = context.getCacheDir().getAbsolutePath() + "/" + uniqueName;
        }
        
        return new File(cacheDir);
    }
          
    public void put
	(
		String key,
		Bitmap data
	)
	{
		DiskLruCache.Editor editor = null;
		try 
		{		
			// Both branches write the same way; the else branch first tries to reopen a cache left
			// closed by an earlier put.
			if(mDiskCache != null && !mDiskCache.isClosed())
			{
				// edit returns null while another edit of the same key is open, and then nothing
				// is written.
				editor = mDiskCache.edit( key );
				if( editor != null )
				{
					if ( writeBitmapToFile(data, editor) ) 
					{                
						// Flushes the journal and then commits the entry.
						mDiskCache.flush();
						editor.commit();
					} 
					else 
					{
						editor.abort();
					}
					// Closing after every write means later reads must go through openCache again.
					mDiskCache.close();
				}
			}
			else
			{
				openCache();
				// A cache that could not be opened gives no editor, so nothing is written.
				editor = ( mDiskCache == null || mDiskCache.isClosed() ) ? null : mDiskCache.edit( key );
				if( editor != null )
				{
					if ( writeBitmapToFile(data, editor) ) 
					{                
						mDiskCache.flush();
						editor.commit();
					} 
					else 
					{
						editor.abort();
					}
					mDiskCache.close();
				}
			}
		} 
		catch (IOException e) 
		{
			// On an I/O failure the open edit is aborted so no partial entry stays behind; a
			// failure while aborting is swallowed.
			try 
			{
				if (editor != null) editor.abort();
			} 
			catch (IOException e2) 
			{
				// ignored
			}            
		}       
	
	}
	    
	/**
	 * Get bitmap from cache
	 *      
	 * @param key, the identifier
	 * @return bitmap
	 */
	public Bitmap getBitmap 
	(
		String key
	)
	{
		DiskLruCache.Snapshot snapshot = null;
		final InputStream in;
		Bitmap thumb = null;
		   
		// Reopens when closed, because put leaves the cache closed after each write.
		openCache();
    	try 
    	{
    		// A null key or a cache that never opened returns null without a lookup.
    		if( mDiskCache == null || key == null ) return null;
    		if( !mDiskCache.isClosed() )
    		{
    			snapshot = mDiskCache.get( key );
    		}
    		else
    		{
    			// Second attempt at reopening; if the cache is still closed, get throws
    			// IllegalStateException, which is caught below and yields null.
    			openCache();
    			snapshot = mDiskCache.get( key );
    		}
    		
    		if (snapshot == null) return null;
    		
    		in = snapshot.getInputStream( 0 );
    		if( in != null ) 
    		{
    			BufferedInputStream buffIn = new BufferedInputStream(in, 8192);
    			// decodeStream returns null for data it cannot decode, so the caller gets null in
    			// that case too.
    			thumb = BitmapFactory.decodeStream( buffIn );
    			return thumb;
    		}
    	} 
    	catch (IOException e) 
    	{
    		Log.e( "ckcache", e.toString() );
    	} 
    	catch (IllegalStateException e) 
    	{
    		Log.e( "ckcache", e.toString() );
    	} 
    	finally 
    	{
    		// The snapshot is released in every path, including after a successful decode, because
    		// the bitmap no longer needs the stream.
    		if (snapshot != null) 
    		{
    			snapshot.close();
    		}
    	}
    	
    	return null;
	}
    
    /**
     * Check if bitmap in cache
     *      
     * @param key
     */
    public boolean containsKey
    (
        String key
    ) 
    {
    	DiskLruCache.Snapshot snapshot = null;
		   
		openCache();
    	try 
    	{
    		if( mDiskCache == null || key == null ) return false;
    		// There is no second reopen here, so a cache that stays closed reports false.
    		if( !mDiskCache.isClosed() )
    		{
    			snapshot = mDiskCache.get( key );
    		}
    		
    		return ( snapshot != null );
    	} 
    	catch (IOException e) 
    	{			
    		e.printStackTrace();
    	} 
    	catch( NullPointerException ee )
    	{
    		Log.e( "ckcache", ee.toString() );
    	}
    	catch (IllegalStateException e) 
    	{
    		Log.e( "ckcache", e.toString() );
    	} 
    	finally
    	{
    		if( snapshot != null ) snapshot.close();
    	}
    	
    	return false;
    }   
        
    /**
     * Clear the cache
     */
    public void clear() 
    {
    	try 
    	{
			// delete closes the cache and removes its files; a later put or getBitmap reopens a
			// fresh one through openCache.
			if( mDiskCache != null ) mDiskCache.delete();
		} 
		catch (IOException e) 
		{			
			e.printStackTrace();
		}
    }
    
	/**
	 * Close the cache.
	 */
	public void close() 
	{
		try 
		{
			mDiskCache.close();
		} 
		catch (IOException e) 
		{			
			e.printStackTrace();
		}
	}
	
	public File getCacheFolder() 
	{
		// The folder the cache was opened on, as chosen by getDiskCacheDir.
		return mDiskCache.getDirectory();
	}
}
