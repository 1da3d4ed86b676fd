/*
 * Drives the article, columnist, flashback, quick-fix and about screens under Robolectric and
 * checks what each list shows against ids read straight from the stub content file. A test builds
 * a screen with open, which waits for the first rows. It then either compares the adapter's ids
 * (ad rows dropped) with store's filtered list, or pops the intent the screen started with next.
 * Login and columnist choice live in static Utils fields shared by all tests, so setUp resets
 * them. Tests that need other data start their own FeedServer through ListScreens.serve and stop
 * it in finally.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.slidingmenu.lib.SlidingMenu;

import com.ralnozo.server.FeedServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J20 Articles, J21 Columnists, J22 Flashback, J23 Quick Fixes, J28 About (other version's screens). */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionListScreensTest {

    @Before
    public void setUp() throws Exception {
        // Called before every test, so the server and feed address are set up by ListScreens
        // before any screen is built.
        ListScreens.startServer();
        // Utils keeps these in static fields that outlive a test, so a columnist picked in one
        // test would otherwise leak into the next.
        Utils.isLoggedIn = false;
        Utils.setColumnist("");
    }

    /**
     * setup runs the activity through create, start and resume. The wait then polls for up to 10
     * seconds until the adapter holds a row, failing with "rows came in" if none arrive. Callers
     * can read the adapter at once without waiting themselves.
     */
    private static <T extends ListActivity> T open(Class<T> cls) throws Exception {
        T screen = Robolectric.buildActivity(cls).setup().get();
        assertTrue("rows came in", ListScreens.idleUntil(() -> screen.getListAdapter().getCount() > 0, 10000));
        return screen;
    }

    /**
     * Keeps adapter order and drops rows typed "ad", so the result lines up with store, whose
     * lists never hold ads. For example, seven adapter items with an ad at position 5 give six
     * ids.
     */
    private static List<String> ids(ListAdapter a) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < a.getCount(); i++) {
            HomeListItem item = (HomeListItem) a.getItem(i);
            if (!item.getContentType().equals("ad")) out.add(item.getContentId()); // the list ad row
        }
        return out;
    }

    private static ListView listView(Activity a) {
        // The layout's list is the pull-to-refresh wrapper. The inner ListView counts the pull
        // header as position 0, which is why clicks below use position 1 for the first row.
        return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
    }

    /**
     * The cast throws if the id is missing under v or is not a TextView, so a layout change fails
     * the test here.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Ids of the store's items of the given types that pass the filter, newest first as the server lists them. */
    private static List<String> store(List<String> types, String key, String value) throws Exception {
        // The path is relative, so it resolves against the working directory, and the tests must
        // run from the project root.
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/content.json")), "UTF-8");
        JSONArray items = new JSONObject(json).getJSONArray("items");
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (!types.contains(it.getString("content_type"))) continue;
            // Any key other than "categories" reads the authors array. Each item of the listed
            // types must carry that array, or toString is called on null.
            String all = key.equals("categories") ? it.getJSONObject("data").optJSONArray("categories").toString()
                    : it.getJSONObject("data").optJSONArray("authors").toString();
            // The value is matched with its quotes inside the array's JSON text, so "1" matches
            // ["1"] but not ["12"]. A null value keeps every item of the types, in file order.
            if (value == null || all.contains("\"" + value + "\"")) out.add(it.getString("content_id"));
        }
        return out;
    }

    /** n copies of the store's first item of the type, ids from 601, dated from October 30 of the year one a day back. */
    private static String copies(String type, int n, int year) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("stubs/server/data/content.json")), "UTF-8");
        JSONArray items = new JSONObject(json).getJSONArray("items");
        JSONObject first = null;
        // Stops at the first item of the type; if there is none, the index runs past the end and
        // getJSONObject throws.
        for (int i = 0; first == null; i++) if (items.getJSONObject(i).getString("content_type").equals(type)) first = items.getJSONObject(i);
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            // Each copy is a fresh parse of the first item, so editing its data leaves the source
            // untouched. With n = 3 the ids are 601, 602 and 603, titled "article 1" to "article
            // 3".
            JSONObject copy = new JSONObject(first.toString()).put("content_id", String.valueOf(600 + i)).put("title", type + " " + i);
            // The day is 31 - i with two digits, so i = 1 gives 10/30 and i = 15 gives 10/16. Days
            // stay valid only for n up to 30.
            copy.getJSONObject("data").put("date_published", String.format("10/%02d/%d", 31 - i, year));
            // Objects are joined by commas with no surrounding brackets.
            out.append(i > 1 ? "," : "").append(copy);
        }
        return out.toString();
    }

    /**
     * Pops the oldest intent the shadow recorded, so repeated calls see starts in the order they
     * happened. If nothing was started, the result is null and the class check throws a
     * NullPointerException rather than failing an assertion.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void articlesSpinnerSwitchesBetweenAllArticlesAndACategory() throws Exception {
        Articles screen = open(Articles.class);
        // With no category picked, the list is every article and blog item.
        List<String> all = store(List.of("article", "blog"), "categories", null);
        assertEquals(all, ids(screen.getListAdapter()));
        // J14's ad sits at adapter position 5, which ids skips, so the comparison above still
        // holds.
        assertEquals("ad", ((HomeListItem) screen.getListAdapter().getItem(5)).getContentType()); // J14's list ad
        // Row 0 is drawn with the feature layout, whose title must be the first item's.
        View feature = screen.getListAdapter().getView(0, null, listView(screen));
        assertEquals(((HomeListItem) screen.getListAdapter().getItem(0)).getTitle(), text(feature, R.id.feature_title));

        int movies = 1; // "Movies & TV", category id "1"
        screen.onNavigationItemSelected(movies, movies);
        // Picking a category widens the expected types to photoshop, video and personalexperience.
        // The filter value is the string at the same index of category_action_list.
        List<String> expected = store(List.of("article", "blog", "photoshop", "video", "personalexperience"), "categories",
                screen.getResources().getStringArray(R.array.category_action_list)[movies]);
        // The switch reloads in the background, so the test polls until the ids match.
        assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).equals(expected), 10000));

        // Index 0 goes back to the unfiltered list.
        screen.onNavigationItemSelected(0, 0);
        assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).equals(all), 10000));
    }

    @Test
    public void columnistsSpinnerPicksTheColumnist() throws Exception {
        Columnists screen = open(Columnists.class);
        // The spinner index is the index into this array, and the entry picked is what
        // Utils.getColumnist returns.
        String[] users = screen.getResources().getStringArray(R.array.columnists);
        ListScreens.settle(300); // the first answer and the spinner's first selection
        screen.onNavigationItemSelected(1, 1);
        assertEquals(users[1], Utils.getColumnist());
        // The expected rows are blog items whose authors array contains the picked entry as a
        // quoted string.
        List<String> expected = store(List.of("blog"), "authors", users[1]);
        assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).equals(expected), 10000));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.columnist_banner).getVisibility());

        System.setProperty("feeds.url", "http://127.0.0.1:1/"); // the next columnist's feed gives no answer
        screen.onNavigationItemSelected(2, 2);
        // A failed load shows the no_connection toast, which the test waits for up to 5 seconds.
        assertTrue(ListScreens.idleUntil(() -> screen.getString(R.string.no_connection).equals(ShadowToast.getTextOfLatestToast()), 5000));
        ListView lv = listView(screen);
        // A count equal to headers plus footers means the adapter holds no rows.
        assertEquals(lv.getHeaderViewsCount() + lv.getFooterViewsCount(), lv.getCount()); // no rows of the previous columnist
    }

    @Test
    public void columnistsWithOneEntryAndAPickWhileLoading() throws Exception {
        Utils.setColumnist("102"); // picked last time: Milo Hart, who has one entry
        Columnists screen = open(Columnists.class);
        ListScreens.settle(300); // the first answer and the spinner's first selection
        // The stored choice is used for the first load, so only that columnist's single entry
        // shows.
        assertEquals(List.of("2002"), ids(screen.getListAdapter()));
        ListView lv = listView(screen);
        // Exactly one data row sits between the list's header and footer views.
        assertEquals(lv.getHeaderViewsCount() + 1 + lv.getFooterViewsCount(), lv.getCount());

        screen.refreshFeed(); // a pull down, then another columnist before it answers
        // The choice is stored as soon as the item is selected, before any feed answers.
        screen.onNavigationItemSelected(3, 3);
        assertEquals("103", Utils.getColumnist());
        assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).equals(List.of("2003")), 10000));
        // The extra wait lets the earlier refresh answer too. The list must still show only 2003,
        // so a late answer for the previous columnist neither replaces nor joins the rows.
        ListScreens.settle(500);
        assertEquals(List.of("2003"), ids(screen.getListAdapter()));
    }

    @Test
    public void flashbackHeadsTheListWithTodaysDate() throws Exception {
        Flashback screen = open(Flashback.class);
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so March reads index 2 of months_array. The day of the
        // month is appended unpadded after a space.
        String today = screen.getResources().getStringArray(R.array.months_array)[now.get(Calendar.MONTH)] + " " + now.get(Calendar.DATE);
        assertEquals(today, text(screen.getListAdapter().getView(0, null, listView(screen)), R.id.feature_title));
        // Row 1 is the first feed item, drawn with the ordinary row layout.
        View row = screen.getListAdapter().getView(1, null, listView(screen));
        assertEquals(((HomeListItem) screen.getListAdapter().getItem(1)).getTitle(), text(row, R.id.tvTitle));
    }

    @Test
    public void quickFixesListTheStoresQuickFixesAndOpenThem() throws Exception {
        QuickFixes screen = open(QuickFixes.class);
        // Quick fixes show every quickfix item of the store with no category filter, in store
        // order.
        assertEquals(store(List.of("quickfix"), "categories", null), ids(screen.getListAdapter()));
        View row = screen.getListAdapter().getView(0, null, listView(screen));
        assertTrue(text(row, R.id.tvContentType).length() > 0);

        listView(screen).performItemClick(row, 1, 1); // position 0 is the pull-to-refresh header
        // The row opens the article screen with the first row's content id.
        Intent open = next(screen, ArticleContentView.class);
        assertEquals(ids(screen.getListAdapter()).get(0), open.getStringExtra("content_id"));
    }

    @Test
    public void aboutButtonsStartTheirIntents() throws Exception {
        // The about screen needs no feed, so it is built directly rather than through open.
        Settings about = Robolectric.buildActivity(Settings.class).setup().get();

        about.findViewById(R.id.feedback_button).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The feedback button wraps its mail intent in a chooser, so the mail intent is read from
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(about.getString(R.string.email_support_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Each remaining button starts a view intent with a fixed URI. They are popped right after
        // each click, so each check sees its own button's intent.
        about.findViewById(R.id.terms_button).performClick();
        assertEquals(Uri.parse("http://www.publisher.example/legal/mobiletos_5613.pdf"), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.privacy_button).performClick();
        assertEquals(Uri.parse("http://www.publisher.example/legal/mobileprivpol_5613.pdf"), shadowOf(about).getNextStartedActivity().getData());
        about.findViewById(R.id.asstrology_button).performClick();
        assertEquals(Uri.parse("market://details?id=com.ralnozo.asstrology"), shadowOf(about).getNextStartedActivity().getData());
    }

    @Test
    public void slidingMenuOpensAndItsEntriesOpenTheScreensTheyName() throws Exception {
        QuickFixes screen = open(QuickFixes.class);
        // The SlidingMenu is attached as the first child of the content frame.
        SlidingMenu menu = (SlidingMenu) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The home item opens the menu before its entries are clicked.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(menu.isMenuShowing());

        // Each pair is a menu entry and the activity class its click must start. The intent is
        // popped straight after each click, so no start is left queued for the next entry.
        Object[][] entries = {{R.id.menu_columnists, Columnists.class}, {R.id.menu_flashback, Flashback.class},
                {R.id.menu_photoplasty, PhotoPlastyExpandableList.class}, {R.id.menu_craptions, Craptions.class},
                {R.id.menu_video, VideoList.class}, {R.id.menu_about, Settings.class}, {R.id.menu_login, Login.class},
                {R.id.menu_home, CKListView.class}, {R.id.menu_articles, ColumnistView.class}};
        for (Object[] e : entries) {
            screen.findViewById((Integer) e[0]).performClick();
            next(screen, (Class<?>) e[1]);
        }
        screen.findViewById(R.id.menu_quickfixes).performClick(); // this screen's own entry only closes the menu
        // A null means the entry started nothing at all.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void articlesPageOnPullUpWithoutRepeatsAndStartOverOnPullDown() throws Exception {
        StringBuilder items = new StringBuilder();
        // Builds 20 articles, ids 501 to 520, with the publish day 29 - i, so 501 is the newest.
        // The category is 2 - i % 2: odd i gives "1" and even i gives "2".
        for (int i = 1; i <= 20; i++) {
            items.append(i > 1 ? "," : "").append(String.format("{\"content_id\":\"%d\",\"content_type\":\"article\","
                    + "\"title\":\"Article %d\",\"data\":{\"date_published\":\"11/%02d/2026\",\"summary\":\"\","
                    + "\"thumbnail\":\"\",\"authors\":[{\"author_name\":\"Ivo Brand\",\"user_id\":\"201\"}],\"categories\":[\"%d\"]}}",
                    500 + i, i, 29 - i, 2 - i % 2));
        }
        // Replaces the feed with these 20 items for this test only; finally stops the server
        // whatever the outcome.
        FeedServer twenty = ListScreens.serve(items.toString());
        try {
            Articles screen = open(Articles.class);
            // The first load shows 15 rows.
            assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).size() == 15, 10000));
            screen.reloadFeed(); // what a pull up runs
            // The next page adds the remaining 5, for 20 in all.
            assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).size() == 20, 10000));
            // Twenty distinct ids among 20 rows means the page repeated none of the first 15.
            assertEquals(20, new HashSet<String>(ids(screen.getListAdapter())).size());

            screen.refreshFeed(); // what a pull down runs
            // A pull down starts over from the first page of 15, newest first.
            assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).size() == 15, 10000));
            assertEquals("501", ids(screen.getListAdapter()).get(0));

            // a category picked while the next page is on its way shows that category alone
            screen.reloadFeed();
            screen.onNavigationItemSelected(1, 1); // "Movies & TV", category id "1": the odd ones
            List<String> movies = new ArrayList<String>();
            // The odd ids 501, 503 up to 519, ten in all, are category "1".
            for (int i = 1; i <= 20; i += 2) movies.add(String.valueOf(500 + i));
            assertTrue(ListScreens.idleUntil(() -> ids(screen.getListAdapter()).containsAll(movies), 10000));
            ListScreens.settle(500); // the earlier page's answer too
            // Exact equality shows the late page added neither repeats nor category "2" rows.
            assertEquals(movies, ids(screen.getListAdapter()));
        } finally {
            twenty.stop();
        }
    }

    @Test
    public void flashbackJumpsFarDownItsList() throws Exception {
        // Fifteen dated copies give the list more rows than fit on screen.
        FeedServer site = ListScreens.serve(copies("article", 15, 2024));
        try {
            Flashback screen = open(Flashback.class);
            ListView lv = listView(screen);
            lv.setSelection(14); // past the rows shown so far
            // Waits up to 2 seconds for the jump to bring position 14 into view.
            assertTrue(ListScreens.idleUntil(() -> lv.getLastVisiblePosition() >= 14, 2000));
        } finally {
            site.stop();
        }
    }
}
