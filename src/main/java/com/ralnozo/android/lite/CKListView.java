/*
 * Sets up and drives one list screen through the activity lifecycle. onCreate and onResume both
 * apply the screen orientation stored in Prefs, and onCreate creates the list fragment or restores
 * it from the saved state. The one-time setup runs behind a static flag. The drawer header, the
 * bookmark state and the banner ads are refreshed on each resume. Row button clicks reach onClick
 * by view id and act on the CKBaseFeedItem stored in the clicked view's tag.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.ralnozo.android.CKBannerAdProvider;
import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKDrawerManager;
import com.ralnozo.android.CKFeedUpdater;
import com.ralnozo.android.CKImageButton;
import com.ralnozo.android.CKTypefaceSpan;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher and the drawer screen: one RecyclerViewFragment for the intent's "content_type"
 * ("Home" when none is given, "Bookmarks" for the bookmarks list) under a toolbar, with the
 * navigation drawer built by CKDrawerManager. The first start does the app's one-time setup. Like
 * ColumnistView it handles the buttons (play, info, comments, share, bookmark) of its list rows.
 */
public class CKListView extends AppCompatActivity implements OnClickListener {
    /**
     * Static, so it lasts for the whole process. The one-time setup therefore runs only on the
     * first onCreate, and not again when the activity is recreated.
     */
    private static boolean initialized = false;

    /**
     * Taken from the intent's "category" extra; it may be null, and it is passed through unchanged
     * to the Flurry parameters.
     */
    protected String category;
    protected String contentType;

    public RecyclerViewFragment fragment;
    public CKDrawerManager drawerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = this.getApplication();
        // Read again in onResume, so a changed orientation preference takes effect when the user
        // comes back to this screen.
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);

        // the bookmarks' callbacks (remote favorites coming in) go to the screen in front
        BookmarkManager.context = this;

        // one-time setup of the app: preferences-driven feed settings, the HTML template, the
        // image pipeline and the stored bookmarks
        if (!initialized) {
            // The flag is set before the setup calls run, so a setup call that throws is not
            // retried by a later onCreate.
            initialized = true;
            Feeds.init(ctx);
            TemplateParser.initialize(ctx);
            Fresco.initialize(ctx);
            BookmarkManager.read = true;
            BookmarkManager.readFile();
        }

        /* Get the category and contentType from the intent */
        Intent intent = getIntent();
        if (intent != null) {
            category = intent.getStringExtra("category");
            contentType = intent.getStringExtra("content_type");
        }
        // After this line contentType is never null, so the equals calls below cannot fail on a
        // missing extra.
        if (contentType == null) {
            contentType = "Home";
        }

        setContentView(R.layout.activity_list);

        // "Home" lowercases to "home", giving index 0. "Favorites" maps to "bookmarks", giving
        // index 8. An unknown type falls back to 0.
        int index = RecyclerViewFragment.getIndexFromContentType(contentType);

        /* UI logic for showing/removing fragment view */
        if (savedInstanceState == null) {
            // A new fragment is created only on a fresh start. After recreation, the fragment
            // manager has already restored the old fragment into frameLayout.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = RecyclerViewFragment.newInstance(index);
            transaction.replace(R.id.frameLayout, fragment);
            transaction.commit();
        } else {
            // Looks up the key written in onSaveInstanceState. The result is null when no fragment
            // was saved, which is why the later fragment != null checks are needed.
            fragment = (RecyclerViewFragment) getSupportFragmentManager().getFragment(savedInstanceState, "listFragment");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true); // drawer toggle
            actionbar.setDisplayShowTitleEnabled(true);
        }

        // The activity title is what RecyclerAdapter reads ("Bookmarks" for the bookmarks list).
        SpannableString s = new SpannableString(getTitleFromContentType(contentType));
        // The span covers the whole title. This keeps the mapped text, such as "Bookmarks" for
        // "Favorites", in Roboto-Medium.
        s.setSpan(new CKTypefaceSpan(this, "Roboto-Medium"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTitle(s);

        drawerManager = new CKDrawerManager(this);

        // The match is exact and case-sensitive, so only the default or an explicit "Home" starts
        // CKFeedUpdater.
        if (contentType.equals("Home")) {
            // refresh the feeds in the background while the home screen is up
            startService(new Intent(this, CKFeedUpdater.class));
        }

        // Each lifecycle callback passes its own name to CKBannerAdProvider, but only while
        // Utils.app_ad is set.
        if (Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(this);
            CKBannerAdProvider.getInstance().onEvent("onCreate");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A session is built on every start and ended in onStop, so each visible period of this
        // screen is one Flurry session.
        String flurryKey = getResources().getString(R.string.flurry_key);
        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(false)
                .withLogEnabled(false)
                .withContinueSessionMillis(5000)
                .build(this, flurryKey);

        /* Flurry events */
        Map<String, String> params = new HashMap<>();
        params.put("content type", getTitleFromContentType(contentType));
        // This value may be null when the intent carried no category.
        params.put("category", category);

        Utils.logEvent("LIST_VIEW", params);
    }

    @Override
    public void onResume() {
        super.onResume();

        Utils.setContentType(contentType);
        BookmarkManager.context = this;

        Context ctx = this.getApplication();
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);

        // The header is drawn now and again once the session check has answered.
        Utils.validateSession(this, new Runnable() {
            public void run() {
                updateHeader();
            }
        });
        // Runs immediately, so the header shows the last known login state before the session
        // check answers and calls updateHeader again.
        updateHeader();

        // bookmarks may have changed on another screen
        if (fragment != null) {
            // Picks up bookmark changes made on another screen while this one was stopped.
            updateFavorites();
        }

        if (Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(this);
            CKBannerAdProvider.getInstance().onEvent("onResume");
        } else {
            // With ads switched off, the provider is torn down and the main view's size is reset.
            // The banner container is hidden only when the reset reports that it changed
            // something.
            CKBannerAdProvider.getInstance().onEvent("onDestroy");
            boolean didReset = CKBannerAdProvider.getInstance().resetViewSize(findViewById(R.id.main));
            if (didReset) {
                View banner = findViewById(R.id.banner_ad_container);
                if (banner != null) {
                    banner.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onPause");
        }
    }

    @Override
    public void onStop() {
        // Ends the session opened in onStart, before the superclass stops the activity.
        FlurryAgent.onEndSession(this);

        if (Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onStop");
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onDestroy");
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (fragment != null) {
            // Saved under "listFragment", the same key that onCreate uses to look up the fragment
            // on recreation.
            getSupportFragmentManager().putFragment(outState, "listFragment", fragment);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // the toolbar's home button opens and closes the drawer
        if (item != null && drawerManager != null && drawerManager.mDrawerToggle.onOptionsItemSelected(item)) {
            // The drawer toggle consumed the home button.
            return true;
        }
        // A null item counts as handled and is not passed on to the superclass.
        return item == null || super.onOptionsItemSelected(item);
    }

    /**************************** onClick ************************/
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every view that uses this listener is expected to be a CKImageButton whose tag holds its
        // row's CKBaseFeedItem.
        CKImageButton btn = (CKImageButton) v;
        CKBaseFeedItem baseFeedItem = (CKBaseFeedItem) v.getTag();
        switch (id) {
            case R.id.ibPlayButton:
                if (baseFeedItem != null && fragment != null) {
                    fragment.loadVideoFragment(baseFeedItem);
                }
                break;
            case R.id.ibInfoButton:
                Navigator.gotoCastCrew(this, baseFeedItem);
                break;
            case R.id.ibCommentsButton:
                Navigator.gotoComments(this, baseFeedItem.contentType, baseFeedItem.contentId, baseFeedItem.urlDomain,
                        baseFeedItem.title, baseFeedItem.authors, baseFeedItem.pubDate);
                break;
            case R.id.ibShareButton:
                Navigator.gotoShare(this, baseFeedItem.contentType, baseFeedItem.contentId, baseFeedItem.title,
                        baseFeedItem.urlDomain);
                break;
            case R.id.ibBookmarkButton:
            case R.id.bBookmark:
                // The button's current favorite state decides the action. A button not yet marked
                // as favorite adds the item; one already marked removes it.
                boolean removing = false;
                Integer index = null;
                if (!btn.getIsFavorite()) {
                    BookmarkManager.addToFavorites(baseFeedItem);
                } else {
                    // Returns the removed row's index, which is passed on to readFeedContent for
                    // notifyItemRemoved.
                    index = BookmarkManager.removeFromFavorites(baseFeedItem.contentId);
                    removing = true;
                }
                // In the bookmarks list a removed item drops its row; elsewhere only the icons
                // change.
                if (removing && fragment.getFeedNameIndex().equals("bookmarks")) {
                    // Reloads the bookmarks and animates only the removed row, instead of
                    // redrawing the whole list.
                    fragment.readFeedContent(BookmarkManager.getFavoritesFeed(), index);
                } else {
                    fragment.refreshList();
                }
                break;
        }
    }

    /** Shows the stored bookmarks again (bookmarks list) or the rows' bookmark state (other lists). */
    public void updateFavorites() {
        if (fragment == null) return;
        // The bookmarks list is rebuilt from BookmarkManager.bookmarks; other lists only redraw,
        // so their bookmark icons update.
        if ("bookmarks".equals(fragment.getFeedNameIndex())) {
            fragment.readFeedContent(BookmarkManager.bookmarks, null);
        } else {
            fragment.refreshList();
        }
    }

    public RecyclerViewFragment getCurrentFragment() {
        return fragment;
    }

    /* private methods */
    private void updateHeader() {
        // The drawer's login entry reads "Profile" when the user is logged in and "Login"
        // otherwise.
        MenuItem login = drawerManager.mNavigation.getMenu().findItem(R.id.nav_login);
        if (login != null) login.setTitle(Utils.isLoggedIn ? "Profile" : "Login");
        if (Utils.isLoggedIn) {
            Map<String, String> info = new CKCrackedConnect(this, null).getUserInfo();
            String name = info == null ? null : info.get("username");
            // Falls back to "Profile" when the user info or its username is missing or empty.
            drawerManager.setHeaderText(name == null || name.equals("") ? "Profile" : name);
        } else {
            drawerManager.setHeaderText("Login");
        }
    }

    private String getTitleFromContentType(String contentType) {
        String title = contentType;
        // Maps content types to display titles, for example "Favorites" to "Bookmarks" and
        // "PersonalExperience" to "Personal Experience". Any other type is shown as it is.
        if (title.equals("Favorites")) {
            title = "Bookmarks";
        } else if (title.equals("PersonalExperience")) {
            title = "Personal Experience";
        }
        return title;
    }
}
