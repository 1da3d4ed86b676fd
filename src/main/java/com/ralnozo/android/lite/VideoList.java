/*
 * Shows a paged list of videos with pull-to-refresh and a left sliding navigation menu. Pulling
 * down calls refreshFeed, which resets to page 1, and pulling up calls reloadFeed, which asks for
 * the next page; both send a CKFeed request whose answer arrives in downloadListener.
 * setFeedContent turns each result into HomeListItems and appends only those whose content id is
 * not yet in listOfArticles, the same list VideoListAdapter shows. The refreshing flag blocks
 * overlapping requests and is cleared when an answer arrives. Lifecycle methods drive the
 * CKAdMarvel singleton unless the Utils device check is true, and open and close a Flurry session.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.CKAdMarvel;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoList extends SherlockListActivity implements CKDownloadListener, OnClickListener {
	
	public final String TAG = "crackedlite";
	public final String FEED_TYPE = "videos";
	private CKFeed feed;
	/**
	 * The same list object is handed to VideoListAdapter, so changes here change what the adapter
	 * shows, and adapter.clear empties this list too.
	 */
	private List<HomeListItem> listOfArticles = new ArrayList<HomeListItem>();
	private PullToRefreshListView list;
	private VideoListAdapter adapter;
	/**
	 * One-based page number sent as "page"; resetList sets it to 1 and reloadFeed raises it before
	 * each pull-up request.
	 */
	private int page = 1;
	/**
	 * True from sending a request until downloadListener runs; while it is true, refreshFeed and
	 * reloadFeed do nothing.
	 */
	private boolean refreshing = false;
	private SlidingMenu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//If Kindle Fire, go full screen
		if(Utils.isKindleFire()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		//Get stored Orientation for all screens
		Context ctx = getApplication();
		SharedPreferences prefs = Prefs.get(ctx);
		// The stored orientation is shared by all screens; without a saved value the sensor
		// decides. It is applied before the layout is set.
		int orientation = prefs.getInt("SCREEN_ORIENTATION",ActivityInfo.SCREEN_ORIENTATION_SENSOR);			
		setRequestedOrientation(orientation);
		
		setContentView(R.layout.home_videolist);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			SpannableString s = new SpannableString(getResources().getString(R.string.videos));
			s.setSpan(new CKTypefaceSpan(this, "Arvo-Regular"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(s);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ab_logo);
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
		}

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchmodeMarginThreshold(6);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(4);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		// The behind offset is the display width minus 200dp in pixels, so the open menu is 200dp
		// wide. Example: a 720px display at 1.5 density gives 720 - 300 = 420.
		menu.setBehindOffset(Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x - Utils.convertDp2Px(this, 200));	
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);

		//------- pull to refresh ------------------------------------------------------------------
		list = (PullToRefreshListView) findViewById(R.id.list);
		list.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshFeed();
			}
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadFeed();
			}
		});
		// BOTH enables pull-down and pull-up, which map to refreshFeed and reloadFeed above.
		list.setMode(Mode.BOTH);
		adapter = new VideoListAdapter(this, listOfArticles);
		setListAdapter(adapter);
		
		// The adapter exists by now, which resetList needs because it calls adapter.clear.
		resetList();
		
		feed = new CKFeed();
		
		//Load the first page
		refreshFeed();
	}


	@Override
	public void onStart() {
		super.onStart();

		//Validate the session
		Utils.validateSession(this);

		//Update the login text in the sliding menu
		Utils.setSlidingMenuLoginText(this, menu);
		
		//Flurry analytics
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");

		//Tell the system which activity we are in, Flurry
		Map<String,String> params = new HashMap<String,String>();
		params.put("content type", "Videos");
		Utils.logEvent("LIST_VIEW", params);
		
		//CK Ad Marvel
		if(!Utils.isKindleFire()) {
			AdMarvelView v = (AdMarvelView) findViewById(R.id.ad);
			// The ad helper is given this activity, the ad view and the list on every start.
			CKAdMarvel.getInstance().setContext(this, v, list);			
		}
    }
   
	@Override
	public void onResume() {
		super.onResume();
		if(!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onResume(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onPause(this);
		}
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		if(!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onStop(this);
		}
	}
	
	@Override
	public void onDestroy() {
		// The ad helper is released before the activity's own teardown.
		if(!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onDestroy(this);
		}
		super.onDestroy();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_articles, menu);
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

		if (item.getItemId() == android.R.id.home) {
			// Home toggles the sliding menu here instead of leaving the screen.
			menu.toggle(true);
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
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}


	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_login);
		if(Utils.isLoggedIn) {
			menuItem.setTitle(R.string.menu_item_logout);
		} else {
			menuItem.setTitle(R.string.menu_item_login);
		}
		
		// Keeps the sliding menu's login entry in step with the action bar title.
		Utils.setSlidingMenuLoginText(this, this.menu);
		
		return true;
	}

	
	/**
	 * Each entry closes the menu with toggle(false) before navigating. The video entry only closes
	 * it, since this screen is the video list, and the login entry opens the profile when already
	 * logged in.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.menu_articles) {
			menu.toggle(false);
			Navigator.gotoArticles(this);
		} else if (v.getId() == R.id.menu_columnists) {
			menu.toggle(false);
			Navigator.gotoColumnists(this);
		} else if (v.getId() == R.id.menu_quickfixes) {
			menu.toggle(false);
			Navigator.gotoQuickFixes(this);
		} else if (v.getId() == R.id.menu_photoplasty) {
			menu.toggle(false);
			Navigator.gotoPhotoplasties(this);
		} else if (v.getId() == R.id.menu_craptions) {
			menu.toggle(false);
			Navigator.gotoCraptions(this,"0");
		} else if (v.getId() == R.id.menu_video) {
			menu.toggle(false);
		} else if (v.getId() == R.id.menu_flashback) {
			menu.toggle(false);
			Navigator.gotoFlashback(this);
		} else if (v.getId() == R.id.menu_favorites) {
			menu.toggle(false);
			Navigator.gotoFavorites(this);
		} else if (v.getId() == R.id.menu_home) {
			menu.toggle(false);
			Navigator.gotoHome(this);
		} else if (v.getId() == R.id.menu_login) {
			menu.toggle(false);
			if(Utils.isLoggedIn == false) {
				Navigator.gotoLogin(this);				
			} else {
				Navigator.gotoProfile(this);
			}
		} else if (v.getId() == R.id.menu_about) {
			menu.toggle(false);
			Navigator.gotoSettings(this);
		} 
	}

	public void downloadListener(CKFeedContentObject feedObject) {
		// The refresh indicator is stopped only when a request was pending, and the flag is
		// cleared before processing so a new pull can start.
		if (refreshing) {
			list.onRefreshComplete();
			refreshing = false;
		}
		setFeedContent(feedObject);
		// feed is closed after every answer, including a null one.
		feed.close();
	}

	private void setFeedContent(CKFeedContentObject content) {
		if (content != null) {
			int itemCount = content.getItemCount();
	
			// The adapter is told its data is invalid before listOfArticles is changed below.
			if (adapter != null) adapter.notifyDataSetInvalidated();
	
			List<HomeListItem> newArticles = new ArrayList<HomeListItem>();
			for (int i = 0; i < itemCount; i++) {
				newArticles.add(new HomeListItem(
						"video",
						content.getContentType(i),
						content.getContentId(i),
						content.getTitle(i), 
						content.getAuthors(i), 
						content.getPubDate(i), 
						content.getThumbnail(i),
						content.getSummary(i),
						"TO BE IMPLEMENTED",
						content.getMedia(i),
						content.getUrlDomain(i),
						content.getSelf(i),
						content.getThumbnailSize(i)));
			}

			//Only add the items that we do not have in our list.  
			for (HomeListItem item : newArticles) {
				// Linear scan by content id. Example: the list holds ids 1, 2, 3 and the page
				// returns 3 and 4, so only 4 is appended.
				Boolean hasItem = false;
				for (HomeListItem oldItem : listOfArticles) {
					if (oldItem.getContentId().equals(item.getContentId())) {
						hasItem = true;
						break;
					}
				}
				if (!hasItem) {
					listOfArticles.add(item);
				}
			}
			newArticles.clear();
			// Example: page 1 returned 20 items, so 20 is not more than 21 and the adapter is
			// notified. Page 2 adds 20 new ones: 40 is more than 21, so the adapter is notified
			// and index 40 - 21 = 19, the last row of the earlier page, is selected.
			if(listOfArticles.size() > itemCount+1) {
				//More items were appended; move the selection near the new ones
				adapter.notifyDataSetChanged();
				list.getRefreshableView().setSelection(listOfArticles.size() - (itemCount+1));
			} else {
				adapter.notifyDataSetChanged();
			}
		} else {
			//Unable to pull data; the failed page is asked for again on the next pull-up
			if (page > 1) page--;
			final Context context = getApplicationContext();
			// A null answer means no data came back; the no_connection message is shown on the UI
			// thread and the list is left as it was.
			runOnUiThread(new Runnable() {
				public void run() {
	        		Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();						
				}
			});
		}
	}

	public void refreshFeed() {
		if (refreshing == false ) {
			// resetList clears the items, sets page to 1 and clears refreshing, so the flag is set
			// again right after.
			resetList();
			refreshing = true;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			feed.get(this, this, FEED_TYPE, map, null);
		}
	}

	public void reloadFeed() {
		if (refreshing == false ) {
			refreshing = true;
			// page rises before the request; a failed answer lowers it again, so the next pull-up
			// asks for the same page.
			page++;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			feed.get(this, this, FEED_TYPE, map, null);
		}
	}

	private void resetList() {
		page = 1;
		listOfArticles.clear();
		// Clears the shared list a second time through the adapter; both calls act on the same
		// object.
		adapter.clear();
		refreshing = false;
	}
}
