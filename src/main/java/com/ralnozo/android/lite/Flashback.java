/*
 * Shows a pull-to-refresh list of flashback items downloaded through CKFeed, with a left sliding
 * navigation menu, a styled action bar and, except on Kindle Fire, an ad banner. Every onStart
 * calls refreshFeed, which empties the shared article list and requests the feed with this
 * activity as listener. downloadListener then stops the refresh spinner and merges the items into
 * the list by content id. The adapter holds the same list instance as listOfArticles, so a clear
 * or add through either one is seen by both. The refreshing flag keeps a second request from
 * starting while one is in flight.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as both the feed download listener and the click listener for the sliding menu rows.
 */
public class Flashback extends SherlockListActivity implements CKDownloadListener, View.OnClickListener {
	public final String TAG = "crackedlite";
	public final String FEED_TYPE = "flashback";

	/**
	 * This same list object is handed to FlashbackListAdapter, so changes here are what the
	 * adapter renders.
	 */
	private List<HomeListItem> listOfArticles = new ArrayList<HomeListItem>();
	private PullToRefreshListView list;
	private FlashbackListAdapter adapter;
	/**
	 * True from the moment a request is sent until downloadListener runs, and resetList sets it
	 * back to false.
	 */
	private boolean refreshing = false;
	private CKFeed feed;
	private SlidingMenu menu;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);

		// if Kindle Fire, make full screen
		if (Utils.isKindleFire()) {
			// requestWindowFeature must run before setContentView, or Android throws, which is why
			// this check sits above the layout call.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		Context ctx = this.getApplication();
		// Falls back to SCREEN_ORIENTATION_SENSOR when no orientation has been saved in Prefs.
		int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setRequestedOrientation(orientation);

		// The layout must be set before the adapter is built, because the adapter constructor
		// looks up R.id.list on this activity.
		setContentView(R.layout.home);

		// Apply the typeface to the action bar title
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			SpannableString title = new SpannableString(getResources().getString(R.string.flashback));
			CKTypefaceSpan titleTypeface = new CKTypefaceSpan(this, "Arvo-Regular");
			title.setSpan(titleTypeface, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(title);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);

			actionbar.setLogo(R.drawable.ab_logo);

			Drawable actionBarBackground = getResources().getDrawable(R.drawable.ab_background);
			actionbar.setBackgroundDrawable(actionBarBackground);
		}

		// Sliding menu from the left
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchmodeMarginThreshold(6);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(4);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		// The menu shows the pixel count Utils.convertDp2Px returns for 200, because the behind
		// offset is the screen width minus that value. For example, a 720 px screen with a 400 px
		// result gives an offset of 320.
		menu.setBehindOffset(Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x - Utils.convertDp2Px(this, 200));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);

		// Setup the ListView
		list = (PullToRefreshListView) findViewById(R.id.list);
		// A pull gesture goes through refreshFeed, so it is ignored while a request is still
		// pending.
		list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshFeed();
			}
		});
		list.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		// resetList calls adapter.clear, so the adapter must exist before resetList runs here.
		adapter = new FlashbackListAdapter(this, listOfArticles);
		setListAdapter(adapter);
		resetList();

		feed = new CKFeed();
	}

	public void onStart() {
		super.onStart();

		// Runs on every start, so coming back to this screen always reloads the feed from scratch.
		refreshFeed();
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);

		// Start flurry session
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		// Log Flurry Events - LIST_VIEW with content type Flashback
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", "Flashback");
		Utils.logEvent("LIST_VIEW", params);

		// Kindle Fire does not get an ad banner
		if (!Utils.isKindleFire()) {
			AdMarvelView homeAd = (AdMarvelView) findViewById(R.id.ad);
			ViewGroup homeContent = (ViewGroup) findViewById(R.id.home_content);

			// Binds the shared CKAdMarvel instance to this screen's ad view and content group; the
			// later lifecycle methods forward to that same instance.
			CKAdMarvel.getInstance().setContext(this, homeAd, homeContent);
		}
	}

	public void onResume() {
		super.onResume();
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onResume(this);
		}
	}

	public void onPause() {
		super.onPause();
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onPause(this);
		}
	}

	/** Called when the activity is no longer visible */
	public void onStop() {
		super.onStop();

		// End flurry session
		FlurryAgent.onEndSession(this);

		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onStop(this);
		}
	}

	/** Called when the activity may be about to be destroyed */
	public void onDestroy() {
		// The ad instance is released before super.onDestroy, while the activity is still fully
		// alive.
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onDestroy(this);
		}
		super.onDestroy();
	}

	/**
	 * ================= BEGIN ACTION BAR METHODS ==================
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate menu and set the login item title
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_articles, menu);

		MenuItem login = menu.findItem(R.id.menu_login);
		// Utils.isLoggedIn is read every time the menu is built, so the item title matches the
		// current session.
		if (Utils.isLoggedIn) {
			login.setTitle(R.string.menu_item_logout);
		} else {
			login.setTitle(R.string.menu_item_login);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
			menu.toggle(true);

		} else if (item.getItemId() == R.id.menu_login) {
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			} else {
				Utils.logout(this);
				// Rebuilding the options menu makes onPrepareOptionsMenu run again, which switches
				// the item back to the login title after logout.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						invalidateOptionsMenu();
					}
				});
			}

		} else if (item.getItemId() == R.id.menu_settings) {
			Navigator.gotoProfile(this);

		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem loginMenuItem = menu.findItem(R.id.menu_login);
		if (Utils.isLoggedIn) {
			loginMenuItem.setTitle(R.string.menu_item_logout);
		} else {
			loginMenuItem.setTitle(R.string.menu_item_login);
		}
		// The parameter named menu shadows the SlidingMenu field, so this.menu is needed to reach
		// the sliding menu.
		Utils.setSlidingMenuLoginText(this, this.menu);

		return true;
	}

	/**
	 * ================= END ACTION BAR METHODS ==================
	 * ================= BEGIN SLIDER MENU OnClick Listener ==================
	 */

	@Override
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
			Navigator.gotoCraptions(this, "0");
		} else if (v.getId() == R.id.menu_video) {
			menu.toggle(false);
			Navigator.gotoVideos(this);
		} else if (v.getId() == R.id.menu_flashback) {
			// Already on this screen, so the row only closes the menu.
			menu.toggle(false);
		} else if (v.getId() == R.id.menu_favorites) {
			menu.toggle(false);
			Navigator.gotoFavorites(this);
		} else if (v.getId() == R.id.menu_home) {
			menu.toggle(false);
			Navigator.gotoHome(this);
		} else if (v.getId() == R.id.menu_login) {
			menu.toggle(false);
			// The sliding menu login row opens the profile when a session exists, unlike the
			// action bar item, which logs out.
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			} else {
				Navigator.gotoProfile(this);
			}
		} else if (v.getId() == R.id.menu_about) {
			menu.toggle(false);
			Navigator.gotoSettings(this);
		}
	}

	/**
	 * ================= END SLIDER MENU OnClick Listener ==================
	 * ================= BEGIN NETWORK CALL METHODS ==================
	 */

	@Override
	public void downloadListener(CKFeedContentObject feed) {
		// Only a request started by refreshFeed sets refreshing, so the spinner is stopped only
		// when one is showing.
		if (refreshing) {
			list.onRefreshComplete();
			refreshing = false;
		}
		setFeedContent(feed);
	}

	// populate the content object with the provided data
	private void setFeedContent(CKFeedContentObject feed) {

		// A null result means no response came back, so a no-connection toast is shown on the UI
		// thread and nothing is merged.
		if (feed == null) {
			// there was no return from the server; print out message
			final Context context = this.getApplicationContext();
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, context.getString(R.string.no_connection), Toast.LENGTH_SHORT).show();
				}
			});
		}

		if (feed != null) {
			int itemCount = feed.getItemCount();

			// Clears cached images and invalidates the adapter before the new items go in, so rows
			// are rebuilt and images loaded again.
			if (CKImageLoader.getImageCache() != null) {
				CKImageLoader.clearCache();
			}
			if (adapter != null) {
				adapter.notifyDataSetInvalidated();
			}

			List<HomeListItem> newArticles = new ArrayList<HomeListItem>();
			// Converts each feed index into a HomeListItem; itemCount sets how many indexes are
			// read.
			for (int i = 0; i < itemCount; i++) {
				HomeListItem newArticle = new HomeListItem("article", feed.getContentType(i), feed.getContentId(i), feed.getTitle(i), feed.getAuthors(i),
						feed.getPubDate(i), feed.getThumbnail(i), feed.getSummary(i), "TO BE IMPLEMENTED", "N/A", feed.getUrlDomain(i), feed.getSelf(i),
						feed.getThumbnailSize(i));
				newArticles.add(newArticle);
			}

			// Skips any item whose contentId already appears in the list, so duplicates keep their
			// first position and new items are added at the end in feed order.
			for (HomeListItem article : newArticles) {
				Boolean isOnList = false;
				for (HomeListItem articlesOnList : listOfArticles) {
					if (articlesOnList.getContentId().equals(article.getContentId())) {
						isOnList = true;
						break;
					}
				}
				if (!isOnList) {
					listOfArticles.add(article);
				}
			}
			newArticles.clear();

			// If the merged list is longer than itemCount + 1, the view scrolls to index size −
			// (itemCount + 1). For example, 25 items with itemCount 20 selects row 4. Otherwise
			// the adapter is told the data changed.
			if (listOfArticles.size() > (itemCount + 1)) {
				list.getRefreshableView().setSelection(listOfArticles.size() - (itemCount + 1));
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	public void refreshFeed() {
		// Guarding here keeps a second pull or onStart from clearing the list mid-request.
		if (!refreshing) {
			resetList();
			refreshing = true;
			// Passing this as the listener is what routes the result to downloadListener.
			feed.get(this, this, FEED_TYPE, null, null);
		}
	}

	// reset list and data
	private void resetList() {
		// The adapter's clear empties this same list again, so both calls leave one empty list.
		listOfArticles.clear();
		adapter.clear();
		refreshing = false;
	}

	/**
	 * ================= END NETWORK CALL METHODS ==================
	 */
}
