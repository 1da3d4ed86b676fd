/*
 * Shows a feed of captioned images as swipeable pages, one page per feed item, each page an image
 * above a list of the item's own caption followed by its additional captions. onCreate sets up the
 * window, action bar and sliding menu and reads the starting page from the launching intent;
 * onStart requests the feed, and the result comes back through downloadListener, which builds the
 * pager adapter and moves to that page. currentPage is updated while scrolling and is written into
 * the favorites entry. isFavorite and favoriteInitStatus are shared by the menu handler and
 * onPause to decide whether a favorite is stored, and the ad calls follow the lifecycle callbacks
 * except on Kindle Fire.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.CKPagerTitleStrip;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.CKAdMarvel;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Craptions extends SherlockActivity implements CKDownloadListener, View.OnClickListener, ViewPager.OnPageChangeListener{
    public PagerAdapter mPagerAdapter;
    public final String TAG = "crackedlite";
    public CKFeed feed;
    public ViewPager mViewPager;
    /**
     * Boxed flag that only setFeedContent (set to true) and the favorites menu item (toggled)
     * change; onPrepareOptionsMenu picks the favorites icon from it.
     */
    public Boolean isFavorite = false;
    /**
     * Starts from the "current_page" intent extra, then tracks the pager position reported by
     * onPageScrolled.
     */
    private int currentPage = 0;
    private CraptionContentObject content;
    /**
     * Stays null until setFeedContent runs, which is what lets onPause skip the favorites write
     * before any content has loaded.
     */
    private Boolean favoriteInitStatus; 
    private SlidingMenu menu;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
        // Window features must be requested before setContentView below, so this block has to stay
        // ahead of it.
        if (Utils.isKindleFire()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }		
		Context ctx = getApplication();		
      	
		// A saved orientation preference wins; without one the screen follows the sensor.
		int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	   	setRequestedOrientation(orientation);  //rotate screen

        setContentView(R.layout.craption_pager);
        
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        CKPagerTitleStrip pageTitle = (CKPagerTitleStrip) findViewById(R.id.PagerTitle);     
        // The Roboto face is read from the app's assets and used only for the page titles strip;
        // the action bar and page titles use the Arvo span instead.
        Typeface tfBoldCondensed = Typeface.createFromAsset(getAssets(), "fonts/Roboto-BoldCondensed.ttf");   
        pageTitle.setTypeface(tfBoldCondensed);
      
        
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {  
			SpannableString spannableTitle = new SpannableString(this.getResources().getString(R.string.craptions));
			spannableTitle.setSpan(new CKTypefaceSpan(this, "Arvo-Regular"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);							
			actionbar.setDisplayShowTitleEnabled(true);  
			actionbar.setTitle(spannableTitle);    
			actionbar.setDisplayUseLogoEnabled(true);  
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
	        actionbar.setLogo(R.drawable.ab_logo);
	        actionbar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_background));        	
        }
        
        //Sliding Menu
   	 	menu = new SlidingMenu(this);
         menu.setMode(SlidingMenu.LEFT);
         menu.setTouchmodeMarginThreshold(6);
         // Slide gestures start only within the edge margin set just above, so horizontal swipes
         // in the middle of the screen reach the ViewPager instead of opening the menu.
         menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
         menu.setShadowWidth(4);
         menu.setShadowDrawable(R.drawable.menu_shadow);         
         // The behind offset is the display width minus 200dp, so the opened menu is 200dp wide on
         // any screen; for example, 1080px wide at 3x density gives an offset of 1080 - 600 =
         // 480px.
         menu.setBehindOffset((Utils.getDisplaySize(getWindowManager().getDefaultDisplay())).x - Utils.convertDp2Px(this, 200));
         menu.setFadeDegree(0.35f);
         menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
         menu.setMenu(R.layout.menu_sliding_left);
         
		// "0" and "" both keep the default first page; any other value is parsed as an int, so an
		// extra of "3" opens on the fourth page.
		Intent sender = this.getIntent();
		String current_page = sender.getExtras().getString("current_page"); 
		if (!current_page.equals("0") && !current_page.equals("")){			
			currentPage = Integer.valueOf(current_page);
		}
				
        // Only created here; the request is made in onStart, so the feed is fetched again every
        // time the activity becomes visible.
        feed = new CKFeed();	
        
	}
	
	
	@Override
	public void onStart() {	    
	    super.onStart();		
		// Session and the menu's login label are refreshed on each start, so a login done in
		// another screen shows up on return.
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);	 
	    
	    // This activity is passed as the download listener, so the result arrives in
	    // downloadListener.
	    feed.get(this, this, "craptions", null, null);	    
	    // Paired with onEndSession in onStop.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");		    

        Map<String, String> params = new HashMap<String, String>();
        params.put("content type", "Craptions");	        
        Utils.logEvent("LIST_VIEW", params); 	    
	    
        // Ads are tied to both the ad view and the pager.
        if (!Utils.isKindleFire()) {
            AdMarvelView adView = (AdMarvelView) findViewById(R.id.ad);
            ViewPager pager = (ViewPager) findViewById(R.id.view_pager); 
            CKAdMarvel.getInstance().setContext(this, adView, pager);        
        }	    
	}

	@Override
	public void onResume() {
	    super.onResume();   
	    
        if (!Utils.isKindleFire()) {
            CKAdMarvel.getInstance().onResume(this);
        }  
	}

	@Override
	public void onPause() {
	    super.onPause();    

        if (!Utils.isKindleFire()) {
            CKAdMarvel.getInstance().onPause(this);
        }	    
		// Favorites are written on pause only when the flag differs from the value captured after
		// the feed loaded in setFeedContent, so an unchanged flag, or a feed not loaded yet, causes
		// no write.
		Boolean unchanged = (favoriteInitStatus == null || favoriteInitStatus == isFavorite);
		if (!unchanged){
        	Utils.addRemoveFavorite(this, isFavorite, content);				
		}
	}

	@Override
	public void onStop() {
		super.onStop();	
		FlurryAgent.onEndSession(this);      
        
        if (!Utils.isKindleFire()) {
            CKAdMarvel.getInstance().onStop(this);
        }
	}

	@Override
	public void onDestroy() {
	    // Ad teardown runs before super.onDestroy, while the activity is still intact.
	    if(!Utils.isKindleFire()){
	        CKAdMarvel.getInstance().onDestroy(this);
	    }
	    super.onDestroy();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The login item's title is chosen from the static login flag; onPrepareOptionsMenu
        // repeats this every time the menu is refreshed.
        getSupportMenuInflater().inflate(R.menu.menu_craptions, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_login);   
		if (Utils.isLoggedIn) {		
			menuItem.setTitle(R.string.menu_item_logout);					
		}else{
			menuItem.setTitle(R.string.menu_item_login);
		}    
        return super.onCreateOptionsMenu(menu);
    }	    
	
   @Override
   public boolean onPrepareOptionsMenu(Menu optionsMenu) {   
      // Runs again after each invalidateOptionsMenu call, so the icon follows isFavorite once the
      // feed has loaded and after a logout.
      MenuItem item = optionsMenu.findItem(R.id.menu_favorites);
      if (!isFavorite) {
          item.setIcon(getResources().getDrawable(R.drawable.ab_favorite));
      } else {
          item.setIcon(getResources().getDrawable(R.drawable.ab_favorited));
      }  

		MenuItem menuItem = optionsMenu.findItem(R.id.menu_login);   
		
		if (Utils.isLoggedIn) {		
			menuItem.setTitle(R.string.menu_item_logout);					
		}else{
			menuItem.setTitle(R.string.menu_item_login);
		}    
		
		// This uses the SlidingMenu field, not the options menu passed in, keeping the side menu's
		// login text in step with the action bar.
		Utils.setSlidingMenuLoginText(this, menu);
		
        return true;
   }
	    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean success = true;  	
        // The app icon opens or closes the sliding menu with animation instead of navigating up.
        if (item.getItemId() == android.R.id.home) {  
            menu.toggle(true); 
        } else if (item.getItemId() == R.id.menu_login) {
			if (!Utils.isLoggedIn){
				Navigator.gotoLogin(this);
			}else{
				// After logging out the menu is invalidated so onPrepareOptionsMenu swaps the item
				// back to the login title.
				Utils.logout(this);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();					
					}
				});
			}     		
        } else if (item.getItemId() == R.id.menu_settings) {
			Navigator.gotoProfile(this);
        } else if (item.getItemId() == R.id.menu_share) {
            shareContent();
        } else if (item.getItemId() == R.id.menu_favorites && content != null) {
            // Before the feed has loaded there is nothing to save, so the press is passed on
            // below. The icon and the favorites feed are updated first, then the flag is flipped
            // and stored straight away. Because of this, onPause finds a flag that differs from
            // the loaded value and writes it again.
            if (!isFavorite) {
            	try{
	                item.setIcon(getResources().getDrawable(R.drawable.ab_favorited));
	                // getFeedString throws NullPointerException when the loaded item has no feed
	                // string. It is caught here so the button still toggles the flag.
	                FavoritesFeed.addToFavorites(getFeedString());
            	}catch(NullPointerException e){}
            } else {
                item.setIcon(getResources().getDrawable(R.drawable.ab_favorite));
                FavoritesFeed.removeFromFavorites(getFeedString());
            }
            
            isFavorite = !isFavorite;   
            Utils.addRemoveFavorite(this, isFavorite, content);
        } else {
            // Items not handled here, including a favorites press before content exists, go to the
            // superclass, whose result is returned.
            success = super.onOptionsItemSelected(item);
        }

        return success;     
    }

    /**
     * Builds the stored favorite by inserting a current_page field just before the first
     * "content_id" key of the first item's feed string; with currentPage 2,
     * {"a":"x","content_id":"7"} becomes {"a":"x","current_page":"2","content_id":"7"}, so the
     * favorite reopens on the page that was showing.
     */
    private String getFeedString() {  
    	String baseString = content.getFeedString(0);
    	String startString = baseString.substring(0, baseString.indexOf("\"content_id\""));
    	String endString = baseString.substring(baseString.indexOf("\"content_id\""), baseString.length());
    	String newParam = "\"current_page\":\""+currentPage+"\",";
    	return startString + newParam + endString;
    }
    
    //Sliding slider handling
	@Override
	public void onClick(View v) {		
		// Each entry closes the menu without animation before navigating; the craptions entry only
		// closes it, since this screen is already showing.
		if (v.getId() == R.id.menu_articles) {				
			menu.toggle(false);
			Navigator.gotoArticles(this);
		} else if (v.getId() == R.id.menu_columnists) {
			menu.toggle(false);
			Navigator.gotoColumnists(this);
		} else if (v.getId() == R.id.menu_quickfixes){
			menu.toggle(false);
			Navigator.gotoQuickFixes(this);
		} else if (v.getId() == R.id.menu_photoplasty){
			menu.toggle(false);
			Navigator.gotoPhotoplasties(this);
		} else if (v.getId() == R.id.menu_craptions) {
			menu.toggle(false);
		} else if (v.getId() == R.id.menu_video){
			menu.toggle(false);
			Navigator.gotoVideos(this);
		}	else if (v.getId() == R.id.menu_flashback) {
			menu.toggle(false);
			Navigator.gotoFlashback(this);
		}	else if (v.getId() == R.id.menu_favorites) {
			menu.toggle(false);
			Navigator.gotoFavorites(this);
		}	else if (v.getId() == R.id.menu_home) {
			menu.toggle(false);
			Navigator.gotoHome(this);
		}	else if (v.getId() == R.id.menu_login) {
			menu.toggle(false);
			// The login entry leads to the login screen when logged out and to the profile when
			// logged in.
			if (!Utils.isLoggedIn){
				Navigator.gotoLogin(this);
			}else{
				Navigator.gotoProfile(this);				
			}
		}	else if (v.getId() == R.id.menu_about) {
			menu.toggle(false);
			Navigator.gotoSettings(this);
		}
	}	
	
    //Share
    private void shareContent() {    
           // Sharing uses the first feed item's type, ID, title and domain; pressed before the
           // feed has loaded, content is null and the resulting NullPointerException is caught and
           // logged.
           try {                        
               Navigator.gotoShare(
                   this,
                   content.getContentType(0),
                   content.getContentId(0),
                   content.getTitle(0),
                   content.getUrlDomain(0)
               );            

               // The share event is logged only after the share navigation call returns without an
               // exception.
               Map<String, String> params = new HashMap<String, String>();
               params.put("content type", content.getContentType(0));
               params.put("content id", content.getContentId(0));                
	           params.put("content title", content.getTitle(0));
               Utils.logEvent("SHARE", params);
           } catch (NullPointerException e) {
        	   Log.e(TAG, "Share ERROR: " + e.toString());                                 
           }
    }      	
    
    
    @Override
    public void downloadListener(CKFeedContentObject feed) {
        // The menu refresh and the toast in setFeedContent are posted with runOnUiThread.
        this.setFeedContent(feed); 
    }
	
    private void setFeedContent(CKFeedContentObject feedContent){
    	// A null result is treated as a failed download and only shows the no-connection toast,
    	// leaving any earlier pages in place.
    	if (feedContent != null){
	        this.content = (CraptionContentObject) feedContent; 
	        int itemCount = this.content.getItemCount();
	        
	        // Favorite status is looked up by the first item's content ID, and only when that item
	        // has a feed string; this check can set the flag to true but never back to false.
	        String feedString = content.getFeedString(0);
	        if (feedString != null) {
	        	if (FavoritesFeed.isFavorite(content.getContentId(0))) {
	        		isFavorite = true;
	        	}
	        }  
	        
	        // Snapshot taken after the lookup, so onPause only writes when the user has changed
	        // the flag since loading.
	        favoriteInitStatus = isFavorite;
	        
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                    invalidateOptionsMenu();
	            }
	        }); 
    
	        // Three lists filled in step, so index n of pages, titles and images all describe feed
	        // item n.
	        final ArrayList<List> pages = new ArrayList<List>();
	        final ArrayList<String> titles = new ArrayList<String>();
	        final ArrayList<String> images = new ArrayList<String>();
	        for(int position = 0; position < itemCount; position++){
	        	
	        	List<CraptionListItem> contentList = new ArrayList<CraptionListItem>();			        	
		        // Titles are upper-cased before they reach the page title strip.
		        String title = this.content.getTitle(position).toUpperCase();
		        titles.add(position, title);
		        
		        String craptionImage = this.content.getMedia(position);
		        images.add(position, craptionImage);
		        
		        // Row 0 of each page is the item's own caption; the additional captions follow in
		        // order, read from the "author", "thumbUrl", "comment" and "score" keys.
		        contentList.add(new CraptionListItem(this.content.getAuthor(position), this.content.getAvatar(position), this.content.getComment(position), this.content.getScore(position)));
		        
		        int additionalCount = this.content.getAdditionalCount(position);
		        for(int i = 0; i < additionalCount; i++){
		        	HashMap<String, String> childParams = this.content.getAdditional(position, i);
		        	contentList.add(new CraptionListItem(childParams.get("author"), childParams.get("thumbUrl"), childParams.get("comment"), childParams.get("score")));
		        }
		        
		        pages.add(contentList);
	        }
	        
	        // A new adapter replaces the old one on every load, since onStart fetches the feed
	        // each time the activity is shown.
	        mPagerAdapter = new CraptionPagerAdapter(this, pages,itemCount, titles, images);
	
	        mViewPager.setAdapter(this.mPagerAdapter); 
	        // Jumps to the saved page before the listener is attached, and currentPage already
	        // holds that index.
	        mViewPager.setCurrentItem(currentPage);  
	        		        
	        //Set generated PageChangeListener
	        mViewPager.setOnPageChangeListener(this);  
    	}else{
	        final Context context = this.getApplicationContext();
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
	            }
	        }); 
    	}
    }
    
	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageSelected(int page) {
		
	}

	/**
	 * During a drag this reports the leftmost visible page, so halfway from page 2 to page 3
	 * currentPage is still 2 until page 3 fully settles.
	 */
	@Override
	public void onPageScrolled(int position,  float positionOffset, int positionOffsetPixels) {
		currentPage = position;			    		
	}
	
    public int getCurrentPage(){
    	return currentPage;
    }
	
    /**
     * Builds each page's view when the pager asks for it, from the parallel lists made in
     * setFeedContent.
     */
    public static class CraptionPagerAdapter extends PagerAdapter {

        Context context;
        List<HomeFeatureItem> list;
        ArrayList<List> content;
        ArrayList<String> titles;
        ArrayList<String> images;
        int count;
        

        public CraptionPagerAdapter(Context context, ArrayList<List> items, int itemCount, ArrayList<String> itemTitles, ArrayList<String> itemImages) {
                this.context = context;
                this.content = items;
                // The count is passed separately from the lists and must not exceed their sizes,
                // because every position is looked up in titles, images and content.
                this.count = itemCount;
                this.titles = itemTitles;
                this.images = itemImages;
             

        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Each title gets the Arvo typeface span across its whole length, matching the action
            // bar title.
            SpannableString spannableTitle = new SpannableString(titles.get(position));
			spannableTitle.setSpan(new CKTypefaceSpan(this.context, "Arvo-Regular"), 0, spannableTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);							
            return spannableTitle;
        }         
        
        @Override                                                                 
        public int getCount() {                                                   
                return count;                                                    
        }                                                                         

        @Override                                                                 
        public Object instantiateItem(ViewGroup container, int position) {        
                LayoutInflater inflater = (LayoutInflater) container.getContext()           
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);       
                                                                                      
                // Inflated with no parent; the view is attached to the container further down.
                View view = inflater.inflate(R.layout.craption_page_view, null);      
                                                                                      
                Drawable default_drawable =  context.getResources().getDrawable(R.drawable.default_320x124dp);
                ImageView ivCraptionImage = (ImageView) view.findViewById(R.id.ivCraptionImage);
                String imageUrl = images.get(position);
				// A null image URL leaves the layout's own image in place; otherwise the loader
				// shows the default drawable while loading and when loading fails.
				if (imageUrl != null){
	                CKImageLoader.initialize(context);
	                CKImageLoader.start(imageUrl, ivCraptionImage, default_drawable, default_drawable);     
				}	      
                                                                                      
                ListView list = (ListView) view.findViewById(R.id.ListView);          
                // Each page's list shows that item's own caption first, then its additional
                // captions.
                CraptionListAdapter adapter = new CraptionListAdapter(context, content.get(position));
                list.setAdapter(adapter); 
                   
                // The returned key is the view itself, which is why isViewFromObject can compare
                // by identity.
                container.addView(view, 0);                        
                                                                                      
                return view;                                                          
        }                                                                         

        @Override                                                                 
        public void destroyItem(ViewGroup container, int position, Object object) {
                // Removing the view lets the pager drop pages that are out of range;
                // instantiateItem rebuilds them when they are needed again.
                container.removeView((View) object);                
        }                                                                         

        @Override                                                                 
        public boolean isViewFromObject(View view, Object object) {               
                return view == object;                                  
        }                                                                         

        @Override                                                                 
        public Parcelable saveState() {                                           
                // Returning null means the adapter saves no state of its own for the pager to
                // restore.
                return null;                                                      
        }                                                                                
   
            	    
    }	
    
}
