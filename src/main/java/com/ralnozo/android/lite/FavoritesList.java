/*
 * Shows the user's saved favorites as a list, with a left sliding navigation menu, ads, analytics
 * and remote sync. onStart loads the raw favorite strings from FavoritesFeed, falling back to the
 * stored file, and readFeedContent parses them into HomeListItem rows that FavoritesListAdapter
 * draws from the same list object. Deleting happens in two phases: a swipe or the contextual
 * delete only sets an item's data to "true", so its row shows an undo view. onPause then removes
 * the marked items from the list and the feed and syncs to remote. validateSession may start a
 * remote pull, and reloadFavorites rebuilds the whole list from the file.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.admarvel.android.ads.AdMarvelView;
import com.ralnozo.android.CKAdMarvel;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKFeedParserFactory;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;

import de.timroes.android.ui.ABSListView;
import de.timroes.swipetodismiss.SwipeDismissList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesList extends SherlockActivity implements View.OnClickListener {

	public final String TAG = "crackedlite";

	private SlidingMenu menu;
	private ABSListView listView;
	/**
	 * Parsed rows shared by reference with the adapter; one feed string can yield several rows. It
	 * stays null until readFeedContent first builds it, and setting it back to null is how
	 * reloadFavorites forces a full rebuild.
	 */
	private List<HomeListItem> listOfArticles;
	/**
	 * Raw favorite strings from FavoritesFeed.getFavoritesFeed(), one per saved entry, passed to
	 * readFeedContent for parsing.
	 */
	private ArrayList<String> feed;
	/** The feed entry each row of listOfArticles was parsed from, by row position. */
	private List<String> rowEntries;
	private FavoritesListAdapter adapter;
	
	/**
	 * Raw list of Boolean flags, one per row, filled with false by readFeedContent; selectItem
	 * records at a position the checked state the list reports.
	 */
	private ArrayList selectedItems = new ArrayList();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before setContentView, so the fullscreen setup for
		// Kindle Fire comes first.
		if (Utils.isKindleFire()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
		}

		Context ctx = getApplication();
		// Stored orientation preference; when none is saved the screen follows the sensor.
		int orientation = 
				Prefs.get(ctx).getInt(
						"SCREEN_ORIENTATION",
						ActivityInfo.SCREEN_ORIENTATION_SENSOR
				);
		setRequestedOrientation(orientation);

		setContentView(R.layout.favorites);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			// The title is wrapped in a span so the whole string is drawn with the Arvo-Regular
			// face.
			SpannableString s = 
					new SpannableString(
							getResources().getString(R.string.favorites)
					);
			s.setSpan(
					new CKTypefaceSpan(this, "Arvo-Regular"), 
					0, 
					s.length(), 
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
			);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(s);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ab_logo);
			actionbar.setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_background)
			);
		}

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchmodeMarginThreshold(6);
		// Margin touch mode means a drag must start within the 6-unit edge threshold set above to
		// pull the menu open.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(4);
		menu.setShadowDrawable(R.drawable.menu_shadow);

		// The content keeps the screen width minus the 200dp value visible when the menu is open.
		// For example, a 1080px screen with 200dp converting to 600px gives an offset of 480.
		menu.setBehindOffset(
				Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x 
				- Utils.convertDp2Px(this, 200)
		);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);

		listView = (ABSListView) findViewById(android.R.id.list);
		// Keeps focusable row children from taking focus, so row taps reach the list's item click
		// listener.
		listView.setItemsCanFocus(false);
		
		// A swipe does not remove the row. It marks the item with data "true" and rebinds a new
		// adapter over the same list, so the row redraws as its undo view; the real removal waits
		// for onPause.
		SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback() {
			@Override
			public SwipeDismissList.Undoable onDismiss(ListView listView, int position) {
				HomeListItem item = listOfArticles.get(position);
				item.setData("true");
				readFeedContent(feed);
				return null;
			}
		};
		new SwipeDismissList(listView, callback, SwipeDismissList.UndoMode.MULTI_UNDO);		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Utils.validateSession(this);
		Utils.setSlidingMenuLoginText(this, menu);
		
		FavoritesFeed.syncFromRemoteSetting("true");
		FavoritesFeed.syncToRemoteSetting("true");

		// Set before the FavoritesFeed reads below, so they run with this activity as the shared
		// static context.
		FavoritesFeed.context = this;
		feed = FavoritesFeed.getFavoritesFeed();
		// An empty in-memory feed falls back to the stored file. If there is still nothing, the
		// no-content panel is shown with the Roboto Light face instead of a list.
		if (feed.size() == 0) {
			FavoritesFeed.readFile();
			feed = FavoritesFeed.getFavoritesFeed();
		}

		if (feed.size() > 0) {
			readFeedContent(feed);
		} else {
			ViewGroup vg = (ViewGroup) findViewById(R.id.no_content);
			vg.setVisibility(View.VISIBLE);
			Typeface tfReg = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
			TextView tv = (TextView) findViewById(R.id.content_message);
			tv.setTypeface(tfReg);
		}
		
		// Paired with FlurryAgent.onEndSession in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", "Favorites");
		Utils.logEvent("LIST_VIEW", params);
		
		// Ads are wired to the ad view and list only off Kindle Fire; onResume, onPause and onStop
		// keep the same guard.
		if (!Utils.isKindleFire()) {
			AdMarvelView adView = (AdMarvelView) findViewById(R.id.ad);
			ABSListView list = (ABSListView) findViewById(R.id.list);
			CKAdMarvel.getInstance().setContext(this, adView, list);
		}
		
		// Runs last, after the local feed is shown; it may start a remote favorites sync.
		validateSession();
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

		// Commits pending deletes: every item still marked "true" when the screen pauses is
		// dropped from the list and from FavoritesFeed.
		if (listOfArticles != null) {
			List<HomeListItem> deleted = new ArrayList<HomeListItem>();

			int count = listOfArticles.size();

			if (count > 0) {
				// Walking from the end keeps the lower indices valid after each remove(i). With
				// marks at 1 and 3, removing 3 first leaves index 1 pointing at the same item.
				for (int i = count - 1; i >= 0; i--) {
					HomeListItem item = listOfArticles.get(i);
					if (item.getData().equals("true")) {
						deleted.add(item);
						listOfArticles.remove(i);
						FavoritesFeed.syncToRemoteSetting("true");
						// The row's own entry is removed, once, as an entry may yield several rows.
						int entry = FavoritesFeed.getFavoritesFeed().indexOf(rowEntries.remove(i));
						if (entry >= 0) FavoritesFeed.removeFromFavorites(entry);
					}
				}
			}

			// When items were removed, the sync gets both the remaining list and the deleted
			// items; otherwise it does a plain sync.
			if (deleted.size() > 0) {
				FavoritesFeed.syncToRemote(this, listOfArticles, deleted);
			} else {
				FavoritesFeed.syncToRemote(this);
			}
		}
	}

	@Override
	public void onStop() {
		FlurryAgent.onEndSession(this);
		if (!Utils.isKindleFire()) {
			CKAdMarvel.getInstance().onStop(this);
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		CKAdMarvel.getInstance().onDestroy(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_articles, menu);
		
		MenuItem menuItem = menu.findItem(R.id.menu_login);
		
		// The login entry doubles as logout, so its title follows the current login state.
		if (Utils.isLoggedIn) {
			menuItem.setTitle(R.string.menu_item_logout);
		} else {
			menuItem.setTitle(R.string.menu_item_login);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		if (item.getItemId() == android.R.id.home) {
			// The home/up button opens or closes the sliding menu instead of navigating up.
			menu.toggle(true);
		} else if (item.getItemId() == R.id.menu_login) {
			if (!Utils.isLoggedIn) {
				Navigator.gotoLogin(this);
			} else {
				Utils.logout(this);
				// After logout the menu is invalidated so onPrepareOptionsMenu relabels the entry
				// as login.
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
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		MenuItem item = optionsMenu.findItem(R.id.menu_login);

		if (Utils.isLoggedIn) {
			item.setTitle(R.string.menu_item_logout);
		} else {
			item.setTitle(R.string.menu_item_login);
		}

		// Keeps the sliding menu's login text in step with the options menu whenever the menu is
		// prepared.
		Utils.setSlidingMenuLoginText(this, menu);
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		// Sliding menu entries: each one closes the menu without animating, then navigates.
		// Favorites only closes the menu, because this screen is already shown.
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
			menu.toggle(false);			
			Navigator.gotoFlashback(this);
		} else if (v.getId() == R.id.menu_favorites) {
			menu.toggle(false);
		} else if (v.getId() == R.id.menu_home) {
			menu.toggle(false);			
			Navigator.gotoHome(this);
		} else if (v.getId() == R.id.menu_login) {
			menu.toggle(false);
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
	 * Turns raw favorite strings into rows and binds them to the list. Parsing happens only when
	 * listOfArticles is null; later calls just bind a new adapter to the existing list, which is
	 * how a swipe redraws its row.
	 */
	public void readFeedContent(ArrayList<String> feedArray) {

		CKFeedParserFactory parser = new CKFeedParserFactory();
        CKFeedContentObject content;
        
        if (listOfArticles == null) {
	        listOfArticles = new ArrayList<HomeListItem>();
	        rowEntries = new ArrayList<String>();
        	Boolean rewriteFile = false;
	        
	        for (int j = 0; j < feedArray.size(); j++) {
	        	String item = feedArray.get(j);
	        	if (item != null) {
	        		int itemCount;
	        		String feedItem;
	        		String viewType;
	        		
		            // Entries that lack the "json" array envelope are wrapped as {"json":[ ... ]}
		            // so the parser always gets the same shape.
		            if (!feedArray.get(j).contains("\"json\":[")) {
		            	feedItem = "{\"json\":[" + feedArray.get(j) + "]}";
		            } else {
		            	feedItem = feedArray.get(j);
		            }
	
		            // The view type passed to the parser is chosen by a substring match on
		            // content_type: photoshop maps to photoplasty, craption to craptions, video to
		            // videos, and anything else to content.
		            if (feedItem.contains("\"content_type\":\"photoshop\"")) {
		            	viewType = "photoplasty";
		            } else if (feedItem.contains("\"content_type\":\"craption\"")) {
		            	viewType = "craptions";
		            } else if (feedItem.contains("\"content_type\":\"video\"")) {
		            	viewType = "videos";
		            } else {
		            	viewType = "content";
		            }
	
		            content = parser.factory(feedItem, viewType);
		            
		            // A null parse result adds no row for this entry.
		            if (content != null) {
			            itemCount = content.getItemCount();
	
			            if (viewType != "craptions") {
				            // Each parsed item becomes its own row, starting with data "false",
				            // meaning it is not marked for deletion.
				            for (int i =0; i < itemCount; i++) {
				            	listOfArticles.add(			
				            		new HomeListItem(
				            			viewType,
				            			content.getContentType(i),
				            			content.getContentId(i),
				            			content.getTitle(i),
				            			content.getAuthors(i),
				            			content.getPubDate(i),
				            			content.getThumbnail(i),
				            			content.getSummary(i),
				            			"false",
				            			content.getMedia(i),
				            			content.getUrlDomain(i),
				            			content.getSelf(i),
				            			content.getThumbnailSize(i)		
				            		)
				            	);
				            	rowEntries.add(item);
				            }
			            } else {
			            	// A craption entry adds one row, taken from its current page. An empty
			            	// page string selects item 0; a non-numeric one makes Integer.valueOf
			            	// throw NumberFormatException.
			            	int currentItem = 0;
			            	CraptionContentObject craptionContent = 
			            			(CraptionContentObject) parser.factory(feedItem, viewType);
			            	if (!content.getCurrentPage(0).equals("")) {
				            	currentItem = Integer.valueOf(content.getCurrentPage(0));
				            }
			            	// The media slot of this row holds the page value, which
			            	// onListItemClick later passes to Navigator.gotoCraptions.
			            	listOfArticles.add(			
				            	new HomeListItem(
				            		viewType,
				            		craptionContent.getContentType(currentItem),
				            		craptionContent.getContentId(currentItem),
				            		craptionContent.getTitle(currentItem),
				            		craptionContent.getAuthors(currentItem),
				            		craptionContent.getPubDate(currentItem),
				            		craptionContent.getThumbnail(currentItem),
				            		craptionContent.getSummary(currentItem),
				            		"false",
				            		content.getCurrentPage(currentItem),
				            		craptionContent.getUrlDomain(currentItem),
				            		craptionContent.getSelf(currentItem),
				            		craptionContent.getThumbnailSize(currentItem)		
				            	)
				            );
				            rowEntries.add(item);
			            }
		            }
	        	} else {
	        		// Null entries are dropped from the stored feed, and the file is rewritten
	        		// once after the loop.
	        		FavoritesFeed.getFavoritesFeed().remove(j--);
	        		rewriteFile = true;
	        	}
	        }
	        if (rewriteFile) {
	        	FavoritesFeed.writeFile();
	        }
	        // One selection flag per row, since the list reports checks by row position.
	        selectedItems = new ArrayList(Collections.nCopies(listOfArticles.size(), false));
        }
        
        // With no rows, no adapter is set, so the list keeps whatever it showed before.
        if (listOfArticles.size() > 0) {
			adapter = new FavoritesListAdapter(this, listOfArticles);
			listView = (ABSListView) findViewById(android.R.id.list);
			setListeners();
	        listView.setAdapter(adapter);
        }
	}

	private void setListeners() {
		ABSListView listView = (ABSListView) findViewById(android.R.id.list);
		// Multiple-choice mode drives the contextual action bar; every check change goes through
		// selectItem.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setMultiChoiceModeListener(new ABSListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(
					ActionMode mode, 
					int position, 
					long id,
					boolean checked
			) {
				selectItem(mode, position, checked);
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        		MenuInflater inflater = mode.getMenuInflater();
        		inflater.inflate(R.menu.context_menu_favorites, menu);
				return true;
			}
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false tells the action mode that its menu was not changed.
				return false;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		        boolean result = true;
		        switch (item.getItemId()) {
		            case R.id.context_menu_selectall:
			        	selectAllItems(mode);
		                break;
		            case R.id.context_menu_share:
		            	shareSelectedItems(mode);
	                    // Share and delete close the action mode after acting; select all keeps it
	                    // open.
	                    mode.finish();
		                break;
		            case R.id.context_menu_delete:
			        	deleteSelectedItems(mode);
                        mode.finish();
		                break;
		            default:
		                result = false;
		                break;
		        }
		        return result;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
	        	// Redraws rows so their selection tints match the cleared checked state once the
	        	// action mode ends.
	        	adapter.notifyDataSetChanged();				
			}
		});
	}

	private void shareSelectedItems(ActionMode mode) {
		// Offers the checked rows' titles and links as one plain-text message in a chooser.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < listOfArticles.size(); i++) {
			if (listView.isItemChecked(i)) {
				HomeListItem item = listOfArticles.get(i);
				text.append(item.getTitle()).append(" ").append(item.getUrlDomain()).append("\n");
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_share_body));
		intent.putExtra(Intent.EXTRA_TEXT, text.toString().trim());
		startActivity(Intent.createChooser(intent, "Choose application"));
    }
    
    /**
     * Marks every checked row for deletion and unchecks it, so it redraws as an undo view; removal
     * happens in onPause. Positions index listOfArticles directly because the adapter wraps the
     * same list.
     */
    private void deleteSelectedItems(ActionMode mode) {
		listView = (ABSListView) findViewById(android.R.id.list);
		int count = listView.getAdapter().getCount();
		for (int i = count - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				listView.setItemChecked(i, false);
				HomeListItem item = listOfArticles.get(i);
				item.setData("true");
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Records the checked state the list reports in selectedItems, mirrors it to the list's
	 * checked state, and tints the row.
	 */
	private void selectItem(ActionMode mode, int position, boolean checked) {
		selectedItems.set(position, checked);
		listView.setItemChecked(position, checked);
		try {
			// getChildAt counts only the currently attached children, so a position beyond them
			// returns null. The resulting NullPointerException is logged, and notifyDataSetChanged
			// below still redraws the tint.
			View convertView = listView.getChildAt(position);
			View contentWrapper = convertView.findViewById(R.id.ContentWrapper);
			View contentModule = convertView.findViewById(R.id.ContentModule);
			if(checked) {
				contentWrapper.setBackgroundColor(getResources().getColor(R.color.listitem_longpress));
				contentModule.setBackgroundColor(getResources().getColor(R.color.listitem_longpress));
			} else {
				contentWrapper.setBackgroundColor(getResources().getColor(R.color.color_white));
				contentModule.setBackgroundColor(getResources().getColor(R.color.color_white));
			}
		} catch (NullPointerException e) {
			Log.e(TAG, e.toString());
		}

		// The action mode title shows the list's own checked count, for example "3 selected".
		final int count = listView.getCheckedItemCount();
		mode.setTitle(count + " selected");
		adapter.notifyDataSetChanged();
	}

	private void selectAllItems(ActionMode mode) {
		listView = (ABSListView) findViewById(android.R.id.list);

		final int count = listView.getAdapter().getCount();
		// Checks every adapter position; with 5 rows the title becomes "5 selected".
		for (int i = count - 1; i >= 0; i--) {
			listView.setItemChecked(i, true);
		}
		adapter.notifyDataSetChanged();
		mode.setTitle(count + " selected");		
	}

	private void validateSession() {
		// When not logged in, the server is asked whether the session is valid, and favorites are
		// pulled only if the reply confirms it. When already logged in, the pull starts at once.
		if (!Utils.isLoggedIn) {
			final Context context = this;
			Handler.Callback callback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					// arg1 of 1 means the session is valid; any other value leaves the user logged
					// out.
					if (msg.arg1 == 1) {
						Utils.isLoggedIn = true;
						FavoritesFeed.syncFromRemote(context, "favorites");
					} else {
						Utils.isLoggedIn = false;
					}
					return true;
				}
			};
			// The Handler binds to the calling thread's Looper, so the callback runs on the UI
			// thread.
			Handler handler = new Handler(callback);
			CKCrackedConnect validateConnect = new CKCrackedConnect(this, handler);
			validateConnect.isValidSession();
		} else {
			FavoritesFeed.syncFromRemote(this, "favorites");
		}
	}
	
	public void reloadFavorites() {
		// Clearing the list makes readFeedContent parse the reread file instead of rebinding the
		// old rows. The no-content panel is hidden first, in case it was shown.
		listOfArticles = null;
		FavoritesFeed.readFile();
		feed = FavoritesFeed.getFavoritesFeed();
		ViewGroup vg = (ViewGroup) findViewById(R.id.no_content);
		if (vg != null) {
			vg.setVisibility(View.GONE);
		}
        readFeedContent(feed);
	}
	
}
