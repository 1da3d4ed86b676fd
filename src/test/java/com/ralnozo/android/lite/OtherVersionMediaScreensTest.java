package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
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
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J24 video list and video screen, J25 photoplasty list and pager, J26 captions pager. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersionMediaScreensTest {
    /** The adaptive stream VideoPlayer builds from the item's id (the GUIDs are placeholders). */
    static final String STREAM = "http://once.unicornmedia.com/now/adaptive/m3u8/YOUR_DOMAIN_GUID/YOUR_APP_GUID/";
    private static FeedServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = FeedServer.start(0, Paths.get("stubs/server/data"));
        System.setProperty("feeds.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void videoListOpensTheVideoScreenWithMoreAndCast() throws Exception {
        VideoList list = Robolectric.buildActivity(VideoList.class).setup().get();
        ListView lv = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
        await(() -> list.getListAdapter().getCount() == 3);
        View row = list.getListAdapter().getView(0, null, lv);
        assertEquals("Pilot: The Very Long Elevator Ride", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());

        lv.performItemClick(row, 1, 1); // position 0 is the pull-to-refresh header
        Intent open = next(list, VideoContentView.class);
        assertEquals("http://www.feedsite.example/media/v3001.mp4", open.getStringExtra("content_video"));

        VideoContentView video = Robolectric.buildActivity(VideoContentView.class, open).setup().get();
        await(() -> video.content != null);
        String path = shadowOf((VideoView) video.findViewById(R.id.video_view)).getVideoPath();
        assertTrue(path, path.startsWith(STREAM + "3001/content.m3u8/?UMADPARAMss_pageURL=" + open.getStringExtra("url") + "&"));
        ListView more = (ListView) video.findViewById(R.id.tab_1).findViewById(android.R.id.list);
        await(() -> more.getAdapter() != null && more.getAdapter().getCount() > 0);

        ((TabHost) video.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Intent cast = next(video, VideoCastCrewFragment.class);
        assertTrue(cast != null);
        assertEquals(3, Utils.castCrewList.castAndCrew.size());
    }

    @Test
    public void photoplastyListOpensThePagerWithPageNumbers() throws Exception {
        PhotoPlastyExpandableList list = Robolectric.buildActivity(PhotoPlastyExpandableList.class).setup().get();
        ExpandableListView lv = ((PullToRefreshExpandableListView) list.findViewById(R.id.expandable_list)).getRefreshableView();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        await(() -> adapter.getGroupCount() == 2);
        adapter.getGroupView(0, false, null, lv); // binds the list's click listeners
        View child = adapter.getChildView(0, 0, true, null, lv);
        assertEquals("Readers gave old masterpieces new headaches.", ((TextView) child.findViewById(R.id.tvSummary)).getText().toString());
        assertEquals("Start with #4", ((TextView) child.findViewById(R.id.tvStartWith)).getText().toString());

        lv.expandGroup(0);
        lv.performItemClick(child, 1, 0); // group 0, then its child
        Intent open = next(list, PhotoplastyPager.class);
        assertEquals("4001", open.getStringExtra("content_id"));

        PhotoplastyPager pager = Robolectric.buildActivity(PhotoplastyPager.class, open).setup().get();
        ViewPager vp = (ViewPager) pager.findViewById(R.id.image_pager);
        CKPageNumberIndicator number = (CKPageNumberIndicator) pager.findViewById(R.id.paging_indicator);
        await(() -> vp.getAdapter() != null && vp.getAdapter().getCount() == 4);
        TextView author = (TextView) pager.findViewById(R.id.tvAuthor);
        await(() -> number.getPage() == 4);
        assertEquals("By: otto", author.getText().toString()); // page 0 shows the last entry
        vp.setCurrentItem(1);
        await(() -> number.getPage() == 3);
        assertEquals("By: mara_v", author.getText().toString());
    }

    @Test
    public void captionsPagerShowsTheCaptionsAndPages() throws Exception {
        Intent start = new Intent().putExtra("current_page", "0");
        Craptions craptions = Robolectric.buildActivity(Craptions.class, start).setup().get();
        await(() -> craptions.mViewPager.getAdapter() != null);
        assertEquals(2, craptions.mViewPager.getAdapter().getCount());
        assertEquals("CAPTION THIS: CAT IN A SINK", craptions.mViewPager.getAdapter().getPageTitle(0).toString());
        // saved from the first page, the favorites list names the first page's caption
        FavoritesFeed.context = RuntimeEnvironment.getApplication();
        FavoritesFeed.createNewFavorites(new java.util.ArrayList<String>());
        shadowOf(craptions).clickMenuItem(R.id.menu_favorites);
        FavoritesList favorites = Robolectric.buildActivity(FavoritesList.class).setup().get();
        ListView saved = (ListView) favorites.findViewById(android.R.id.list);
        assertEquals("Caption This: Cat in a Sink", ((HomeListItem) saved.getAdapter().getItem(0)).getTitle());
        craptions.mViewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, craptions.mViewPager.getCurrentItem());
        // each page lists its caption first, then the additional ones: 1 + 2 and 1 + 1 rows
        java.util.Set<Integer> rows = new java.util.HashSet<>();
        for (int i = 0; i < craptions.mViewPager.getChildCount(); i++) {
            ListView captions = (ListView) craptions.mViewPager.getChildAt(i).findViewById(R.id.ListView);
            if (captions != null) rows.add(captions.getAdapter().getCount());
        }
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(3, 2)), rows);
    }
}
