/*
 * Shows a pull-to-refresh, paged list of quick-fix feed items, with a left sliding navigation
 * menu, a styled action bar and, except on Kindle Fire, an ad view. Each onStart and each
 * pull-down calls refreshFeed, which goes back to page 1 and empties the list shared with
 * QuickFixesListAdapter. A pull-up calls reloadFeed for the next page. Both pass this activity to
 * CKFeed.get as the listener, so results come back through downloadListener, which ends the
 * refresh indicator and merges the items in setFeedContent. The refreshing flag is the only guard
 * against overlapping requests, and only downloadListener or resetList clear it.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickFixes extends SherlockListActivity  implements CKDownloadListener, View.OnClickListener {
	
	/**
	 * The sliding navigation panel. In onCreateOptionsMenu the parameter has the same name, so
	 * there `menu` means the options menu instead.
	 */
	private SlidingMenu menu;
	private PullToRefreshListView list;
	public final String TAG = "crackedlite";
	private QuickFixesListAdapter adapter;
	/**
	 * Backing list given to the adapter in onCreate. The adapter reads and clears this same
	 * object, so it must stay one instance, and each change needs a matching adapter notification.
	 */
	private List<HomeListItem> listOfArticles = new ArrayList<HomeListItem>();
	private CKFeed feed;
	public final String FEED_TYPE = "quickfixes";
	/**
	 * True while a feed request is in flight. refreshFeed and reloadFeed do nothing while it is
	 * set, so a second pull cannot start a request that overlaps the first.
	 */
	private boolean refreshing = false;
	/**
	 * Page number sent as the "page" parameter. resetList sets it back to 1 and reloadFeed raises
	 * it before each fetch.
	 */
	private int page = 1;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so the Kindle Fire no-title,
		// fullscreen setup has to come first.
		if(Utils.isKindleFire()){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Context context = getApplication();
		// Orientation saved in preferences, falling back to following the sensor when none is
		// stored.
		int orientation = Prefs.get(context).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		this.setRequestedOrientation(orientation);
		
		setContentView(R.layout.home);
		
		ActionBar actionbar = getSupportActionBar();
		if(actionbar != null){
			SpannableString s = new SpannableString(getResources().getString(R.string.quickfixes));
			s.setSpan(new CKTypefaceSpan(this, "Arvo-Regular"), 0, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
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
		// SlidingMenu's behind offset is the width of content left showing, so subtracting 200dp
		// from the screen width makes the menu panel 200dp wide on any display.
		menu.setBehindOffset(Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x - Utils.convertDp2Px(this, 200));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);
		
		list = (PullToRefreshListView) findViewById(R.id.list);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshFeed();
			}
			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				reloadFeed();
			}
		});
		// BOTH enables pull-down for a fresh page 1 and pull-up for the next page.
		list.setMode(PullToRefreshBase.Mode.BOTH);
		
		adapter = new QuickFixesListAdapter(this, listOfArticles);
		setListAdapter(adapter);
		// resetList uses the adapter, so it runs after the adapter exists. The feed is created
		// next and first used in onStart.
		resetList();
		feed = new CKFeed();

	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so coming back to this screen always reloads from page 1.
		refreshFeed();	
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		Map<String,String> params = new HashMap<String,String>();
		params.put("content type", "Quickfixes");
		Utils.logEvent("LIST_VIEW",params);
		// Ads are set up only off Kindle Fire, and the resume, pause, stop and destroy calls below
		// use the same check.
		if(!Utils.isKindleFire()){
			  AdMarvelView ad = (AdMarvelView) this.findViewById(R.id.ad);
			  ViewGroup adLayout = (ViewGroup) findViewById(R.id.home_content); 
			 CKAdMarvel.getInstance().setContext(this, ad, adLayout);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(!Utils.isKindleFire()){
			CKAdMarvel.getInstance().onResume(this);
		}
	}	
	
	@Override
	public void onPause(){
		super.onPause();
		if(!Utils.isKindleFire()){
			CKAdMarvel.getInstance().onPause(this);

		}
	}
	
	@Override
	public void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
		if(!Utils.isKindleFire()){
			CKAdMarvel.getInstance().onStop(this);
		}
	}
	@Override
	public void onDestroy(){
		if(!Utils.isKindleFire()){
			CKAdMarvel.getInstance().onDestroy(this);
		}
		super.onDestroy();
	}
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_articles, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_login);

		if(Utils.isLoggedIn){
			menuItem.setTitle(R.string.menu_item_logout);
		}else{
			menuItem.setTitle(R.string.menu_item_login);
		}

        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if ( item.getItemId() == android.R.id.home) {
        	// The action bar home button opens or closes the sliding menu instead of navigating
        	// up.
        	menu.toggle(true);
        	handled = true;
		} else if (item.getItemId() ==  R.id.menu_login) {
			if(!Utils.isLoggedIn){
				Navigator.gotoLogin(this);
			}else{
				Utils.logout(this);
				// invalidateOptionsMenu makes onPrepareOptionsMenu run again, which retitles the
				// login item for the logged-out state.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
			handled = true;
		}else if (item.getItemId() ==  R.id.menu_settings) {
			Navigator.gotoProfile(this);
			handled = true;
		}

        // Items not matched above go to the superclass.
        if (!handled){
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu){
		// Runs before each display of the menu, so the login item and the sliding-menu text follow
		// login changes made on other screens.
		MenuItem menuItem = optionsMenu.findItem(R.id.menu_login);

		if(Utils.isLoggedIn){
			menuItem.setTitle(R.string.menu_item_logout);
		}else{
			menuItem.setTitle(R.string.menu_item_login);
		}
		Utils.setSlidingMenuLoginText(this, menu);
		return true;
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.menu_articles) {
			menu.toggle(false);
			Navigator.gotoArticles(this);
		} else if (v.getId() == R.id.menu_columnists) {
			menu.toggle(false);
			Navigator.gotoColumnists(this);
		} else if (v.getId() == R.id.menu_quickfixes) {
			// Already on quick fixes, so only the menu closes.
			menu.toggle(false);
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
			// The login entry leads to the login screen when logged out and to the profile
			// otherwise.
			if(!Utils.isLoggedIn){
				Navigator.gotoLogin(this);
			}else{
				Navigator.gotoProfile(this);
			}
		}else if (v.getId() == R.id.menu_about) {
			menu.toggle(false);
			Navigator.gotoSettings(this);
		}

		
	}
	@Override
	public void downloadListener(CKFeedContentObject feed) {
		// The pull indicator is ended only while a request is marked as running. The content is
		// applied either way, and null content shows the no-connection toast.
		if(refreshing){
			PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.list);  
			list.onRefreshComplete();
			refreshing = false;
		}
			 setFeedContent(feed);
	}
	
	/**
	 * Builds a HomeListItem for each index of the content object and appends only those whose
	 * content id is not already listed, then scrolls or refreshes the list. Null content only
	 * shows a toast.
	 */
	private void setFeedContent(CKFeedContentObject content) {

		    if (content != null) {
		    	int itemCount = content.getItemCount();
		    	
		    	if (adapter != null) {
					// Tells the list its current data is invalid before the shared list is changed
					// below.
					adapter.notifyDataSetInvalidated();
				}
		    	
		    	List<HomeListItem> newArticles = new ArrayList<HomeListItem>();
		        for (int i = 0; i < (itemCount); ++i) {
				newArticles.add(new HomeListItem(
						"article", 
						content.getAltContentType(i), 
						content.getContentId(i), 
						content.getTitle(i),
						content.getAuthors(i), 
							content.getPubDate(i), 
							content.getThumbnail(i), 
							content.getSummary(i), 
							content.getQuickFixType(i),
							"null", 
							content.getUrlDomain(i),
							content.getSelf(i),
							content.getThumbnailSize(i)));
					}
		        	// Compares each new item's content id against every existing row, so an id
		        	// already shown from an earlier page is dropped. The cost grows with existing
		        	// rows times new rows.
		        	for(HomeListItem item : newArticles){
		        		Boolean hasItem = false;
		        		for(HomeListItem oldItem : listOfArticles){
		        			if(oldItem.getContentId().equals(item.getContentId())){
		        				hasItem = true;
		        				break;
		        			}
		        		}
		        		if(!hasItem){
		        			listOfArticles.add(item);
		        		}
		        	}
		        	newArticles.clear();
				// For example, page 1 with 20 items leaves 20 rows, which is not more than 21, so
				// the adapter is notified. Page 2 adding 20 more gives 40 rows, more than 21, so
				// the adapter is notified and the selection moves to row 19, near the end of the
				// old rows.
				if(listOfArticles.size() > (itemCount + 1)){
					adapter.notifyDataSetChanged();
					list.getRefreshableView().setSelection(listOfArticles.size() - (itemCount + 1));
				}else{
					adapter.notifyDataSetChanged();
				}
			} else {
				// The failed page is asked for again on the next pull-up.
				if (page > 1) page--;
				final Context context = this.getApplicationContext();
				// The toast is posted through runOnUiThread so it shows on the UI thread,
				// whichever thread delivered the callback.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(context, context.getString(R.string.no_connection),Toast.LENGTH_SHORT);
						toast.show();						
					}
				});

			}

	}
	
	public void refreshFeed(){
		if(!refreshing){
			// resetList clears the refreshing flag, so it must run before the flag is set. It also
			// puts page back to 1.
			resetList();
			refreshing = true;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			feed.get(this, this, FEED_TYPE, map, null);
		}
	}

	public void reloadFeed(){
		if(!refreshing){
			refreshing = true;
			// The page advances before the request; a failed request lowers it again. Existing
			// rows stay, and the new ones are merged in.
			page++;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("page", String.valueOf(page));
			feed.get(this, this, FEED_TYPE, map, null);
		}
	}
	private void resetList(){
		page = 1;
		// The adapter holds this same list, so adapter.clear empties the same object again.
		listOfArticles.clear();
		adapter.clear();
		refreshing = false;
	}

}
