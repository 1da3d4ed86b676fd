/*
 * Shows one video item. onCreate reads the item's fields from the launching Intent, sends a CKFeed
 * request for the full content, and adds a TabsFragment and a VideoPlayer fragment in one
 * transaction. When the feed answers, downloadListener stores the result in content, records
 * whether it is a favorite, gives the player the feed's video URL when the Intent brought no
 * usable one, and passes content to the tabs. The favorite flag is flipped from the menu and
 * written through Utils on each flip, and again in onPause if it differs from the status cached at
 * load. The tabs and action bar are shown only in portrait.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ralnozo.android.ArticleContentObject;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class VideoContentView extends SherlockFragmentActivity implements OnClickListener,CKDownloadListener {
	public final String FEED_TYPE = "content";
	private CKFeed feed;
	/**
	 * Null until downloadListener receives a non-null feed object; menu actions, shareContent and
	 * onConfigurationChanged all read it.
	 */
	public ArticleContentObject content;
	private VideoPlayer videoPlayer;
	private TabsFragment tabsFragment;
	/**
	 * Current favorite state, flipped by the favorites menu item; favoriteInitStatus holds the
	 * value it had when the feed loaded so onPause can tell whether it changed.
	 */
	private boolean isFavorite = false;
	private Boolean favoriteInitStatus = false;
	/**
	 * Video URL passed in by the list screen; setFeedContent treats a value shorter than 10
	 * characters as absent and replaces it with the feed's media.
	 */
	public String content_video = null;
	public String content_id = null;
	public String content_type = null;
	public String title;
	public String author;
	public String pubDate = "";
	public String url;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//If Kindle Fire, go full screen
		if(Utils.isKindleFire()) {
			// requestWindowFeature has to run before setContentView, so this check comes before
			// the layout is set.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.video_content);
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ab_logo);
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
		}
		
		//Retrieve params from intent
		Intent sender = getIntent();
		// Each getString returns null for a missing key, so any of these fields can be null;
		// getExtras itself is null if the Intent carries no extras at all.
		content_video = sender.getExtras().getString("content_video");
		content_id    = sender.getExtras().getString("content_id");
		content_type  = sender.getExtras().getString("content_type");
		title         = sender.getExtras().getString("title");
		author        = sender.getExtras().getString("author");
		pubDate       = sender.getExtras().getString("pubDate");
		url           = sender.getExtras().getString("url");
		
		//Retrieve full content feed from server
		feed = new CKFeed();
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("content_type", content_type);
		map.put("content_id",   content_id);
		map.put("device", "iphone");
		// This activity is passed as the CKDownloadListener, so the answer comes back through
		// downloadListener; until then content stays null.
		feed.get(this,this,FEED_TYPE,map,null);

		//Add the fragment for the list of tabs
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Both fragments go into the same transaction, and show or hide is applied to the tabs
		// before the single commit below.
		tabsFragment = new TabsFragment(this);
		ft.add(R.id.tabbed_content, tabsFragment);

		//Hide or show the tabs and action bar depending on orientation
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {			
			if (actionbar != null) actionbar.show();
			tabsFragment.show();
		} else {
			if (actionbar != null) actionbar.hide();
			tabsFragment.hide();
		}
		
		//Add Video Player fragment
		videoPlayer = new VideoPlayer();
		ft.add(R.id.video_content, videoPlayer);
		// commit schedules the adds rather than running them at once, so setFeedContent guards its
		// lookup of the player fragment.
		ft.commit();
	}

	public void onStart() {
		super.onStart();
		Utils.validateSession(this);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", "Video");
		Utils.logEvent("PAGE_VIEW", params);
	}

	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public void onPause() {
		super.onPause();
		// isFavorite is a primitive, so the Boolean is unboxed and this compares values, not
		// references.
		Boolean unchanged = (favoriteInitStatus == isFavorite);
		if (!unchanged) {
			// Example: loaded as not a favorite and flipped once, isFavorite is true, so the add
			// is sent again with true; flipped twice, both are false and nothing is written.
			Utils.addRemoveFavorite(this, isFavorite, content);
		}
	}

	/**
	 * Re-applies the portrait or landscape layout in place, then lets the player resize the video
	 * for the new dimensions.
	 */
	public void onConfigurationChanged(Configuration config){
	    super.onConfigurationChanged(config);
	    
	    Log.d("devtag","******************* onConfigurationChanged() *************************");

		ActionBar actionbar = getSupportActionBar();

		//Show the tabs and action bar only in portrait
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {			
			actionbar.show();
			if (tabsFragment != null) {
				tabsFragment.show();
				// Pushes content to the tabs again when returning to portrait; it is still null if
				// the feed has not answered.
				tabsFragment.setContent(content);
			}
		} else {			
			actionbar.hide();
			tabsFragment.hide();
		}
		
		videoPlayer.resizeVideo();
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_video_content, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_login);
		if(Utils.isLoggedIn) {
			menuItem.setTitle(R.string.menu_item_logout);
		} else {
			menuItem.setTitle(R.string.menu_item_login);
		}
		return super.onCreateOptionsMenu(menu);
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		// The home button finishes this screen and returns to whatever launched it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		} else if (item.getItemId() == R.id.menu_login) {
			if(Utils.isLoggedIn == false) {
				Navigator.gotoLogin(this);				
			} else {
				Utils.logout(this);
				//Change the text from Logout to Login in the action bar and side menu
				runOnUiThread(new Runnable() {
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
			handled = true;
		} else if (item.getItemId() == R.id.menu_settings) {
			Navigator.gotoProfile(this);
			handled = true;
		} else if (item.getItemId() == R.id.menu_share) {
			shareContent();
			handled = true;
		} else if (item.getItemId() == R.id.menu_comments) {
			Navigator.gotoComments(this, content_type, content_id, title, author);
			handled = true;
		} else if (item.getItemId() == R.id.menu_favorites) {
			handled = true;
			// Nothing to bookmark until the content feed has answered.
			if (content == null) return handled;
			// Order: swap the icon, update FavoritesFeed with the item's feed string, then flip
			// the flag and report the new value. Example: isFavorite false gives the favorited
			// icon, addToFavorites, then isFavorite true and addRemoveFavorite with true.
			String feedString = content.getFeedString(0);
			if (isFavorite == false) {
				try {
					item.setIcon(getResources().getDrawable(R.drawable.ab_favorited));
					FavoritesFeed.addToFavorites(feedString);
				} catch (NullPointerException e) {}
			} else {
				item.setIcon(getResources().getDrawable(R.drawable.ab_favorite));
				FavoritesFeed.removeFromFavorites(feedString);
				//Show message
				final Context context = getApplicationContext();
				// Only removal shows a message; the toast is posted on the UI thread with the
				// application context.
				runOnUiThread(new Runnable() {
					public void run() {
		        		Toast.makeText(context, "REMOVED FROM FAVORITES", Toast.LENGTH_SHORT).show();						
					}
				});
			}
			isFavorite = !isFavorite;
			Utils.addRemoveFavorite(this, isFavorite, content);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	
	/**
	 * Runs before the menu is shown and after each invalidateOptionsMenu. It sets the favorite
	 * icon from isFavorite, the login title from the session, and a comments icon with the count
	 * drawn onto it.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu) {

		MenuItem item = menu.findItem(R.id.menu_favorites);
		if (isFavorite) {
			item.setIcon(getResources().getDrawable(R.drawable.ab_favorited));
		} else {
			item.setIcon(getResources().getDrawable(R.drawable.ab_favorite));
		}
		MenuItem menuItem = menu.findItem(R.id.menu_login);
		if(Utils.isLoggedIn) {
			menuItem.setTitle(R.string.menu_item_logout);
		} else {
			menuItem.setTitle(R.string.menu_item_login);
		}
		
		final MenuItem commentsIcon = menu.findItem(R.id.menu_comments);
		final VideoContentView activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				String commentCount = "0";
				// The count stays "0" until content is loaded; after that it is the first item's
				// comment string, drawn onto ab_comments by Utils.writeOnDrawable.
				if(content != null) commentCount = content.getCommentCount(0);
				int drawableId = R.drawable.ab_comments;
				BitmapDrawable icon = Utils.writeOnDrawable(activity, drawableId, commentCount);
				commentsIcon.setIcon(icon);
			}
		});
		
		return true;
	}	
	
	public void onClick(View v) {
	}

	private void shareContent() {
		try {
			// All fields come from the first item of the loaded content; a null content raises the
			// NullPointerException that is logged below.
			Navigator.gotoShare(this, content.getContentType(0), content.getContentId(0), content.getTitle(0), content.getUrlDomain(0));			
		} catch (NullPointerException e) {
			Log.e("devtag","Share ERROR: " + e.toString());
		}
	}

	/**
	 * A null result leaves content as it was, but the menu is still invalidated so its icons are
	 * rebuilt.
	 */
	public void downloadListener(CKFeedContentObject feedObject) {
		if (feedObject != null) {
			content = (ArticleContentObject) feedObject;
			setFeedContent();
		}
		invalidateOptionsMenu();
	}

	private void setFeedContent() {
		if (content != null) {			
			String feedString = content.getFeedString(0);			
			if (feedString != null) {
				// isFavorite starts false and is only ever set to true here; the cache below is
				// taken after that check.
				if (FavoritesFeed.isFavorite(content.getContentId(0))) isFavorite = true;  
				//We are caching the current favorite status and will compare it if it has changed when pausing.
				favoriteInitStatus = isFavorite;
				
	    		//Main content
				FragmentManager fm = getSupportFragmentManager();
	    		// Example: a URL of 10 or more characters from the list is written into content; a
	    		// null or 5-character value is replaced by the feed's media, and only then is the
	    		// player started from here.
	    		if (content_video != null && content_video.length() >= 10) {
	    			//Passed from list view
	    			content.setMedia(0, content_video);
	    		} else {
	    			//Retrieve it from the API feed
	    			content_video = content.getMedia(0);
	    			content.setMedia(0, content_video);
					//Initialize the video player
					try {
						// This local variable shadows the field; the player is found by its
						// container id and is null if the transaction has not run yet, which lands
						// in the catch.
						VideoPlayer videoPlayer = (VideoPlayer) fm.findFragmentById(R.id.video_content);
						videoPlayer.content_video = content_video;
						videoPlayer.playVideo();						
					} catch (NullPointerException e) {
						Log.e("devtag",e.toString());
					}
	    		}
			}
		}
		
		//Pass the content to the tabs
		if (tabsFragment != null) {
			// The tabs are given content even when it is still null.
			tabsFragment.setContent(content);
		}
	}
	
	
}
