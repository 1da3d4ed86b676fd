/*
 * Shows a paged feed of photoplasty entries as a pull-to-refresh expandable list, where each group
 * is an entry and its one child holds the entry's summary. onCreate builds the action bar, a left
 * sliding menu and the list, then asks CKFeed for page 1. CKFeed reports back through
 * downloadListener, which appends rows. The parents and children lists are shared by reference
 * with PhotoplastyExpandableListAdapter, so any change to them here is what the list draws. The
 * refreshing flag lets only one request run at a time: the refresh methods set it and
 * downloadListener clears it.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.ArticleContentObject;
import com.ralnozo.android.CKAdMarvel;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the feed's download callback, as the handler for the sliding menu's item clicks and as
 * the list's child-click listener.
 */
public class PhotoPlastyExpandableList extends SherlockExpandableListActivity implements CKDownloadListener, OnClickListener, OnChildClickListener {
	public final String TAG = "crackedlite";
	private final String FEED_TYPE = "photoplasties";
	private PullToRefreshExpandableListView list;
	private PhotoplastyExpandableListAdapter adapter;
	private SlidingMenu menu;
	private CKFeed feed;
	/**
	 * True while a feed request is in flight. Pull gestures are ignored until downloadListener
	 * resets it.
	 */
	private boolean refreshing = false;
	/**
	 * Group rows, kept parallel to children: entry i of children holds the summary list for
	 * parents entry i.
	 */
	public List<HomeListItem> parents = new ArrayList<HomeListItem>();
	public List<Object> children = new ArrayList<Object>();
	/**
	 * The feed page to request next. It restarts at 1 on a full refresh and goes up by one on each
	 * pull-up.
	 */
	private int page = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Remove title bar
        if (Utils.isKindleFire()) {
        	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

    	// Tied to user preferences(screen-orientation)
        Context ctx = getApplication();
    	// The saved orientation preference is applied before the layout is set. When nothing is
    	// saved, the default lets the sensor decide.
    	int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION",
    			ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setRequestedOrientation(orientation);    	
        
        setContentView(R.layout.photoplasty_list);
        
		// Setup title bar
		ActionBar actionbar = getSupportActionBar();
    	if (actionbar != null) {
			SpannableString title = new SpannableString(
					getResources().getString(R.string.photoplasty));
			title.setSpan(new CKTypefaceSpan(this, "Arvo-Regular"), 0, 
					title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(title);				
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ab_logo);		
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
		}
    	
		// Initialize sliding menu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchmodeMarginThreshold(6);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		// Add shadow at 3D effect
		menu.setShadowWidth(4);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		// Visible space to swipe
		int width = Utils.getDisplaySize(this.getWindowManager().getDefaultDisplay()).x;
		// The behind offset is the screen width minus 200dp, so the open menu is always 200dp
		// wide. For example, a 1080px screen at density 3 gives 1080 - 600 = 480.
		width = width - Utils.convertDp2Px(this, 200);
		menu.setBehindOffset(width);
		// Change of color while swipe
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);

		list = (PullToRefreshExpandableListView) findViewById(R.id.expandable_list);
		// Pulling down starts the feed over from page 1. Pulling up appends the next page.
		list.setOnRefreshListener(new OnRefreshListener2<ExpandableListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				refreshFeed();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ExpandableListView> refreshView) {
				reloadFeed();
			}
		});
		list.setMode(Mode.BOTH);
		
		// The adapter must exist before resetList, because resetList calls adapter.clear(). The
		// feed must exist before refreshFeed, because refreshFeed uses it.
		adapter = new PhotoplastyExpandableListAdapter(this, parents, children);
		setListAdapter(adapter);
		resetList();
		feed = new CKFeed();
		refreshFeed();
    }
	
	@Override
	public void onStart() {
		super.onStart();
        
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);
		
		// FLURRY
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type","Photoplasty");
		Utils.logEvent("LIST_VIEW", params);

		// ADMARVEL
		if (!Utils.isKindleFire()) { 
			AdMarvelView adView = (AdMarvelView)findViewById(R.id.ad);
	        // Passes the activity, the ad view and the list to the shared CKAdMarvel instance. The
	        // resume, pause, stop and destroy hooks below forward to that same instance.
	        CKAdMarvel.getInstance().setContext(this, adView, this.list);
		}
	}
		
	@Override
	public void onResume() {
		super.onResume();

		// ADMARVEL
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onResume(this);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// ADMARVEL
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onPause(this);
		}
	}	
	
	@Override
	public void onStop() {
		super.onStop();
		// FLURRY
		FlurryAgent.onEndSession(this);

		// ADMARVEL
		if (!Utils.isKindleFire()) { 
			CKAdMarvel.getInstance().onStop(this);
		}
	}

	@Override
	public void onDestroy() {
		// ADMARVEL
		if (!Utils.isKindleFire()) { 
			// The ad instance is told first, while the activity is still alive, and
			// super.onDestroy runs after it.
			CKAdMarvel.getInstance().onDestroy(this);
		}
	    super.onDestroy();       
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_articles, menu);
		MenuItem login = menu.findItem(R.id.menu_login);
		// The title of the login item follows the current session state, so the same item offers
		// either logging in or logging out.
		if (Utils.isLoggedIn) {
			login.setTitle(R.string.menu_item_logout);
		}
		else {
			login.setTitle(R.string.menu_item_login);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// The home button opens or closes the sliding menu instead of going up.
		if (item.getItemId() == android.R.id.home) {
			menu.toggle(true);
		}
		else if (item.getItemId() == R.id.menu_login) {
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			}
			else {
				Utils.logout(this);
				// After logging out, the menu is invalidated on the UI thread so that
				// onPrepareOptionsMenu runs again and shows the login title.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();						
					}					
				});
			}
		}
		else if (item.getItemId() == R.id.menu_settings) {
			Navigator.gotoProfile(this);
		}
		else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem login = menu.findItem(R.id.menu_login);
		if (Utils.isLoggedIn) {
			login.setTitle(R.string.menu_item_logout);
		}
		else {
			login.setTitle(R.string.menu_item_login);
		}

		// Keeps the sliding menu's login label in step with the options menu every time the
		// options menu is prepared.
		Utils.setSlidingMenuLoginText(this, this.menu);

		return true;
	}

	@Override
	public void onClick(View v) {
		// Every menu item first closes the sliding menu and then navigates away from this screen.
		if (v.getId() == R.id.menu_articles) {
			menu.toggle(false);
			Navigator.gotoArticles(this);
		}
		else if (v.getId() == R.id.menu_columnists) {
			menu.toggle(false);
			Navigator.gotoColumnists(this);
		}
		else if (v.getId() == R.id.menu_quickfixes) {
			menu.toggle(false);
			Navigator.gotoQuickFixes(this);
		}
		else if (v.getId() == R.id.menu_photoplasty) {
			// This screen is already the photoplasty list, so this item only closes the menu.
			menu.toggle(false);
		}
		else if (v.getId() == R.id.menu_craptions) {
			menu.toggle(false);
			Navigator.gotoCraptions(this, "0");
		}
		else if (v.getId() == R.id.menu_video) {
			menu.toggle(false);
			Navigator.gotoVideos(this);
		}
		else if (v.getId() == R.id.menu_flashback) {
			menu.toggle(false);
			Navigator.gotoFlashback(this);
		}
		else if (v.getId() == R.id.menu_favorites) {
			menu.toggle(false);
			Navigator.gotoFavorites(this);
		}
		else if (v.getId() == R.id.menu_home) {
			menu.toggle(false);
			Navigator.gotoHome(this);  		
		}
		else if (v.getId() == R.id.menu_login) {
			menu.toggle(false);
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			}
			else {
				Navigator.gotoProfile(this);
			}
		}		
		else if (v.getId() == R.id.menu_about) {
			menu.toggle(false);
			Navigator.gotoSettings(this);
		}
	}
	
	/**
	 * Called with the result of each request made by refreshFeed or reloadFeed. It ends the pull
	 * animation and clears refreshing before handling the result, so another pull is allowed even
	 * when the result is null.
	 */
	public void downloadListener(CKFeedContentObject result)
	{	
		// Handle onRefreshComplete here
		if (this.refreshing) {
			list.onRefreshComplete();
			this.refreshing = false;
		}
		
		setFeedContent((ArticleContentObject)result);
	}
	
	/**
	 * Turns each item into a HomeListItem group and a one-element list holding that item's
	 * summary. It then appends both to the shared lists, so earlier pages stay in place. A null
	 * result shows the no-connection toast instead.
	 */
	private void setFeedContent(ArticleContentObject result) {
		if (result != null) {
			int itemCount = result.getItemCount();
			if (adapter != null) adapter.notifyDataSetInvalidated();
			List<HomeListItem> tempParent = new ArrayList<HomeListItem>();
			List<Object> tempChildren = new ArrayList<Object>();
			for(int i = 0; i < itemCount; i++) {
				HomeListItem rowData = new HomeListItem("article", result.getContentType(i), 
						result.getContentId(i), result.getTitle(i), result.getAuthors(i), 
						result.getPubDate(i), result.getThumbnail(i), "", result.getSlideCount(i), 
						"N/A", result.getUrlDomain(i), result.getSelf(i), result.getThumbnailSize(i));
				tempParent.add(rowData);
				List<String> summaries = new ArrayList<String>();
				// Stored as a list because the adapter reads child counts and summaries as list
				// elements.
				summaries.add(0, result.getSummary(i));
				tempChildren.add(summaries);
			}
			parents.addAll(tempParent);
			children.addAll(tempChildren);
			tempParent.clear();
			tempChildren.clear();
			// scroll to the specific position
			if (parents.size() > (itemCount + 1)) {
				adapter.notifyDataSetChanged();
				list.getRefreshableView().setSelection(parents.size()-(itemCount + 1));
			}
			else {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			// The failed page is asked for again on the next pull-up.
			if (page > 1) page--;
			final Context context = this.getApplicationContext();
			// Wrapped in runOnUiThread so the toast is shown on the UI thread whichever thread
			// delivers the result.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.no_connection), 
							Toast.LENGTH_SHORT).show();	
				}
			});
		}
	}

	public void refreshFeed()
	{
		// Empties the list and resets page to 1 before requesting, so a pull-down replaces the
		// content rather than adding to it.
		if (!this.refreshing) {
			resetList();
			this.refreshing = true;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(page));
			feed.get(this, this, FEED_TYPE, params, null);
		}
	}

	public void reloadFeed()
	{
		if (!this.refreshing) {
			this.refreshing = true;
			// The page counter goes up before the request is made, so the request asks for the
			// page after the last one loaded; a null result lowers it again.
			this.page++;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("page", String.valueOf(page));
			feed.get(this, this, FEED_TYPE, params, null);
		}
	}
	
	/**
	 * Clears the lists shared with the adapter and resets the page counter and the refreshing
	 * flag. refreshFeed sets refreshing back to true right after calling this.
	 */
	private void resetList() {
		page = 1;
		parents.clear();
		children.clear();
		adapter.clear();
		this.refreshing = false;
	}
}
