/*
 * Shows a pull-to-refresh list of articles for the columnist picked in the action bar spinner,
 * with a left sliding menu that leads to the app's other sections. onCreate builds the views and
 * sends the first request. refreshFeed asks CKFeed for page 1 of the "columnists" feed and
 * reloadFeed asks for the next page; each answer for the columnist still picked comes back through
 * downloadListener, which merges new items into listOfArticles by content id. The refreshing flag
 * lets only one request per columnist run at a time and is cleared when an answer arrives or the
 * list is reset.
 * listOfArticles is the same list ColumnistsListAdapter reads, so it is changed here and the
 * adapter is notified afterwards.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.CKAdMarvel;
import com.ralnozo.android.CKArrayAdapter;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKListAdProvider;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Columnists extends SherlockListActivity implements CKDownloadListener, android.view.View.OnClickListener, ActionBar.OnNavigationListener {

    /**
     * Index at which refreshAdView inserts the ad row; it must match the adapter's adPosition of
     * 5, which decides that row's view type.
     */
    private final int AD_POSITION = 5;
    private final String FEED_TYPE = "columnists";
    /**
     * Handed to ColumnistsListAdapter as its backing list; the adapter reads and clears this same
     * instance.
     */
    private List<HomeListItem> listOfArticles = new ArrayList<HomeListItem>();
    /**
     * True while a feed request is outstanding; refreshFeed and reloadFeed do nothing while it is
     * set, and downloadListener and resetList clear it.
     */
    private boolean refreshing = false;
    private CKFeed feed;
    private PullToRefreshListView list;
    private SlidingMenu menu;
	private ColumnistsListAdapter adapter;
	private String viewType;
	private String columnist = Utils.getColumnist();
	/**
	 * Page of the feed last requested; resetList sets it back to 1 and reloadFeed raises it before
	 * each request.
	 */
	private int page = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, which is why this block comes ahead
		// of the layout being set.
		if (Utils.isKindleFire()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
		Context ctx = this.getApplication();
		// The orientation stored under SCREEN_ORIENTATION is used; when nothing is stored, the
		// sensor decides.
		int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setRequestedOrientation(orientation);			
		
		setContentView(R.layout.home);

		// set action bar items
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
        	actionbar.setDisplayShowTitleEnabled(false);
    		actionbar.setDisplayUseLogoEnabled(true);
    		actionbar.setDisplayShowHomeEnabled(true);
    		actionbar.setDisplayHomeAsUpEnabled(true);
    		actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    		actionbar.setLogo(R.drawable.ab_logo);
    		actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
    		
    		// set spinner list
    		final String[] itemList = getResources().getStringArray(R.array.columnists_action_list);
            // Spinner entries; their order must match R.array.columnists, because a spinner
            // position is used as an index into that array.
            final List<String> spinnerItems = Arrays.asList(itemList);
            CKArrayAdapter spinnerAdapter = new CKArrayAdapter(this, R.layout.spinner_item, spinnerItems);
            spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down);
            actionbar.setListNavigationCallbacks(spinnerAdapter, this);
            
            // When a columnist is already stored, its id is looked up in R.array.columnists so the
            // spinner starts on that entry.
            if(! Utils.getColumnist().equals("")) {
            	final String[] ids = getResources().getStringArray(R.array.columnists);
                final List<String> idList = Arrays.asList(ids);
            	int position = idList.indexOf(Utils.getColumnist());
            	actionbar.setSelectedNavigationItem(position);
            }
        }
        
		// setup SlidingMenu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchmodeMarginThreshold(6);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(4);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		// The behind offset is the screen width minus 200dp converted by Utils.convertDp2Px, so
		// about 200dp of the menu panel shows when it is open.
		menu.setBehindOffset(Utils.getDisplaySize(this.getWindowManager().getDefaultDisplay()).x - Utils.convertDp2Px(this, 200));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);				
		menu.setMenu(R.layout.menu_sliding_left);

        // Set a listener to be invoked when the list should be refreshed.
        list = (PullToRefreshListView) findViewById(R.id.list);
        // Pull down starts over from page 1; pull up appends the next page to the current list.
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshFeed();
			}

			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                reloadFeed();
			}
		});
        list.setMode(PullToRefreshBase.Mode.BOTH);
        
        // The adapter must exist before resetList runs, because resetList calls adapter.clear().
        adapter = new ColumnistsListAdapter(this, listOfArticles);
        setListAdapter(adapter);
        
        // Starts from page 1 with an empty list and refreshing cleared, so the refreshFeed below
        // is not blocked.
        resetList();
        
        // feed must be created before refreshFeed, which calls feed.get on it.
        feed = new CKFeed();
        refreshFeed();
        // Registers this screen with the list ad provider under the key "Columnists"; onDestroy
        // removes the same key.
        CKListAdProvider.getInstance().setContextClass(this, "Columnists");
        CKListAdProvider.getInstance().onEvent("onCreate");
    }

	@Override
	public void onStart() {
		super.onStart();
		
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);
		
		//Flurry Event Logging
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", "Columnists");
		params.put("columnist", Utils.getColumnist());
		Utils.logEvent("LIST_VIEW", params);

        // Ad setup is skipped when Utils.isKindleFire() is true; the same guard wraps the ad calls
        // in onResume, onPause, onStop and onDestroy.
        if(!Utils.isKindleFire()) {
            AdMarvelView adView = (AdMarvelView)findViewById(R.id.ad);
            ViewGroup rootLayout = (ViewGroup) findViewById(R.id.home_content);
            CKAdMarvel.getInstance().setContext(this, adView, rootLayout);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
        if(!Utils.isKindleFire()) {
		    CKAdMarvel.getInstance().onResume(this);
            CKListAdProvider.getInstance().onEvent("onResume");
        }
	}

	@Override
	public void onPause() {
		super.onPause();
        if(!Utils.isKindleFire()) {
		    CKAdMarvel.getInstance().onPause(this);
            CKListAdProvider.getInstance().onEvent("onPause");
        }
	}
	
	@Override
	public void onStop() {
		super.onStop();
        if(!Utils.isKindleFire()) {
		    CKAdMarvel.getInstance().onStop(this);
        }
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onDestroy() {
        Log.d("cklog", "[Articles] onDestroy()");
        if(!Utils.isKindleFire()) {
		    CKAdMarvel.getInstance().onDestroy(this);
            CKListAdProvider.getInstance().removeAdProvider("Columnists");
        }
		// The superclass is called last, after the ad objects have been cleaned up.
		super.onDestroy();
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        CKListAdProvider.getInstance().onSaveInstanceState();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CKListAdProvider.getInstance().onRestoreInstanceState();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getSupportMenuInflater().inflate(R.menu.menu_articles, menu); // Add menu

		// set login/logout text based on login state
		MenuItem menuItem = menu.findItem(R.id.menu_login);
		// Chooses the title of the login item by login state; onPrepareOptionsMenu repeats this
		// each time the menu is shown.
		if (Utils.isLoggedIn) {
			menuItem.setTitle(R.string.menu_item_logout);
		} else {
			menuItem.setTitle(R.string.menu_item_login);
		}

    	return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		// The home (logo) button opens or closes the sliding menu with animation instead of
		// navigating up.
		if (item.getItemId() == android.R.id.home) {
			menu.toggle(true);
			handled = true;
		} else if (item.getItemId() == R.id.menu_login) {
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			} else {
				// After logging out, invalidateOptionsMenu is posted to the UI thread so
				// onPrepareOptionsMenu runs again and the item reads "login".
				Utils.logout(this);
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
		}

		if (!handled) {
			// Only items not matched above fall through to the superclass.
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {

		// set login/logout text based on login state
		MenuItem item = optionsMenu.findItem(R.id.menu_login);
		if (Utils.isLoggedIn) {
			item.setTitle(R.string.menu_item_logout);
		} else {
			item.setTitle(R.string.menu_item_login);
		}
		
		Utils.setSlidingMenuLoginText(this, menu);

		return true;
	}
	

	/**
	 * The spinner position indexes R.array.columnists; the chosen id is stored through
	 * Utils.setColumnist and read back by refreshFeed. A change of columnist starts over even
	 * while a request is running; that request's answer is then dropped by ColumnistReply.
	 */
	public boolean onNavigationItemSelected(int position, long itemId) {
		final String[] ids = getResources().getStringArray(R.array.columnists);
		// onCreate sets the spinner to the stored columnist before the list exists, and then loads
		// that columnist itself.
		if (adapter == null) return true;
		if (!ids[position].equals(Utils.getColumnist())) refreshing = false;
		Utils.setColumnist(ids[position]);
		
		refreshFeed();
		return true;
	}
	
	@Override
	public void onClick(View v) {

		// Every sliding-menu entry closes the menu without animation before it navigates; the
		// columnists entry only closes it, since this screen already shows that section.
		if (v.getId() == R.id.menu_articles) {
			menu.toggle(false);
			Navigator.gotoArticles(this);
		} else if (v.getId() == R.id.menu_columnists) {
			menu.toggle(false);
		} else if (v.getId() == R.id.menu_quickfixes) {
			menu.toggle(false);
			Navigator.gotoQuickFixes(this);
		} else if (v.getId() == R.id.menu_photoplasty) {
			menu.toggle(false);
			Navigator.gotoPhotoplasties(this);
		} else if (v.getId() == R.id.menu_craptions) {
			menu.toggle(false);
			Navigator.gotoCraptions(this, "0");
		} else if (v.getId() == R.id.menu_video) {
			menu.toggle(false);
			Navigator.gotoVideos(this);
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
			// The login entry leads to the login screen when logged out and to the profile when
			// logged in.
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			}
			else {
				Navigator.gotoProfile(this);
			}
		} else if (v.getId() == R.id.menu_about) {
			menu.toggle(false);
			Navigator.gotoSettings(this);
		}
	}

	
	/**
	 * Hands an answer on to downloadListener only while the columnist it was asked for is still
	 * the one picked, so an answer that comes in after a change of columnist is dropped.
	 */
	private class ColumnistReply implements CKDownloadListener {
		private final String asked = Utils.getColumnist();

		public void downloadListener(CKFeedContentObject feed) {
			if (asked.equals(Utils.getColumnist())) Columnists.this.downloadListener(feed);
		}
	}

	/**
	 * Listener for the downloaded feed.
	 * 
	 * <p>Completes a pending refresh and processes the content. It is implemented from the interface CKDownloadListener.</p>
	 * 
	 * @param feed The downloaded feed content, or null if it could not be loaded.
	 */
	public void downloadListener(CKFeedContentObject feed) {	
		
		// Ends the list's refresh indicator and clears the flag, which lets the next refreshFeed
		// or reloadFeed through.
		if (refreshing) {
			final PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.list);
			list.onRefreshComplete();
			refreshing = false;
		}
		
		// A null feed is passed on too; setFeedContent shows a no-connection toast for it.
		setFeedContent(feed);
	}
	
	/**
	 * Retrieve the data from the feed and put them to the ArrayList.
	 * 
	 */
	private void setFeedContent(CKFeedContentObject content){
		if(content != null){			
			ImageView ivImage = (ImageView)findViewById(R.id.columnist_banner);
			// The banner shows only when a columnist is chosen; its URL is the author banner of
			// the first item, and the same default drawable is passed for both image arguments.
			if(! Utils.getColumnist().equals("")) {
				ivImage.setVisibility(View.VISIBLE);
				String bannerUrl = content.getAuthorBanner(0);
				Drawable drawable = getResources().getDrawable(R.drawable.default_626x78dp);

				CKImageLoader.initialize(this);
				CKImageLoader.start(bannerUrl, ivImage, drawable, drawable);
			}
			else ivImage.setVisibility(View.GONE);
			
			// Number of items in this answer; used below to tell a first page from a later one.
			final int itemCount = content.getItemCount();
            
			// Invalidated before listOfArticles is changed; the branch below or refreshAdView sends
			// the matching notifyDataSetChanged.
			if(adapter != null)
            	adapter.notifyDataSetInvalidated();
            
            // a temporary list for article comparison
            List<HomeListItem> newArticles = new ArrayList<HomeListItem>();

            // parse feed here
            for(int i = 0; i < itemCount; i++)
            {            	
            	newArticles.add(new HomeListItem(
            			viewType,
                		content.getContentType(i),
                		content.getContentId(i),
                		content.getTitle(i),
                		content.getAuthors(i),
                		content.getPubDate(i),
                		content.getThumbnail(i),
                		content.getSummary(i),
                		"TO BE IMPLEMENTED",
                		"N/A",
                		content.getUrlDomain(i),
                		content.getSelf(i),
                		content.getThumbnailSize(i)
                		));	
            } // end of for loop
            
        	// Add to ListView only if id doesn't already exist
            for(final HomeListItem item : newArticles) {   
            	// An item is dropped if its content id is already in listOfArticles. Because kept
            	// items are added inside this loop, a repeat within the same answer is dropped
            	// too.
            	Boolean hasItem = false;
            	for(final HomeListItem oldItem : listOfArticles){
            		if(oldItem.getContentId().equals(item.getContentId())){
            			hasItem = true;
            			break;
            		}
            	}
            	if(!hasItem) listOfArticles.add(item);
            }
            newArticles.clear();          
            // Example: page 1 brings 10 items and ends with 11 rows after the ad, so refreshAdView
            // runs; page 2 adds 10 more, giving 21 > 11, so the list scrolls to position 21 - 11 =
            // 10. If a later page adds nothing new, the size stays at 11 and refreshAdView runs
            // again; it finds the ad already at index 5 and adds nothing.
            if(listOfArticles.size() > itemCount + 1){
            	// select the position of the first new row inserted to the list
            	adapter.notifyDataSetChanged();
            	list.getRefreshableView().setSelection(listOfArticles.size() - (itemCount + 1));
            } else {
            	refreshAdView();
            }
		}		
		else {
			// A null feed shows a no-connection toast, posted to the UI thread with the
			// application context, and the page it asked for is asked again next time.
			if (page > 1) page--;
			final Context context = this.getApplicationContext();
			this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}
			});            	
		}
	}
    
    /**
     * Insert an ad row at AD_POSITION of the list if an advertisement is available
     */
    public void refreshAdView() {
        // Needs at least AD_POSITION items. With exactly 5 the ad is appended as index 5; with
        // more, it is inserted at 5 only if that slot is not already an ad, so repeated calls
        // never stack ads.
        if(CKListAdProvider.getInstance().getIsAdAvailable() && listOfArticles.size() >= AD_POSITION) {
            Log.d("cklog", "[Columnists]: ad is available.");
            if(listOfArticles.size() == AD_POSITION || !listOfArticles.get(AD_POSITION).getContentType().equals("ad")) {
                // The second argument sets content type "ad", which the adapter checks to draw the
                // ad row; the other fields are empty.
                listOfArticles.add(AD_POSITION, new HomeListItem("article", "ad", "", "", "", "", "", "", "TO BE IMPLEMENTED", "N/A", "", "", new HashMap<String, String>()));
            }
        }
        // Always called, even when no ad was added, so the list redraws after setFeedContent has
        // changed it.
        adapter.notifyDataSetChanged();
    }
	
	/**
     * Clear the list and fetch the first page of the current columnist's feed.
     */
    public void refreshFeed() {

        if (refreshing == false) {
        	// The previous columnist's rows are cleared and the page is set to 1 before the
        	// request goes out; resetList clears refreshing, and the next line sets it again.
        	resetList();

        	refreshing = true;

        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("user_id", Utils.getColumnist());
        	map.put("page", String.valueOf(page));
        	feed.get(this, new ColumnistReply(), FEED_TYPE, map, null);
        }
    }
    
    /**
     * Keeps the current rows and requests page + 1; setFeedContent appends the new items, or
     * lowers the page again if the answer is null.
     */
    public void reloadFeed() {

        if (refreshing == false) {
        	refreshing = true;
        	page++;

        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("user_id", Utils.getColumnist());
        	map.put("page", String.valueOf(page));
        	feed.get(this, new ColumnistReply(), FEED_TYPE, map, null);
        }
    }
    
    private void resetList() {
        page = 1;

        // listOfArticles and the adapter's list are the same instance, so both calls empty one
        // list.
        listOfArticles.clear();
        adapter.clear();

        refreshing = false;
        adapter.notifyDataSetChanged();
    }
}
