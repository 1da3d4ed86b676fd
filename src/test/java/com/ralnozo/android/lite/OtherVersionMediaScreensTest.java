/*
 * Follows the video, photoplasty and caption screens under Robolectric against one FeedServer that
 * serves the stub data for the whole class. Most tests take the path a user would: a row click on
 * a list, the started intent popped with next, then a new activity built from that intent, with
 * await polling until its background load lands. The offline tests point the process-wide
 * feeds.url at an unreachable loopback port and restore the server's address in finally, because
 * later tests read the same property. Others check that a screen keeps its data across a
 * configuration change, a saved-state restore and a recreation.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ralnozo.android.CKPageNumberIndicator;
import com.ralnozo.server.FeedServer;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J24 video list and video screen, J25 photoplasty list and pager, J26 captions pager. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionMediaScreensTest {
    /** The adaptive stream VideoPlayer builds from the item's id (the GUIDs are placeholders). */
    static final String STREAM = "http://once.unicornmedia.com/now/adaptive/m3u8/YOUR_DOMAIN_GUID/YOUR_APP_GUID/";
    /**
     * Shared by every test in the class; started before the first and stopped after the last.
     */
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedServer.start(0, Paths.get("stubs/server/data"));
        // The app reads its feed address from this system property, which is process-wide.
        System.setProperty("feeds.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs up to 200 rounds. Each advances the main looper's clock by 50 ms, then sleeps 25 ms of
     * real time so background loads can finish, about 5 seconds of real time in all. The condition
     * is checked once more after the loop, so success in the last round still passes.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Pops the oldest recorded start, so a missing start throws a NullPointerException instead of
     * failing the class check.
     */
    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void videoListOpensTheVideoScreenWithMoreAndCast() throws Exception {
        VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
        // The stub feed holds three videos.
        await(() -> list.getListAdapter().getCount() == 3);
        View row = list.getListAdapter().getView(0, null, lv);
        assertEquals("Pilot: The Very Long Elevator Ride", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        lv.performItemClick(row, 1, 1); // position 0 is the pull-to-refresh header
        Intent open = next(list, VideoContentView.class);
        // The list passes the video file's address as content_video.
        assertEquals("http://www.feedsite.example/media/v3001.mp4", open.getStringExtra("content_video"));

        // The video screen is built from the very intent the list started, with all its extras.
        VideoContentView video = Robolectric.buildActivity(VideoContentView.class, open).setup().get();
        await(() -> video.content != null);
        String path = shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath();
        // The player's path is STREAM plus the item id and the stream file, then the page address
        // from the intent's url extra, then further parameters after "&".
        assertTrue(path, path.startsWith(STREAM + "3001/content.m3u8/?UMADPARAMss_pageURL=" + open.getStringExtra("url") + "&"));
        ListView more = (ListView) video.findViewById(R.id.tab_1).findViewById(android.R.id.list);
        // The tab's list fills in the background, so the test waits for its first row.
        await(() -> more.getAdapter() != null && more.getAdapter().getCount() > 0);

        ((TabHost) video.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Selecting the third tab starts VideoCastCrewFragment as an activity.
        Intent cast = next(video, VideoCastCrewFragment.class);
        assertTrue(cast != null);
        // The cast and crew are kept in a static Utils field, which holds three entries after the
        // load.
        assertEquals(3, Utils.castCrewList.castAndCrew.size());
    }

    /** The intent the video list sends for an item. */
    private static Intent videoIntent(String id) {
        // A plain Activity serves as the sender. Its recorded start is popped and returned, so
        // tests get the same extras a list click would send.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.gotoVideoContent(from, "video", id, null, "Pilot: The Very Long Elevator Ride", "Video Team",
                "12/13/2026", "http://www.feedsite.example/video_" + id + ".html");
        return next(from, VideoContentView.class);
    }

    @Test
    public void videoScreenFavoritesWaitForTheContent() throws Exception {
        Intent open = videoIntent("3001");
        System.setProperty("feeds.url", "http://127.0.0.1:1/"); // offline: the content never comes
        try {
            VideoContentView video = Robolectric.buildActivity(VideoContentView.class, open).setup().get();
            // Half a second lets the failed load finish before the menu is tapped.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shadowOf(video).clickMenuItem(R.id.menu_favorites);
            // Favorites tapped before the content arrives leaves content unset, and the tap must
            // not throw.
            assertNull(video.content);
        } finally {
            System.setProperty("feeds.url", server.baseUrl());
        }
    }

    @Test
    public void videoScreenComesBackRebuiltAndAfterTheProcessWasKilled() throws Exception {
        Intent open = videoIntent("3001");
        // The controller is kept so the test can drive the lifecycle by hand below.
        ActivityController<VideoContentView> c = Robolectric.buildActivity(VideoContentView.class, open).setup();
        await(() -> c.get().content != null);
        ListFragment more = (ListFragment) c.get().getSupportFragmentManager().findFragmentByTag("more");
        await(() -> more.getListView().getAdapter() != null && more.getListView().getAdapter().getCount() > 0);

        // a language change rebuilds the screen; the retained list keeps its items
        Configuration config = new Configuration(c.get().getResources().getConfiguration());
        config.setLocale(Locale.FRANCE);
        c.configurationChange(config);
        // assertSame shows the rebuilt screen got the same fragment instance back, not a new one.
        assertSame(more, c.get().getSupportFragmentManager().findFragmentByTag("more"));
        await(() -> more.getListView().getAdapter() != null && more.getListView().getAdapter().getCount() > 0);

        // the system brings the screen back from its saved state in a new process
        Bundle state = new Bundle();
        // Pausing, saving into the bundle, stopping and destroying stand in for the system killing
        // the process.
        c.pause().saveInstanceState(state).stop().destroy();
        VideoContentView again = Robolectric.buildActivity(VideoContentView.class, open).setup(state).get();
        await(() -> again.content != null);
        // The "playing" fragment, rebuilt from the saved bundle, shows the title again.
        View playing = again.getSupportFragmentManager().findFragmentByTag("playing").getView();
        assertEquals("Pilot: The Very Long Elevator Ride", ((TextView) playing.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void photoplastyListOpensThePagerWithPageNumbers() throws Exception {
        PhotoPlastyExpandableList list = Robolectric.buildActivity(PhotoPlastyExpandableList.class).setup().get();
        ExpandableListView lv = ((PullToRefreshExpandableListView) list.findViewById(R.id.expandable_list)).getRefreshableView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The stub feed gives two groups.
        await(() -> adapter.getGroupCount() == 2);
        adapter.getGroupView(0, false, null, lv); // binds the list's click listeners
        // The first child of group 0 carries the summary and the start-with label.
        View child = adapter.getChildView(0, 0, true, null, lv);
        assertEquals("Readers gave old masterpieces new headaches.", ((TextView) child.findViewById(R.id.tvSummary)).getText().toString());
        assertEquals("Start with #4", ((TextView) child.findViewById(R.id.tvStartWith)).getText().toString());

        // Expanding the group first makes flat position 1 the group's first child.
        lv.expandGroup(0);
        lv.performItemClick(child, 1, 0); // group 0, then its child
        Intent open = next(list, PhotoplastyPager.class);
        // The click opens the pager with the entry's content id.
        assertEquals("4001", open.getStringExtra("content_id"));

        PhotoplastyPager pager = Robolectric.buildActivity(PhotoplastyPager.class, open).setup().get();
        ViewPager vp = (ViewPager) pager.findViewById(R.id.image_pager);
        CKPageNumberIndicator number = (CKPageNumberIndicator) pager.findViewById(R.id.paging_indicator);
        await(() -> vp.getAdapter() != null && vp.getAdapter().getCount() == 4);
        TextView author = (TextView) pager.findViewById(R.id.tvAuthor);
        // The indicator counts down as the pager moves: item 0 shows page 4 of 4, item 1 shows
        // page 3.
        await(() -> number.getPage() == 4);
        assertEquals("By: otto", author.getText().toString()); // page 0 shows the last entry
        vp.setCurrentItem(1);
        await(() -> number.getPage() == 3);
        assertEquals("By: mara_v", author.getText().toString());
    }

    @Test
    public void captionsPagerShowsTheCaptionsAndPages() throws Exception {
        // The page index travels as the string "0", not as an int.
        Intent start = new Intent().putExtra("current_page", "0");
        Craptions craptions = Robolectric.buildActivity(Craptions.class, start).setup().get();
        await(() -> craptions.mViewPager.getAdapter() != null);
        // The pager holds two pages, and its title is the caption in capitals.
        assertEquals(2, craptions.mViewPager.getAdapter().getCount());
        assertEquals("CAPTION THIS: CAT IN A SINK", craptions.mViewPager.getAdapter().getPageTitle(0).toString());
        // saved from the first page, the favorites list names the first page's caption
        FavoritesFeed.context = RuntimeEnvironment.getApplication();
        // FavoritesFeed needs a static context, and an empty list makes the saved caption the
        // first entry.
        FavoritesFeed.createNewFavorites(new java.util.ArrayList<String>());
        shadowOf(craptions).clickMenuItem(R.id.menu_favorites);
        FavoritesList favorites = Robolectric.buildActivity(FavoritesList.class).setup().get();
        ListView saved = (ListView) favorites.findViewById(android.R.id.list);
        // The saved title keeps the feed's mixed case, unlike the capitalised pager title.
        assertEquals("Caption This: Cat in a Sink", ((HomeListItem) saved.getAdapter().getItem(0)).getTitle());
        craptions.mViewPager.setCurrentItem(1);
        // Idling lets the page change and the adjacent page views settle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, craptions.mViewPager.getCurrentItem());
        // each page lists its caption first, then the additional ones: 1 + 2 and 1 + 1 rows
        java.util.Set<Integer> rows = new java.util.HashSet<>();
        for (int i = 0; i < craptions.mViewPager.getChildCount(); i++) {
            ListView captions = (ListView) craptions.mViewPager.getChildAt(i).findViewById(R.id.ListView);
            if (captions != null) rows.add(captions.getAdapter().getCount());
        }
        // Both pages are children of the pager, so the row counts are compared as a set, whatever
        // the child order.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(3, 2)), rows);
    }

    @Test
    public void captionsFavoritesButtonWaitsForTheFeed() throws Exception {
        System.setProperty("feeds.url", "http://127.0.0.1:1/"); // offline: the feed never comes
        try {
            Craptions craptions = Robolectric.buildActivity(Craptions.class, new Intent().putExtra("current_page", "0")).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shadowOf(craptions).clickMenuItem(R.id.menu_favorites);
            shadowOf(craptions).clickMenuItem(R.id.menu_favorites);
            // equals against Boolean.FALSE means a flag left null also fails.
            assertEquals(Boolean.FALSE, craptions.isFavorite);
        } finally {
            System.setProperty("feeds.url", server.baseUrl());
        }
    }

    @Test
    public void photoplastyPagerZoomsOnTheScreenRebuiltAfterARotation() throws Exception {
        // Built without a list click, with only the content id the pager needs.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PhotoplastyPager.class).putExtra("content_id", "4001");
        org.robolectric.android.controller.ActivityController<PhotoplastyPager> c = Robolectric.buildActivity(PhotoplastyPager.class, open).setup();
        await(() -> ((ViewPager) c.get().findViewById(R.id.image_pager)).getAdapter() != null);
        c.recreate(); // a rotation
        PhotoplastyPager pager = c.get();
        ViewPager vp = (ViewPager) pager.findViewById(R.id.image_pager);
        // The rebuilt screen reloads, so the test waits for a new adapter and a page view.
        await(() -> vp.getAdapter() != null && vp.getChildCount() > 0);
        // An extra 100 ms gives the page time to lay out, since pinchOut needs the view's real
        // size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View image = vp.getChildAt(0).findViewById(R.id.ivImage);
        pinchOut(image);
        // After the zoom, the page indicator is hidden.
        assertEquals(View.GONE, pager.findViewById(R.id.paging_indicator).getVisibility());
    }

    /** Two fingers on the view moving apart. */
    private static void pinchOut(View v) {
        // Every event shares downTime t, so they form one gesture. Coordinates are relative to the
        // view's own width and height, and no up events are sent.
        long t = android.os.SystemClock.uptimeMillis();
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, cx - 40, cy, 0));
        // The first finger lands at cx - 40. OR-ing index 1 into the action marks the second
        // pointer as the one going down, at cx + 40.
        v.dispatchTouchEvent(fingers(t, t, android.view.MotionEvent.ACTION_POINTER_DOWN
                | (1 << android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, 40));
        // Eighteen moves spread the fingers from 120 px apart to 800 px apart.
        for (int half = 60; half <= 400; half += 20) {
            v.dispatchTouchEvent(fingers(t, t + half, android.view.MotionEvent.ACTION_MOVE, cx, cy, half));
        }
    }

    /**
     * Builds a two-finger event with pointer ids 0 and 1. The fingers sit half to either side of
     * cx on the line cy, with pressure and size 1. Meta state, button state, device, edge flags,
     * source and flags are all 0, and the precision is 1 on both axes.
     */
    private static android.view.MotionEvent fingers(long down, long t, int action, float cx, float cy, float half) {
        android.view.MotionEvent.PointerProperties[] ids = new android.view.MotionEvent.PointerProperties[2];
        android.view.MotionEvent.PointerCoords[] at = new android.view.MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new android.view.MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new android.view.MotionEvent.PointerCoords();
            at[i].x = i == 0 ? cx - half : cx + half;
            at[i].y = cy;
            at[i].pressure = 1;
            at[i].size = 1;
        }
        return android.view.MotionEvent.obtain(down, t, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
