/*
 * Shows a paged, category-filterable list of articles with pull-to-refresh, a sliding side menu
 * for moving between sections, and ad and analytics hooks tied to the activity lifecycle. onCreate
 * builds the UI and asks CKFeed for page 1, and every result for the category still shown comes
 * back through downloadListener, which ends any running refresh and hands the content to
 * setFeedContent. setFeedContent merges new items into listOfArticles, skipping duplicate content
 * ids. Pulling down restarts at page 1, pulling up appends the next page, and choosing a spinner
 * entry switches category and restarts.
 * The fields refreshing, page, category and listOfArticles are shared by all these paths, and
 * refreshing keeps a second pull from starting while a request is outstanding.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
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

/**
 * Implements CKDownloadListener so CKFeed delivers results to downloadListener,
 * View.OnClickListener for the sliding-menu rows, and OnNavigationListener for the action bar
 * spinner.
 */
public class Articles extends SherlockListActivity implements CKDownloadListener, View.OnClickListener, ActionBar.OnNavigationListener
{
	
	/**
	 * Initializing Variable
	 */
	private final int AD_POSITION = 5;
	/**
	 * Built over listOfArticles itself, so changes made to that list show up once the adapter is
	 * notified.
	 */
	private ArticleListAdapter adapter;
	private PullToRefreshListView list;
	private CKFeed feed;
	/**
	 * Holds the articles in the order they arrived; refreshAdView may also insert an ad
	 * placeholder row at index AD_POSITION.
	 */
	private List<HomeListItem> listOfArticles = new ArrayList<HomeListItem>();
	/**
	 * True while a request started by refreshFeed, reloadFeed or a category change is outstanding;
	 * refreshFeed and reloadFeed do nothing while it is set, and downloadListener clears it.
	 */
	private boolean refreshing = false;
	private SlidingMenu menu;
	/**
	 * "0" selects the plain "articles" feed; any other value is sent as the id to the "category"
	 * feed.
	 */
	private String category = "0";
	/**
	 * One-based page number: resetList sets it back to 1 and reloadFeed increments it before each
	 * request.
	 */
	private int page = 1;
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d("dana", "[Articles] onCreate()");
		
		//Request a full view in kindle
		if(Utils.isKindleFire())
		{
			// requestWindowFeature has to run before setContentView below, or Android throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		    getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
		    		LayoutParams.FLAG_FULLSCREEN);
		}		
		
		//Get the requested orientation
    	Context ctx = getApplication();
		// Falls back to sensor-driven orientation when no preference has been saved.
		int mode = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		
		//Set requested orientation
		this.setRequestedOrientation(mode);
		
		//Request Content View
		setContentView(R.layout.home);

		//Setup ActionBar
	    ActionBar actionbar = getSupportActionBar();
	    // Without an action bar no spinner is set up, so onNavigationItemSelected is never called
	    // and the category stays "0".
	    if (actionbar != null)
	    {
			actionbar.setDisplayShowTitleEnabled(false);      
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionbar.setLogo(R.drawable.ab_logo);
			actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));
			
			//Setup List of a Spinner for Action Bar Listener
			String[] itemList;
	        // The spinner shows article_action_list, but onNavigationItemSelected reads
	        // category_action_list by the same position, so both arrays must keep the same length
	        // and order.
	        itemList = getResources().getStringArray(R.array.article_action_list);
	        List<String> spinnerItems = Arrays.asList(itemList);
	        CKArrayAdapter spinnerAdapter = new CKArrayAdapter(this, R.layout.spinner_item, spinnerItems);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_drop_down);
	        actionbar.setListNavigationCallbacks(spinnerAdapter, this);	
	    }
		
		// configure the Sliding menu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchmodeMarginThreshold(6);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(12);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		// The offset is the screen width minus 200dp, which leaves the menu 200dp wide; on a 720px
		// screen at density 2 it is 720 - 400 = 320px.
		menu.setBehindOffset(Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x - Utils.convertDp2Px(this, 200));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);
		
		//Setup List View
		list = (PullToRefreshListView) this.findViewById(R.id.list);
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshFeed();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				reloadFeed();
			}
		});
		// BOTH turns on both gestures: pulling down runs refreshFeed and pulling up runs
		// reloadFeed.
		list.setMode(PullToRefreshBase.Mode.BOTH);
		adapter = new ArticleListAdapter(this, listOfArticles);
		this.setListAdapter(adapter);
		// resetList uses adapter, so it must come after the adapter is created.
		resetList();
		
		//Create and load the feed
		feed = new CKFeed();
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("page", String.valueOf(page));
		// refreshing stays false for this first load, so downloadListener does not call
		// onRefreshComplete for it, and a pull is not blocked while it runs.
		feed.get(this, new CategoryReply(), "articles", map, null);
		
		//Load Ad Provider
		CKListAdProvider.getInstance().setContextClass(this, "Articles");
		
		//User interaction event tracking
		CKListAdProvider.getInstance().onEvent("onCreate");
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		//Validate the session every time
		Utils.validateSession(this);
		
		//Set the sliding menu login text
		Utils.setSlidingMenuLoginText(this, menu);
		
		//Start flurry session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		//Log an Event
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", "Articles");
		params.put("category", category);
		// The event records whichever category is current when the activity starts.
		Utils.logEvent("LIST_VIEW", params);	
		
		//Init server side controlled ad	
		if(!Utils.isKindleFire())
		{				
			// The ad views are wired only when Utils.isKindleFire() is false, and the onResume,
			// onPause, onStop and onDestroy hooks below use the same check.
			AdMarvelView v = (AdMarvelView) findViewById(R.id.ad);
			ViewGroup vg = (ViewGroup) findViewById(R.id.home_content);
            CKAdMarvel.getInstance().setContext(this, v, vg);
		}	
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if(!Utils.isKindleFire())
		{
			CKAdMarvel.getInstance().onResume(this);
			
			//User interaction event tracking
			CKListAdProvider.getInstance().onEvent("onResume");
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(!Utils.isKindleFire())
		{
			CKAdMarvel.getInstance().onPause(this);
			
			//User interaction event tracking
			CKListAdProvider.getInstance().onEvent("onPause");
		}
	}
	
	@Override
	public void onStop()
	{
		if(!Utils.isKindleFire())
		{
			CKAdMarvel.getInstance().onStop(this);
		}
		
		//Stop Flurry session
		FlurryAgent.onEndSession(this);
		super.onStop();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d("dana", "[Articles] onDestroy()");
		
		if(!Utils.isKindleFire())
		{
			CKAdMarvel.getInstance().onDestroy(this);
			
			//User interaction event tracking
			CKListAdProvider.getInstance().removeAdProvider("Articles");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		//User interaction event tracking
		CKListAdProvider.getInstance().onSaveInstanceState();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	    
	    //User interaction event tracking
 	    CKListAdProvider.getInstance().onRestoreInstanceState();    
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	getSupportMenuInflater().inflate(R.menu.menu_articles, menu);
    	MenuItem itemLogin = menu.findItem(R.id.menu_login);
    	
    	// The title follows the static Utils.isLoggedIn flag; onPrepareOptionsMenu sets it again
    	// each time the menu is shown.
    	if(Utils.isLoggedIn) {
    		itemLogin.setTitle(R.string.menu_item_logout);
    	
    	} else {
    		itemLogin.setTitle(R.string.menu_item_login);
    	}
    	
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean result = true;
        if ( item != null )
        {
        	if(item.getItemId() == android.R.id.home) {

        		// The home button opens or closes the sliding menu with animation instead of
        		// navigating up.
        		menu.toggle(true);

        	} else if(item.getItemId() == R.id.menu_login) {
        		if (!Utils.isLoggedIn) {
					Navigator.gotoLogin(this);
					
				} else {
					Utils.logout(this);
					
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
		        			// This is to refresh the titlebar
		        			invalidateOptionsMenu();
						}
					});
				}
            	
        	} else if(item.getItemId() == R.id.menu_settings) {
        		Navigator.gotoProfile(this);
            	
        	} else {
	            result = super.onOptionsItemSelected(item);
            }
        }

        return result;

    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
    	MenuItem itemLogin = optionsMenu.findItem(R.id.menu_login);
    	
    	if(Utils.isLoggedIn) {
    		itemLogin.setTitle(R.string.menu_item_logout);
    	
    	} else {
    		itemLogin.setTitle(R.string.menu_item_login);
    	}
    	
    	// Keeps the sliding menu's login row in step with the options menu title.
    	Utils.setSlidingMenuLoginText(this, menu);
    	return true;
    }
    
    @Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId)
    {    	
    	String[] categoryArray = getResources().getStringArray(R.array.category_action_list);
    	// A position past the end of category_action_list would throw
    	// ArrayIndexOutOfBoundsException.
    	String cat = categoryArray[itemPosition];
    	
    	// Choosing the category that is already shown does nothing, so no duplicate request is
    	// sent.
    	if (!cat.equals(category))
        {
    		category = cat;
    		resetList();
    		// Set after resetList, which clears the flag, so the reply goes through the
    		// refresh-complete path and further pulls are blocked until it arrives.
    		refreshing = true;
    		
    		if (!category.equals("0"))    		
    		{
    			HashMap<String,String> map = new HashMap<String,String>();
    			map.put("id", category);
    			map.put("page", String.valueOf(page));
    			feed.get(this, new CategoryReply(), "category", map, null);
    		}
    		else
    		{
    			HashMap<String,String> map = new HashMap<String,String>();
    			map.put("page", String.valueOf(page));
    			feed.get(this, new CategoryReply(), "articles", map, null);
    		}	
        }
        return true;
    }
    
    @Override
	public void onClick(View v)
    {
    	if (v.getId() == R.id.menu_articles)
        {
            // Already on this screen, so the articles row only closes the menu; every other row
            // closes it without animation and then navigates.
            menu.toggle(false);
        }
        else if (v.getId() == R.id.menu_columnists)
        {
        	menu.toggle(false);
            Navigator.gotoColumnists(this);
        }
        else if (v.getId() == R.id.menu_quickfixes)
        {
            menu.toggle(false);
            Navigator.gotoQuickFixes(this);
        }
        else if (v.getId() == R.id.menu_photoplasty)
        {
            menu.toggle(false);
            Navigator.gotoPhotoplasties(this);
        }
        else if (v.getId() == R.id.menu_craptions)
        {
            menu.toggle(false);
            Navigator.gotoCraptions(this, "0");
        }
        else if (v.getId() == R.id.menu_video)
        {
            menu.toggle(false);
            Navigator.gotoVideos(this);
        }
        else if (v.getId() == R.id.menu_flashback)
        {
            menu.toggle(false);
            Navigator.gotoFlashback(this);
        } 
        else if (v.getId() == R.id.menu_favorites)
        {
        	menu.toggle(false);
            Navigator.gotoFavorites(this);
        }
        else if (v.getId() == R.id.menu_home)
        {
        	menu.toggle(false);
            Navigator.gotoHome(this);
        }
        else if (v.getId() == R.id.menu_login)
        {
        	menu.toggle(false);
            // When logged in, the login row opens the profile instead.
            if (!Utils.isLoggedIn)
            {
            	Navigator.gotoLogin(this);
            }
            else
            {
            	Navigator.gotoProfile(this);
            }
        }
        else if (v.getId() == R.id.menu_about)
        {
        	menu.toggle(false);
            Navigator.gotoSettings(this);
        }
    }

	/**
	 * Hands a reply on to downloadListener only while the category it was asked for is still the
	 * one shown, so a reply that comes in after a category change is dropped.
	 */
	private class CategoryReply implements CKDownloadListener
	{
		private final String asked = category;

		@Override
		public void downloadListener(CKFeedContentObject feed) {
			if (asked.equals(category))
			{
				Articles.this.downloadListener(feed);
			}
		}
	}

	@Override
	public void downloadListener(CKFeedContentObject feed) {
		// Only requests that set refreshing end the pull-to-refresh animation, so the first load
		// from onCreate skips this.
		if (refreshing)
		{
			PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.list);
			list.onRefreshComplete();
			refreshing = false;	
		}
		setFeedContent(feed);
	}
	
	private void setFeedContent(CKFeedContentObject content)
	{	
		//If the response was successful
		if (content != null)
    	{
    		// Also used below to work out where the new rows begin.
    		int itemCount = content.getItemCount();
    		
			//Fill up the listOfArticles with articles
			if (adapter != null)
    		{
    			// Tells the adapter its data is about to change before listOfArticles is modified.
    			adapter.notifyDataSetInvalidated();
    		}
			
			List<HomeListItem> newArticles = new ArrayList<HomeListItem>();
			for (int i = 0; i < itemCount; i++)
    		{
    				HomeListItem listItem = new HomeListItem("article",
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
    													content.getThumbnailSize(i));
        			
    				newArticles.add(listItem);
    		}
			
			// Each new item is added only if no current row has the same content id, so pages that
			// overlap add no duplicate rows; the check compares every pair, one new item against
			// all existing rows.
			for (HomeListItem item : newArticles)
			{
				Boolean hasItem = false;
				for (HomeListItem oldItem : listOfArticles)
				{
					if (oldItem.getContentId().equals(item.getContentId()))
					{
						hasItem = true;
						break;
					}
				}
				if (hasItem == false)
				{
					listOfArticles.add(item);
				}
			}
			
			newArticles.clear();	
			
			//Scroll to start of new content
			if (listOfArticles.size() > itemCount + 1)
			{
				adapter.notifyDataSetChanged();
				list.getRefreshableView().setSelection(listOfArticles.size() - (itemCount + 1));
			}
			else
			{
				// A first page of 10 gives 10, which is not above 11, so the ad check runs here
				// and refreshAdView also notifies the adapter.
				refreshAdView();
			}
		
    		
    	}
    	else
    	{
    		// A null content object means the download failed, so the page it asked for is asked
    		// again next time; runOnUiThread puts the toast on the UI thread whichever thread
    		// delivered the callback.
    		if (page > 1) page--;
    		final Context context = this.getApplicationContext();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}
			});
    	}
	}
	
	public void refreshFeed()
	{
		// Ignored while another request is running, so repeated pulls don't stack requests.
		if (!refreshing)
		{
			// resetList clears refreshing, so the flag must be set after it.
			resetList();
			refreshing = true;
			
			if (!category.equals("0"))    		
			{
				HashMap<String,String> map = new HashMap<String,String>();
    			map.put("id", category);
    			map.put("page", String.valueOf(page));
    			feed.get(this, new CategoryReply(), "category", map, null);
			}
			else
			{
				HashMap<String,String> map = new HashMap<String,String>();
    			map.put("page", String.valueOf(page));
    			feed.get(this, new CategoryReply(), "articles", map, null);
			}
		}
	}
	
	public void reloadFeed()
    {	
		if (!refreshing)
		{
			refreshing = true;
	    	// The page is raised before the request is sent; a failed load lowers it again in
	    	// setFeedContent, so the next pull asks for the same page.
	    	page++;
			
	    	if (!category.equals("0"))    		
			{
				HashMap<String,String> map = new HashMap<String,String>();
    			map.put("id", category);
    			map.put("page", String.valueOf(page));
    			feed.get(this, new CategoryReply(), "category", map, null);
			}
			else
			{
				HashMap<String,String> map = new HashMap<String,String>();
    			map.put("page", String.valueOf(page));
    			feed.get(this, new CategoryReply(), "articles", map, null);
			}
		}
    }
	
	private void resetList()
	{
		// Returns to page 1 with empty data; callers that start a new request set refreshing again
		// after this.
		page = 1;
		listOfArticles.clear();
		adapter.clear();
		refreshing = false;
		adapter.notifyDataSetChanged();
	}
	
	public void refreshAdView()
    {
		// An ad is placed only when the provider reports one and at least AD_POSITION articles
		// exist.
		if (CKListAdProvider.getInstance().getIsAdAvailable() && listOfArticles.size() >= AD_POSITION)
		{
           	Log.d("dana","[Articles]: ad is available.");
           	
           	// With exactly AD_POSITION items the ad is appended at the end
           	if(listOfArticles.size() == AD_POSITION || !listOfArticles.get(AD_POSITION).getContentType().equals("ad"))
        	{
        		// Adding at index AD_POSITION pushes later rows down by one, and the "ad" content
        		// type checked above stops a second ad going in at the same spot.
        		listOfArticles.add(AD_POSITION, new HomeListItem("article", "ad", "", "", "", "", "", "", "TO BE IMPLEMENTED", "N/A", "", "", new HashMap<String, String>()));
        	}
		}
        // Runs even when no ad was inserted, so the adapter always redraws after a first-page
        // load.
        adapter.notifyDataSetChanged(); 
    }
}
