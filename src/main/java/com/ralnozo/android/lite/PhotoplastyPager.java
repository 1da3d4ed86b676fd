/*
 * Shows one photoplasty entry as a swipeable pager of images, fetched through CKFeed using the
 * content_id from the launching intent. onCreate sets up the window, orientation, fonts, action
 * bar and sliding menu, then starts the feed request. The feed answers through downloadListener,
 * which builds imageList and attaches a PhotoplastyPagerAdapter to the ViewPager. The adapter
 * serves items in reverse order, one PhotoplastyViewFragment per page, and shows each image either
 * in a CKImageView or, for gifs, in a WebView. Each time a page becomes primary, the adapter
 * updates the descending page indicator and the author text, and leaves the zoomed layout if the
 * page changed.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.CKAdMarvel;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKImageView;
import com.ralnozo.android.CKImageViewPager;
import com.ralnozo.android.CKPageNumberIndicator;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoplastyPager extends SherlockFragmentActivity implements
		CKDownloadListener, OnPageChangeListener, OnClickListener {
	/**
	 * Same object as this; used to load the font assets.
	 */
	public final Context context = this;
	private PhotoplastyPagerAdapter mAdapter;
	private ViewPager mPager;
	/**
	 * Stays null until downloadListener receives a non-null feed, so setAuthorText(int) must only
	 * run after that.
	 */
	private List<HomeListItem> imageList = null;
	public final String TAG = "crackedlite";
	private String content_id;

	public Typeface tfBold;
	public Typeface tfArvoReg;
	public Typeface tfReg;
	
    private SlidingMenu menu;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView adds content, which is why this
		// block comes first.
		if (Utils.isKindleFire()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		Context ctx = getApplication();
		SharedPreferences pref = Prefs.get(ctx);
		// Uses the orientation saved in preferences, or follows the sensor when none is saved.
		int orientation = pref.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setRequestedOrientation(orientation);		

		setContentView(R.layout.photoplasty_pager);

		Intent sender = getIntent();
		// The launching intent must carry extras, or getExtras() returns null and this line
		// throws.
		content_id = sender.getExtras().getString("content_id");

		tfBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/Arvo-Bold.ttf");
		tfArvoReg = Typeface.createFromAsset(context.getAssets(),
				"fonts/Arvo-Regular.ttf");
		tfReg = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");

		// setup the action bar
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			SpannableString s = new SpannableString(
					getResources().getString(R.string.photoplasty));
			// The span covers the whole title, from 0 to its length.
			s.setSpan(new CKTypefaceSpan(this, "Arvo-Regular"), 0, s.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(s);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
	    	actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ab_logo);
			actionbar.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.ab_background));
		}

		// configure the SlidingMenu
		menu = new SlidingMenu(this);
        menu.setMode(SlidingMenu.LEFT);
        // With TOUCHMODE_MARGIN the menu can only be dragged open from within this 6 px strip at
        // the screen edge.
        menu.setTouchmodeMarginThreshold(6);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        menu.setShadowWidth(4);
        menu.setShadowDrawable(R.drawable.menu_shadow);
        // The offset is the display width minus 200dp, so the open menu is always 200dp wide; at
        // 720 px and density 2 the offset is 720 - 400 = 320 px.
        menu.setBehindOffset(Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x-Utils.convertDp2Px(this,200));
        menu.setFadeDegree(0.35f);
        // SLIDING_CONTENT slides only the content area and leaves the action bar in place.
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        menu.setMenu(R.layout.menu_sliding_left);
        
		// retrieve photoplasty page data
		CKFeed feed = new CKFeed();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("content_id", content_id);
		// Passes this as the CKDownloadListener, so the result comes back through
		// downloadListener.
		feed.get(this, this, "photoplasty", map, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", "Photoplasty");
		Utils.logEvent("PAGE_VIEW", params);

		// The ad view and the pager_content container are bound to the shared CKAdMarvel instance
		// only when isKindleFire is false, and every later lifecycle call uses the same check.
		if (!Utils.isKindleFire()) {
			AdMarvelView ad = (AdMarvelView) findViewById(R.id.ad);
			ViewGroup listView = (ViewGroup) findViewById(R.id.pager_content);
			CKAdMarvel.getInstance().setContext(this, ad, listView);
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
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_articles, menu);
		MenuItem menuItem = menu.findItem(R.id.menu_login);

		// The login item reads logout while Utils.isLoggedIn is set.
		if (Utils.isLoggedIn) {
			menuItem.setTitle(R.string.menu_item_logout);
		} else {
			menuItem.setTitle(R.string.menu_item_login);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		if (item.getItemId() == android.R.id.home) {
	        // The home icon opens or closes the sliding menu with animation.
	        menu.toggle(true);
		} else if (item.getItemId() == R.id.menu_login) {
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			} else {
				Utils.logout(this);
				// Invalidating the menu triggers onPrepareOptionsMenu, which retitles the login
				// item now that the user is logged out.
				runOnUiThread(new Runnable() {
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}
		} else if (item.getItemId() == R.id.menu_settings) {
			Navigator.gotoProfile(this);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu)
    {
    	// Runs each time the options menu is shown, keeping both the login item and the sliding
    	// menu text in step with Utils.isLoggedIn; optionsMenu is the options menu, while menu is the
    	// SlidingMenu field.
    	MenuItem menuItem = optionsMenu.findItem(R.id.menu_login);
    	if(Utils.isLoggedIn){
    		menuItem.setTitle(R.string.menu_item_logout);
    	}
    	else{
    		menuItem.setTitle(R.string.menu_item_login);
    	}
		
    	Utils.setSlidingMenuLoginText(this,menu);
		
        return true;
    }

	@Override
	public void onClick(View v) {
		// Handles taps on the sliding menu rows; every branch closes the menu without animation
		// before navigating.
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
			// The "0" argument is passed to gotoCraptions as it stands.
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
		} else if(v.getId() == R.id.menu_home){
			menu.toggle(false);
			Navigator.gotoHome(this);
		}
		else if(v.getId() == R.id.menu_login){
			menu.toggle(false);
			// The login row opens the login screen when logged out and the profile otherwise.
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			} else {
				Navigator.gotoProfile(this);
			}
		}
		else if(v.getId() == R.id.menu_about){
			menu.toggle(false);
			Navigator.gotoSettings(this);			
		}
	}

	/**
	 * CKDownloadListener callback for the request made in onCreate; feed is null when nothing
	 * could be loaded.
	 */
	public void downloadListener(CKFeedContentObject feed) {
		setFeedContent(feed);
	}

	// set the feed content to the list of images
	private void setFeedContent(CKFeedContentObject feed) {
		int i = 0;
		String title = null;

		if (feed != null) {
			// A new list is built on every callback.
			imageList = new ArrayList<HomeListItem>();
			mPager = (ViewPager) findViewById(R.id.image_pager);

			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			} else {
				mAdapter = new PhotoplastyPagerAdapter(
						getSupportFragmentManager(), imageList, this);
			}

			// Items are added in feed order. The title is taken from the first item whose title is
			// non-null, because the check repeats until title is set.
			for (i = 0; i < feed.getItemCount(); i++) {
				imageList.add(new HomeListItem("photoplasty", feed
						.getContentType(i), feed.getContentId(i), feed
						.getTitle(i), feed.getAuthors(i), feed.getPubDate(i),
						feed.getThumbnail(i), "", "TO BE IMPLEMENTED", "N/A",
						feed.getUrlDomain(i), feed.getSelf(i), feed
								.getThumbnailSize(i)));
				if (title == null)
					title = feed.getTitle(i);

			}

			if (title != null) {
				TextView tv = (TextView) findViewById(R.id.tvTitle);
				if (tv != null) {
					tv.setTypeface(tfArvoReg);
					tv.setText(title);
				}
			}

			// configure the indicator
			CKPageNumberIndicator indicator = (CKPageNumberIndicator) findViewById(R.id.paging_indicator);

			// The indicator counts down: with 5 items the maximum is 5 and it starts at 5, since
			// pager position 0 shows the last item in the list.
			if (indicator != null) {
				indicator.setColor(getResources().getColor(R.color.page_indicator_on),
						getResources().getColor(R.color.comments_divider));
				indicator.setMaxPage(imageList.size());
				indicator.setMinPage(1);
				indicator.setIsDescending(true);
				indicator.setPage(imageList.size());
			}

			// The adapter is attached only after the list is filled, so getCount sees the full
			// size.
			mPager.setAdapter(mAdapter);
		} else {
			// no available content - toast
			final Context context = getApplicationContext();
			
			// The toast is posted to the UI thread with the application context.
			runOnUiThread(new Runnable() {
				public void run() {
                    Toast.makeText(context, "No content available. Please check your internet connection.", Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Called from setPrimaryItem with the pager position, which maps to the imageList in reverse
	 * as in getItem; the text gets a "By: " prefix.
	 */
	public void setAuthorText(int pos) {
		HomeListItem item = imageList.get(imageList.size() - pos - 1);
		String author = "By: " + item.getAuthor();
		TextView tv = (TextView) findViewById(R.id.tvAuthor);
		tv.setTypeface(tfReg);
		tv.setText(author);
	}

	/**
	 * Overload that shows the given string verbatim, with no prefix.
	 */
	public void setAuthorText(String author) {
		TextView tv = (TextView) findViewById(R.id.tvAuthor);
		tv.setTypeface(tfReg);
		tv.setText(author);

	}

	/*
	 * Fragment
	 */

	public static class PhotoplastyViewFragment extends Fragment {
		/**
		 * The hosting PhotoplastyPager; onCreateView sets it to the fragment's own activity, so a
		 * fragment restored after a recreation uses the new one.
		 */
		public Context context;
		int mNum;
		String title;
		String image;
		String author;
		View view;
		CKImageView ivImage;

		/**
		 * Title, image URL and author go into the arguments bundle, so a fragment that is
		 * recreated from saved state can read them again in onCreate.
		 */
		static PhotoplastyViewFragment newInstance(Context c, int num,
				HomeListItem item) {
			PhotoplastyViewFragment f = new PhotoplastyViewFragment();

			String title = item.getTitle();
			String image = item.getThumbnail();
			String author = item.getAuthor();

			// Supply num input as an argument.
			Bundle args = new Bundle();
			args.putInt("num", num);
			args.putString("title", title);
			args.putString("image", image);
			args.putString("author", author);
			f.setArguments(args);
			f.context = c;

			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Without arguments these fields stay null, so fragments must come from newInstance; a
			// null image would throw in onCreateView.
			if (getArguments() != null) {
				mNum = getArguments().getInt("num");
				title = getArguments().getString("title");
				image = getArguments().getString("image");
				author = getArguments().getString("author");
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			context = getActivity();
			view = inflater.inflate(R.layout.photoplasty_pager_image, container,
					false);
			ivImage = (CKImageView) view.findViewById(R.id.ivImage);
			WebView webView = (WebView) view.findViewById(R.id.webView);
			// Gives the image view a reference to the hosting activity.
			ivImage.setPager((PhotoplastyPager) context);
			Drawable placeholder = getResources().getDrawable(
					R.drawable.default_227x168dp);

			// Any URL containing ".gif" takes the WebView path: "a.gif?x=1" goes to the WebView,
			// while "a.jpg" or an upper-case ".GIF" goes to the image loader.
			if (!image.contains(".gif")) {
				// static image
				webView.setVisibility(View.GONE);
				CKImageLoader.initialize(context);
				CKImageLoader.start(image, ivImage, placeholder, placeholder);
			} else {
				// animated gif
				ivImage.setVisibility(View.GONE);
				webView.getSettings().setBuiltInZoomControls(false);

				// setDisplayZoomControls only exists from Honeycomb on, so it is guarded by the
				// SDK level.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					webView.getSettings().setDisplayZoomControls(false);
				}

				webView.setVerticalScrollBarEnabled(false);
				webView.setHorizontalScrollBarEnabled(false);

				WebViewTemplate template = new WebViewTemplate(
						(PhotoplastyPager) context,
						R.raw.animatedgif);
				// The template value "content" becomes an img tag with the image URL inserted as
				// it stands.
				String content = "<img src=\"" + image + "\">";
				template.assign("content", content);

				String data = template.parse();
				// Loads the parsed template as UTF-8 HTML with an empty history URL.
				webView.loadDataWithBaseURL("http://ignored", data,
						"text/html", "utf-8", "");
			}

			return view;
		}
	}

	public static class PhotoplastyPagerAdapter extends
			FragmentStatePagerAdapter {
		/**
		 * Keeps the list passed to the constructor; getCount and getItem read it live.
		 */
		List<HomeListItem> imageList;
		Context context;

		public PhotoplastyPagerAdapter(FragmentManager fm,
				List<HomeListItem> imageList, Context context) {
			super(fm);
			this.imageList = imageList;
			this.context = context;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Positions map to the list in reverse: with 5 items, position 0 shows index 4 and
			// position 4 shows index 0.
			PhotoplastyViewFragment f = PhotoplastyViewFragment.newInstance(
					context, position, imageList.get(imageList.size()
							- position - 1));
			f.context = context;
			return f;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// ViewPager calls this on every populate, not only when the page changes, so the code
			// below compares against the previous page.
			super.setPrimaryItem(container, position, object);
			CKPageNumberIndicator indicator = (CKPageNumberIndicator) ((PhotoplastyPager) context)
					.findViewById(R.id.paging_indicator);
			int previousPage = indicator.getPage();
			// The page number is max minus position; with 5 items, position 0 shows 5 and position
			// 2 shows 3.
			indicator.setPage(indicator.getMaxPage() - position);

			// Zoom is reset only when the shown page number actually changes, so repeated calls
			// for the same page keep the current zoom state.
			if (previousPage != indicator.getPage()) {
				((PhotoplastyPager) context).onZoomOut();
			}

			// set the author text
			((PhotoplastyPager) context).setAuthorText(position);
		}
	}

	/**
	 * Hides the indicator, title and author and removes the pager margins so the image fills the
	 * layout; because of the visibility check, repeated calls do nothing.
	 */
	public void onZoomIn() {
		CKPageNumberIndicator indicator = (CKPageNumberIndicator) findViewById(R.id.paging_indicator);

		if (indicator.getVisibility() != View.GONE) {
			if (indicator != null) {
				indicator.setVisibility(View.GONE);
			}

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			if (tvTitle != null) {
				tvTitle.setVisibility(View.GONE);
			}

			TextView tvAuthor = (TextView) findViewById(R.id.tvAuthor);
			if (tvAuthor != null) {
				tvAuthor.setVisibility(View.GONE);
			}

			CKImageViewPager vp = (CKImageViewPager) findViewById(R.id.image_pager);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vp
					.getLayoutParams();
			params.setMargins(0, 0, 0, 0);
			vp.setLayoutParams(params);
		}
	}

	public void onZoomOut() {
		CKPageNumberIndicator indicator = (CKPageNumberIndicator) findViewById(R.id.paging_indicator);

		// Reverses onZoomIn; it only acts while the indicator is not visible, so repeated calls do
		// nothing.
		if (indicator.getVisibility() != View.VISIBLE) {
			if (indicator != null) {
				indicator.setVisibility(View.VISIBLE);
			}

			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			if (tvTitle != null) {
				tvTitle.setVisibility(View.VISIBLE);
			}

			TextView tvAuthor = (TextView) findViewById(R.id.tvAuthor);
			if (tvAuthor != null) {
				tvAuthor.setVisibility(View.VISIBLE);
			}

			CKImageViewPager vp = (CKImageViewPager) findViewById(R.id.image_pager);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vp
					.getLayoutParams();

			// The margins are 16dp on each side and 48dp at the bottom, which is 32 px and 96 px
			// at density 2.
			int left = Utils.convertDp2Px(this, 16);
			int right = left;
			int bottom = Utils.convertDp2Px(this, 48);

			params.setMargins(left, 0, right, bottom);
			vp.setLayoutParams(params);
		}
	}
}
