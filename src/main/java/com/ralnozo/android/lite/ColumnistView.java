/*
 * Activity that shows a list feed for the content type and category passed in by the launching
 * intent. onCreate stores the "category" and "content_type" extras, pushes them into Utils, and
 * hosts a RecyclerViewFragment whose index depends on the content type. The fragment reference is
 * saved and restored under the key "columnistFragment" when the activity is recreated. Lifecycle
 * callbacks forward events to the banner ad singleton when Utils.app_ad is set, and start and end
 * a Flurry session. onClick handles the feed item buttons using the item stored in the view's tag,
 * and after a bookmark change it either reloads the favorites feed or refreshes the list.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.ralnozo.android.CKBannerAdProvider;
import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKImageButton;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every view routed to onClick is cast to CKImageButton before its id is checked, so only such
 * buttons should be registered with this listener.
 */
public class ColumnistView extends AppCompatActivity implements OnClickListener{
    /**
     * Used for the title lookup and sent as a Flurry event parameter.
     */
    protected String category;
    /**
     * Chooses the fragment index and the title, and a value of "Favorites" changes how the list
     * reloads after a bookmark is removed.
     */
    protected String contentType;

    /**
     * Set either to a new instance on first creation or to the instance the FragmentManager
     * restored from saved state.
     */
    public RecyclerViewFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = this.getApplication();
        // The same preference is read again in onResume, so a changed orientation setting takes
        // effect when the user returns to this screen.
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);

		/* Get the category and contentType from the intent */
        Intent intent = getIntent();
        if(intent != null){
            category = intent.getStringExtra("category");
            Utils.setCategory(category);
            // The category is stored twice, once as the current category and once as the
            // columnist.
            Utils.setColumnist(category); // track previous columnist
			contentType = intent.getStringExtra("content_type");
        }

        setContentView(R.layout.activity_list_columnist);

        final int NAV_INDEX_COLUMNIST = 99; // fragment index for the columnist feed
        final int NAV_INDEX_RECENTLY_READ = 100;

        // For example, "Columnists" gives index 99, and any other value, "Favorites" included,
        // gives 100.
        int index = contentType.equals("Columnists") ? NAV_INDEX_COLUMNIST : NAV_INDEX_RECENTLY_READ;

		/* UI logic for showing/removing fragment view */
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = RecyclerViewFragment.newInstance(index);
            transaction.replace(R.id.frameLayout, fragment);
            transaction.commit();
        } else {
            fragment = (RecyclerViewFragment) getSupportFragmentManager().getFragment(savedInstanceState,"columnistFragment");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);

        // If the layout has no toolbar, the action bar steps below use whatever action bar the
        // theme provides, if any.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);// show back button
            actionbar.setDisplayShowTitleEnabled(true);

            String titleString = getTitleFromContentType(contentType);
            // The "Favorites" content type is shown to the user as "Bookmarks".
            if (titleString.equals("Favorites")) {
                titleString = "Bookmarks";
            }

            SpannableString s = new SpannableString(titleString);
            // The span covers the whole title, from 0 to its length.
            s.setSpan(new CKTypefaceSpan(this,"Roboto-Medium"), 0, s.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionbar.setTitle(s);
        }
		
        // The provider is given this activity as its context before it receives the event.
        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(this);
            CKBannerAdProvider.getInstance().onEvent("onCreate");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A session is built on every start and ended in onStop, so each visible period counts as
        // one session.
        String flurryKey = getResources().getString(R.string.flurry_key);
        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(false)
                .withLogEnabled(false)
                .withContinueSessionMillis(5000)
                .build(this, flurryKey);
		
		/* Flurry events */
        Map<String,String> params = new HashMap<>();
        params.put("content type", getTitleFromContentType(contentType));
        params.put("category",category);

        Utils.logEvent("LIST_VIEW", params);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Set again on every resume so the shared content type matches this screen after coming
        // back from another activity.
        Utils.setContentType(contentType);

        Context ctx = this.getApplication();
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);

        Utils.validateSession(this);

        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(this);
            CKBannerAdProvider.getInstance().onEvent("onResume");
        } else{
            // With ads turned off, the provider is told to tear down, and the banner container is
            // hidden only when the main layout's size was actually reset.
            CKBannerAdProvider.getInstance().onEvent("onDestroy");
            boolean didReset = CKBannerAdProvider.getInstance().resetViewSize(findViewById(R.id.main_columnist));
            if(didReset) {
                View banner = findViewById(R.id.banner_ad_container);
                if(banner != null) {
                    banner.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onPause");
        }
    }

    @Override
    public void onStop() {
        // The Flurry session ends before super.onStop, which mirrors the order used in onStart.
        FlurryAgent.onEndSession(this);

        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onStop");
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onDestroy");
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The fragment is only saved when it exists, so onCreate and onRestoreInstanceState may
        // look up a key that was never stored.
        if(fragment != null) {
            getSupportFragmentManager().putFragment(outState,"columnistFragment",fragment);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fragment= (RecyclerViewFragment) getSupportFragmentManager().getFragment(savedInstanceState, "columnistFragment");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Home finishes the activity with its exit transition and returns false, other items go to
       // the superclass, and a null item returns true.
       boolean out = true;
        if(item != null && item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            out = false;
        }else {
            if(item != null) {
                out = super.onOptionsItemSelected(item);
            }
        }
        return out;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Always returns true so the menu is shown without any changes.
        return true;
    }

    /**************************** onClick ************************/
    @Override
    public void onClick(View v) {
        int id = v.getId();
        CKImageButton btn = (CKImageButton) v;
        CKBaseFeedItem baseFeedItem = (CKBaseFeedItem) v.getTag();
        switch(id) {
            case R.id.ibPlayButton:
                if (baseFeedItem != null && fragment != null) {
                    fragment.loadVideoFragment(baseFeedItem);
                }
                break;
            case R.id.ibInfoButton:
                Navigator.gotoCastCrew(this,baseFeedItem);
                break;
            case R.id.ibCommentsButton:
                Navigator.gotoComments(this,baseFeedItem.contentType, baseFeedItem.contentId, baseFeedItem.urlDomain,
                                                            baseFeedItem.title, baseFeedItem.authors, baseFeedItem.pubDate);
                break;
            case R.id.ibShareButton:
                Navigator.gotoShare(this,baseFeedItem.contentType, baseFeedItem.contentId, baseFeedItem.title,
                                                            baseFeedItem.urlDomain);
                break;
            case R.id.ibBookmarkButton:
                // removing records whether this click deleted a bookmark, so the list can be
                // reloaded rather than just redrawn.
                Boolean removing = false;
                if(btn.getIsFavorite() == false) {
                    BookmarkManager.addToFavorites(baseFeedItem);
                } else {
                    BookmarkManager.removeFromFavorites(baseFeedItem.contentId);
                    removing = true;
                }
                // On the Favorites screen a removed item has to disappear, so the feed is read
                // again from BookmarkManager, and in every other case refreshList is enough to
                // update the list.
                if(removing && contentType.equals("Favorites")) {
                    List<CKBaseFeedItem> bookmarks = BookmarkManager.getFavoritesFeed();
                    fragment.readFeedContent(bookmarks, null);
                } else {
                    fragment.refreshList();
                }
                break;
            case R.id.bBookmark:
                // The removing flag declared in the case above is reused here because switch cases
                // share one scope.
                removing = false;
                int index = 0;
                if(btn.getIsFavorite() == false) {
                    BookmarkManager.addToFavorites(baseFeedItem);
                } else {
                    // Unlike the case above, the index returned by the removal is passed to
                    // readFeedContent, and it stays 0 when a bookmark is added.
                    index = BookmarkManager.removeFromFavorites(baseFeedItem.contentId);
                    removing = true;
                }
                if(removing && contentType.equals("Favorites")) {
                    List<CKBaseFeedItem> bookmarks = BookmarkManager.getFavoritesFeed();
                    fragment.readFeedContent(bookmarks, index);
                } else {
                    fragment.refreshList();
                }
                break;
        }
    }

    /**
     * Reads BookmarkManager.bookmarks directly instead of calling getFavoritesFeed.
     */
    public void updateFavorites(){
        // load local favorites after change
        fragment.readFeedContent(BookmarkManager.bookmarks, null);
    }

	/*  Public getters   */
    public String getContentType() {
        return contentType;
    }

    public String getCategory() {
        return category;
    }

    /* private methods */
    private String getTitleFromContentType(String contentType) {
        // The title defaults to the content type itself, so a type that is not handled below, or a
        // category with no match, keeps that raw name.
        String title = contentType;
        Resources res = getResources();
        if(contentType.equals("Articles")) {
            // For articles, a category of "0" keeps the plain "Articles" title.
            if(!category.equals("0")) {
                String[] catIds = res.getStringArray(R.array.category_action_list);
                String[] articleTypes = res.getStringArray(R.array.article_action_list);
                int size = catIds.length;
                // The arrays are read in parallel. For example, a category equal to catIds[2] gets
                // the title articleTypes[2], and the loop stops at the first match.
                for(int i=0;i<size;i++) {
                    if(category.equals(catIds[i])) {
                        title = articleTypes[i];
                        break;
                    }
                }
            }
        } else if(contentType.equals("Columnists")) {
            // An empty columnist category skips the lookup, so the title stays "Columnists".
            if(!category.equals("")) {
                String[] catIds = res.getStringArray(R.array.columnists);
                String[] articleTypes = res.getStringArray(R.array.columnists_action_list);
                int size = catIds.length;
                for(int i=0;i<size;i++) {
                    if(category.equals(catIds[i])) {
                        title = articleTypes[i];
                        break;
                    }
                }
            }
        } else if(contentType.equals("PersonalExperience")) {
            title = "Personal Experience";
        }
        return title;
    }
}
