/*
 * Tests the RecyclerView list screens under Robolectric against the content site that ListScreens
 * starts once per JVM. Each test opens a screen through open, which waits for a minimum row count.
 * It then acts through drawer items, row buttons or started intents and checks titles, row counts,
 * action-bar titles and intent extras. setUp resets feeds.url, the static bookmark list and the
 * login flag. tearDown restores feeds.url, because some tests serve their own store or point the
 * app at an address where no site answers.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;

import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKVideoView;
import com.ralnozo.server.FeedServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The new version's list screens (J1-J4, J11, J12) against the in-process content site. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    @Before
    public void setUp() throws Exception {
        // startServer reuses the site if one is already running and only resets feeds.url.
        ListScreens.startServer();
        // The bookmarks are a static list, so clearing it keeps one test's bookmarks out of the
        // next.
        BookmarkManager.bookmarks.clear();
        Utils.isLoggedIn = false;
    }

    @After
    public void tearDown() throws Exception {
        ListScreens.startServer(); // a test may have pointed the app elsewhere
    }

    /**
     * setup takes the activity through create, start and resume. The looper is then run for up to
     * 10 s until at least rows rows are present, and the assertion fails with "rows came in" if
     * they never arrive.
     */
    private static <T extends AppCompatActivity> T open(Class<T> cls, Intent intent, int rows) throws Exception {
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        assertTrue("rows came in", ListScreens.idleUntil(() -> ListScreens.rowCount(screen) >= rows, 10000));
        return screen;
    }

    private static CKListView home() throws Exception {
        // 14 is the number of rows on the first home page, as homeListPagesAndRefreshes asserts.
        return open(CKListView.class, new Intent(RuntimeEnvironment.getApplication(), CKListView.class), 14);
    }

    private static Intent next(AppCompatActivity from) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so each
        // call yields the next intent not yet read.
        return shadowOf(from).getNextStartedActivity();
    }

    // J1: the home feed, paging on scroll, pull to refresh back to page 1
    @Test
    public void homeListPagesAndRefreshes() throws Exception {
        CKListView home = home();
        assertEquals("Home", home.getTitle().toString());
        assertEquals(14, ListScreens.rowCount(home)); // 15 on page 1, the customcontent item dropped
        assertEquals("6 Movie Props That Were Secretly Edible", ListScreens.titles(home).get(0));

        // Scrolling to the last row loads the next page: 14 rows grow to 19.
        ListScreens.row(home, 13);
        assertTrue(ListScreens.idleUntil(() -> ListScreens.rowCount(home) == 19, 10000));

        ListScreens.list(home).scrollToPosition(0);
        ListScreens.settle(100);
        // The refresh runs from the top of the list and replaces the rows with page 1, so the
        // count drops back to 14.
        home.getCurrentFragment().onRefresh();
        assertTrue(ListScreens.idleUntil(() -> ListScreens.rowCount(home) == 14, 10000));
    }

    // J2: drawer entries route; an enabled category opens its own list
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // The preference key is "category_" followed by the category name, set to "true". It must
        // be stored before home() builds the drawer, or the category entry would not be there.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putString("category_Movies & TV", "true").commit();
        CKListView home = home();
        android.view.Menu menu = home.drawerManager.mNavigation.getMenu();

        home.drawerManager.onNavigationItemSelected(menu.findItem(R.id.nav_login));
        assertEquals(Login.class.getName(), next(home).getComponent().getClassName());
        home.drawerManager.onNavigationItemSelected(menu.findItem(R.id.nav_bookmarks));
        Intent bookmarks = next(home);
        assertEquals(CKListView.class.getName(), bookmarks.getComponent().getClassName());
        assertEquals("Bookmarks", bookmarks.getStringExtra("content_type"));
        home.drawerManager.onNavigationItemSelected(menu.findItem(R.id.nav_random));
        assertEquals("true", next(home).getStringExtra("isRandom"));

        // The category_subheading_1 entry starts ColumnistView with the category extra "1".
        home.drawerManager.onNavigationItemSelected(menu.findItem(R.id.category_subheading_1));
        Intent category = next(home);
        assertEquals(ColumnistView.class.getName(), category.getComponent().getClassName());
        assertEquals("1", category.getStringExtra("category"));

        ColumnistView list = open(ColumnistView.class, category, 4);
        ListScreens.settle(300);
        assertEquals("Movies & TV", list.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("6 Movie Props That Were Secretly Edible", "Pilot: The Very Long Elevator Ride",
                "Why Every Sitcom Kitchen Has the Same Fridge", "Sketch: The Overly Honest Realtor"), ListScreens.titles(list));
    }

    // J3: the editor adds exactly the chosen categories, they survive a restart, disabling removes one
    @Test
    public void categoryEditorChangesTheDrawer() throws Exception {
        CKListView home = home();
        android.view.Menu menu = home.drawerManager.mNavigation.getMenu();
        home.drawerManager.onNavigationItemSelected(menu.findItem(R.id.nav_category_subheading));
        // The latest popup is the category editor. Switches 2 and 3 are turned on, and bClose
        // applies the choice to the drawer.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((Switch) popup.getContentView().findViewById(R.id.switch2)).setChecked(true);
        ((Switch) popup.getContentView().findViewById(R.id.switch3)).setChecked(true);
        popup.getContentView().findViewById(R.id.bClose).performClick();

        // The drawer shows the heading followed only by the two enabled categories, in the order
        // of their switches.
        assertEquals(Arrays.asList("Categories", "Science", "History"), categories(home));

        // A second home screen reads the stored choice, which stands in for a restart.
        CKListView again = home(); // a restart reads the stored choice
        assertEquals(Arrays.asList("Categories", "Science", "History"), categories(again));
        again.drawerManager.onNavigationItemSelected(again.drawerManager.mNavigation.getMenu().findItem(R.id.nav_category_subheading));
        popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The reopened editor shows the stored state, so switch 3 is still on.
        assertTrue(((Switch) popup.getContentView().findViewById(R.id.switch3)).isChecked());
        ((Switch) popup.getContentView().findViewById(R.id.switch2)).setChecked(false);
        popup.getContentView().findViewById(R.id.bClose).performClick();
        assertEquals(Arrays.asList("Categories", "History"), categories(again));
    }

    /** The drawer's entries from the Categories heading on. */
    private static java.util.List<String> categories(CKListView screen) {
        java.util.List<String> entries = ListScreens.drawerEntries(screen);
        // Keeps the entries from the heading to the end. If the heading is missing, indexOf
        // returns -1 and subList throws IndexOutOfBoundsException.
        return entries.subList(entries.indexOf("Categories"), entries.size());
    }

    // J4: a columnist list shows only that columnist's items under the columnist's name
    @Test
    public void columnistListShowsOneColumnist() throws Exception {
        CKListView home = home();
        // Columnist "101" opens a list whose title is the columnist's name and whose rows are only
        // that columnist's two items.
        Navigator.gotoColumnists(home, "101");
        ColumnistView list = open(ColumnistView.class, next(home), 2);
        ListScreens.settle(300);
        assertEquals("Dana Quill", list.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("In Defense of the Middle Seat", "The Lost Art of the Sick Day"), ListScreens.titles(list));
    }

    // J11: bookmark two rows, list them, remove one, the rest comes back after a restart
    @Test
    public void bookmarksAreListedRemovedAndKept() throws Exception {
        CKListView home = home();
        // row scrolls each position into view before its button is clicked. Rows 0 and 2 are
        // bookmarked, and the bookmarks list keeps that order.
        ListScreens.row(home, 0).findViewById(R.id.bBookmark).performClick();
        ListScreens.row(home, 2).findViewById(R.id.bBookmark).performClick();

        Navigator.gotoFavorites(home);
        CKListView bookmarks = open(CKListView.class, next(home), 2);
        assertEquals("Bookmarks", bookmarks.getTitle().toString());
        assertEquals(Arrays.asList("6 Movie Props That Were Secretly Edible", "5 Lab Accidents That Made Breakfast Better"),
                ListScreens.titles(bookmarks));

        // Clicking the bookmark button again on the bookmarks screen removes that item from the
        // list.
        ListScreens.row(bookmarks, 0).findViewById(R.id.bBookmark).performClick();
        ListScreens.settle(100);
        assertEquals(Arrays.asList("5 Lab Accidents That Made Breakfast Better"), ListScreens.titles(bookmarks));

        // Replacing the static list with an empty one leaves only the file. The test polls until
        // one bookmark is back, so the read may finish on a later looper pass.
        BookmarkManager.bookmarks = new ArrayList<CKBaseFeedItem>(); // a restart: only the file is left
        BookmarkManager.readFile();
        assertTrue(ListScreens.idleUntil(() -> BookmarkManager.bookmarks.size() == 1, 5000));
        assertEquals("1002", BookmarkManager.bookmarks.get(0).contentId);
    }

    // J11 sync: a logged-in user's bookmark comes back on another install
    @Test
    public void bookmarksFollowTheUserToAnotherInstall() throws Exception {
        CKListView home = home();
        // A one-element array lets the handler lambda set the flag.
        final boolean[] loggedIn = {false};
        // The handler treats msg.arg1 == 1 as a successful login.
        new CKCrackedConnect(home, new Handler(msg -> loggedIn[0] = msg.arg1 == 1)).doLogin("jane", "secret22");
        assertTrue(ListScreens.idleUntil(() -> loggedIn[0], 5000));
        // The app's static login flag is set by hand once the login has succeeded.
        Utils.isLoggedIn = true;
        ListScreens.row(home, 1).findViewById(R.id.bBookmark).performClick();
        // Gives the bookmark request 500 ms to reach the site.
        ListScreens.settle(500);

        BookmarkManager.bookmarks.clear(); // another install: nothing stored here, same user
        // The private paging fields are set to 1 through reflection before the bookmarks screen
        // opens.
        setStatic(BookmarkManager.class, "bookmarkPage", 1);
        setStatic(BookmarkManager.class, "maxBookmarkPage", 1);
        Navigator.gotoFavorites(home);
        CKListView bookmarks = open(CKListView.class, next(home), 1);
        // The local list is empty, so the single bookmarked row comes back from the site.
        assertEquals(Arrays.asList("In Defense of the Middle Seat"), ListScreens.titles(bookmarks));
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on cls itself. setAccessible lets a private
        // field be written, and the null target works because the field is static.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    // J12: a video row expands, plays the item's stream inline, and its info button lists the cast
    @Test
    public void videoRowPlaysInlineAndShowsCast() throws Exception {
        CKListView home = home();
        // Row 3 of the home feed is a video item.
        View row = ListScreens.row(home, 3);
        CKBaseFeedItem video = ((RecyclerAdapter) ListScreens.list(home).getAdapter()).feedItems.getFeedItem(3);
        assertEquals("video", video.contentType);
        // A click expands the row. The row view is fetched again afterwards, because the holder
        // may have been bound anew.
        row.performClick();
        ListScreens.settle(100);
        row = ListScreens.row(home, 3);
        assertEquals(View.VISIBLE, row.findViewById(R.id.expandArea).getVisibility());

        row.findViewById(R.id.ibPlayButton).performClick();
        ListScreens.settle(100);
        CKVideoView player = (CKVideoView) row.findViewById(R.id.video_view);
        assertNotNull(player);
        // The inline player's path is built from the stream base, the item's content id, the m3u8
        // name and a page-url parameter carrying the item's urlDomain.
        String path = shadowOf(player).getVideoPath();
        assertTrue(path, path.startsWith(OtherVersionMediaScreensTest.STREAM + video.contentId
                + "/content.m3u8/?UMADPARAMss_pageURL=" + video.urlDomain + "&"));

        row.findViewById(R.id.ibInfoButton).performClick();
        Intent cast = next(home);
        assertEquals(VideoCastCrewFragment.class.getName(), cast.getComponent().getClassName());
        // The cast screen is built from the started intent and lists 3 people.
        VideoCastCrewFragment screen = Robolectric.buildActivity(VideoCastCrewFragment.class, cast).setup().get();
        ListView list = (ListView) screen.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Ana Ruiz"));

        // A second click on the expanded row collapses it.
        row.performClick(); // collapses again
        ListScreens.settle(100);
        assertEquals(View.GONE, ListScreens.row(home, 3).findViewById(R.id.expandArea).getVisibility());
    }

    // J1: a row bound again to an item the site gives no view count shows none
    @Test
    public void aRowBoundAgainToAnItemWithoutViewsShowsNoCount() throws Exception {
        // Copies the stored content, removes "views" from item 1002, and serves the result from a
        // separate site. finally stops that site, and tearDown points the app back at the shared
        // one.
        JSONObject store = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/content.json")), "UTF-8"));
        JSONArray items = store.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("content_id").equals("1002")) items.getJSONObject(i).remove("views");
        }
        FeedServer site = ListScreens.serve(items.join(","));
        try {
            CKListView home = home();
            RecyclerView rv = ListScreens.list(home);
            View row = ListScreens.row(home, 0);
            assertEquals(View.VISIBLE, row.findViewById(R.id.tvAltViews).getVisibility());
            int without = ListScreens.titles(home).indexOf("5 Lab Accidents That Made Breakfast Better");
            // Binding row 0's holder to the item without views, as recycling would, must turn the
            // visible count GONE. That shows the binding resets visibility instead of keeping the
            // previous item's state.
            rv.getAdapter().bindViewHolder(rv.getChildViewHolder(row), without); // the row recycled for that item
            assertEquals(View.GONE, row.findViewById(R.id.tvAltViews).getVisibility());
        } finally {
            site.stop();
        }
    }

    // With the content site gone the screen stays up, without rows.
    @Test
    public void withoutTheSiteTheScreenStaysUpEmpty() throws Exception {
        // No site answers at this address, so every feed request fails.
        System.setProperty("feeds.url", "http://127.0.0.1:1/");
        CKListView home = Robolectric.buildActivity(CKListView.class).setup().get();
        // Waits 1.5 s for the requests to fail; the screen must still not be finishing.
        ListScreens.settle(1500);
        assertFalse(home.isFinishing());
        assertEquals(0, ListScreens.rowCount(home));
    }

    // J3: the drawer menu editor keeps a switch turned off, and its list when it comes back from the back stack
    @Test
    public void drawerMenuEditorKeepsSwitchesAndItsList() throws Exception {
        // A bare FragmentActivity hosts the editor by itself.
        android.support.v4.app.FragmentActivity host =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        DrawerMenuEditor editor = new DrawerMenuEditor();
        editor.listType = "category";
        android.support.v4.app.FragmentManager fm = host.getSupportFragmentManager();
        // commitNow attaches the editor at once, so its views exist before the settle.
        fm.beginTransaction().add(android.R.id.content, editor).commitNow();
        ListScreens.settle(100);
        ((Switch) editor.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sMenuItemSwitch)).performClick();
        // notifyDataSetChanged rebinds the rows from listItems, so the switch shows off only if
        // the model recorded the change.
        editor.adapter.notifyDataSetChanged();
        ListScreens.settle(100);
        assertFalse(((Switch) editor.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sMenuItemSwitch)).isChecked());
        assertFalse(editor.listItems.get(0).active);

        // Replacing the editor on the back stack and popping it back makes it create its view
        // again. The row count must then equal the length of category_action_list, so the whole
        // list is rebuilt.
        fm.beginTransaction().replace(android.R.id.content, new android.support.v4.app.Fragment()).addToBackStack(null).commit();
        fm.executePendingTransactions();
        fm.popBackStackImmediate();
        ListScreens.settle(100);
        assertEquals(host.getResources().getStringArray(R.array.category_action_list).length, ListScreens.rowCount(host));
    }
}
