/*
 * Robolectric tests for app-wide jobs, each run against a local HTTP server started in setUp whose
 * one-article answer the tests can change through the title field. A polling helper drains the
 * main looper until a condition holds or time runs out, so results delivered through that looper
 * get a chance to arrive. Static state the tests touch, such as the CKVolley singleton, the Utils
 * flags and the CKFeedCache fields, is reset by reflection or in tearDown so that tests do not
 * affect one another. The two cache tests also count open file descriptors around repeated reads.
 */
package com.ralnozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.flurry.android.FlurryAgent;
import com.ralnozo.android.lite.CKListView;
import com.ralnozo.android.lite.Navigator;
import com.ralnozo.android.lite.Prefs;
import com.ralnozo.android.lite.Profile;
import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.sun.management.UnixOperatingSystemMXBean;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Ads (J14), analytics (J15), feed update service (J16), backup agent (J17), caches (J18). */
@RunWith(RobolectricTestRunner.class)
public class CoreJobsTest {

    /**
     * A new local server is started for each test and stopped in tearDown.
     */
    private HttpServer server;
    /**
     * The title is read on each request, so changing it makes every feed answer differ from what
     * was cached before.
     */
    private final AtomicReference<String> title = new AtomicReference<>("First");

    @Before
    public void setUp() throws Exception {
        // Ads on and debug off are the defaults each test starts from, and tests that change them
        // rely on tearDown to restore them.
        Utils.app_ad = true;
        Utils.DEBUG = false;
        // a fresh request queue for this test's application
        Field f = CKVolley.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Port 0 binds loopback to any free port, and the chosen port is read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every path gets one article titled with the current title plus the request path, so
            // each feed's answer is distinct and all answers change together when title is set.
            byte[] body = ("{\"json\":[{\"content_id\":\"1\",\"content_type\":\"article\",\"title\":\""
                    + title.get() + " " + path + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is the byte count of the UTF-8 body, not its character count.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The trailing slash makes the property the server root, and the handler above answers
        // every path under it.
        System.setProperty("feeds.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        System.clearProperty("feeds.url");
        server.stop(0);
        Utils.app_ad = true;
        Utils.DEBUG = false;
    }

    /**
     * Drains the main looper and checks done about every 20 ms until millis has passed, so 5000 ms
     * allows at most about 250 rounds. On timeout it returns false instead of failing, which lets
     * callers choose the message.
     */
    private static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void homeListShowsTheBannerOnlyWhenAdsAreOn() throws Exception {
        CKListView home = Robolectric.buildActivity(CKListView.class).setup().get();
        View slot = home.findViewById(R.id.banner_ad_container);
        // The banner slot must become visible within 5 seconds, and the ad view then holds exactly
        // one child.
        assertTrue(idleUntil(() -> slot.getVisibility() == View.VISIBLE, 5000));
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.adview)).getChildCount());

        // Ads are off for the second screen, and its list is awaited first, so the checks below
        // run after the feed has loaded rather than before a banner could have appeared.
        Utils.app_ad = false;
        CKListView other = Robolectric.buildActivity(CKListView.class).setup().get();
        RecyclerView list = other.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() > 0, 5000));
        assertTrue(other.findViewById(R.id.banner_ad_container).getVisibility() != View.VISIBLE);
        assertEquals(0, ((ViewGroup) other.findViewById(R.id.adview)).getChildCount());
    }

    @Test
    public void navigationEventReachesAnalyticsWithItsParameters() {
        FlurryAgent.clearEvents();
        // The activity is only built, not created, since only the navigation call needs it.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        Navigator.gotoProfile(activity);
        // The last recorded event is the one the navigation call logged.
        FlurryAgent.Event last = FlurryAgent.getEvents().get(FlurryAgent.getEvents().size() - 1);
        assertEquals("MENU", last.name);
        assertEquals("Profile", last.params.get("selection"));
    }

    @Test
    public void feedUpdaterNotifiesOnlyWhenAFeedChanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected Wi-Fi network before any update runs.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        runUpdater();   // nothing cached yet: every feed is new
        assertNotNull(shadowOf(nm).getNotification(CKFeedUpdater.NOTIFICATION_ID));

        // Notifications are cancelled so that the next check sees only one posted by the second
        // run.
        nm.cancelAll();
        runUpdater();   // same answers as the cached copies
        assertNull(shadowOf(nm).getNotification(CKFeedUpdater.NOTIFICATION_ID));

        // Every feed's title now differs from its cached copy, and the new notification text is
        // expected to mention the home feed.
        title.set("Changed title");
        runUpdater();
        Notification n = shadowOf(nm).getNotification(CKFeedUpdater.NOTIFICATION_ID);
        assertNotNull(n);
        assertTrue(shadowOf(n).getContentText().toString().contains("home"));
    }

    private void runUpdater() throws Exception {
        // Each run uses a new service that is created but never started, and onHandleIntent is
        // called on the test thread directly.
        CKFeedUpdater updater = Robolectric.buildService(CKFeedUpdater.class).create().get();
        Field feed = CKFeedUpdater.class.getDeclaredField("feed");
        feed.setAccessible(true);
        updater.onHandleIntent(new Intent());
        // The private feed field going back to null marks the end of the update, and the wait
        // allows at most 10 seconds.
        assertTrue("update finished", idleUntil(() -> {
            try {
                return feed.get(updater) == null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10000));
    }

    @Test
    public void backupAgentBacksUpFavoritesAndPrefsExceptInDebug() throws Exception {
        // There are two helpers normally and none once DEBUG is set.
        assertEquals(2, helperCount(Robolectric.setupBackupAgent(CKBackupAgent.class)));
        Utils.DEBUG = true;
        assertEquals(0, helperCount(Robolectric.setupBackupAgent(CKBackupAgent.class)));
    }

    private static int helperCount(BackupAgentHelper agent) throws Exception {
        // Reads the private mHelpers map of the agent's dispatcher by reflection, and its size is
        // the number of helpers added.
        Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        return ((Map<?, ?>) helpers.get(dispatcher)).size();
    }

    @Test
    public void profileClearCacheEmptiesTheFeedRequestCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opening the home list makes a feed request, and the wait below expects its answer to
        // land in the volley folder of the cache dir.
        Robolectric.buildActivity(CKListView.class).setup();
        File requests = new File(context.getCacheDir(), "volley");
        // list() is null while the folder does not exist, so both cases are checked.
        assertTrue("the feed answer is cached", idleUntil(() -> requests.list() != null && requests.list().length > 0, 5000));

        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        // Clicking the clear-cache button must leave the folder empty or gone at once, with no
        // idling.
        profile.findViewById(R.id.bClearCache).performClick();
        assertTrue(requests.list() == null || requests.list().length == 0);
    }

    @Test
    public void requestsCarryTheSessionOnlyOverHttps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the session synchronously, before the home screen is built.
        Prefs.get(context).edit().putString("SSID", "session42").commit();
        List<String> sent = new CopyOnWriteArrayList<>();
        // The queue is private in CKVolley, so reflection is used to reach it and attach a
        // listener.
        Field queue = CKVolley.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        ((RequestQueue) queue.get(CKVolley.getInstance(context))).addRequestEventListener((request, event) -> {
            try {
                // Only queue events for requests whose Access-Token header holds the stored
                // session are recorded, by URL.
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED
                        && "session42".equals(request.getHeaders().get("Access-Token"))) sent.add(request.getUrl());
            } catch (AuthFailureError e) {
                throw new AssertionError(e);
            }
        });
        CKListView home = Robolectric.buildActivity(CKListView.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recyclerView);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() > 0, 5000));
        // Both feed and connect requests must have carried the session, and each one that did must
        // use https.
        assertTrue(sent.stream().anyMatch(url -> url.contains("/feeds/")));
        assertTrue(sent.stream().anyMatch(url -> url.contains("/connect/")));
        sent.forEach(url -> assertTrue(url, url.startsWith("https://")));
    }

    @Test
    public void secondVoteOnACommentUpdatesItsOneRow() {
        CKSQLiteOpenHelper votes = new CKSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        // There are two inserts for the same pair of ids, one up vote and then one down vote, and
        // both must end up in a single row with a count of one each.
        votes.insert("1001", "77", 1, 0);
        votes.insert("1001", "77", 0, 1);
        Map<?, ?> row = votes.getVotes("1001", "77");
        assertEquals(1, row.get("voteUp"));
        assertEquals(1, row.get("voteDown"));
        votes.close();
    }

    private static long openFiles() {
        // The cast to the Unix bean holds only on JVMs whose bean is that type, and the method
        // returns the process's count of open file descriptors.
        return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
    }

    /** Makes the cache folder a plain file, so no cache can be opened there. */
    private static void block(File folder) throws Exception {
        // Deletes the files directly inside and then the folder itself, which frees the path for a
        // plain file.
        if (folder.isDirectory()) {
            for (File f : folder.listFiles()) f.delete();
            folder.delete();
        }
        folder.getParentFile().mkdirs();
        // createNewFile returns false when the file already exists, so a plain file left by an
        // earlier run also passes.
        assertTrue(folder.createNewFile() || folder.isFile());
    }

    @Test
    public void feedCacheStoresReadsAndMissesWithoutLeakingOrHanging() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets CKFeedCache to having no disk cache with its starting flag set to true, whatever
        // earlier tests left.
        for (String name : new String[] {"mDiskCache", "mDiskCacheStarting"}) {
            Field f = CKFeedCache.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("mDiskCache") ? null : Boolean.TRUE);
        }
        // A plain file named blocked is placed in both the external and the internal cache dir, so
        // no cache folder can be made under either.
        block(new File(Utils.getExternalCacheDir(context), "blocked"));
        block(new File(context.getCacheDir(), "blocked"));
        CKFeedCache.init(context, "blocked", 1024 * 1024);
        // The reader is a daemon thread, so if it never returns it does not keep the JVM running.
        Thread reader = new Thread(() -> CKFeedCache.getFeedFromDiskCache("home"));
        reader.setDaemon(true);
        reader.start();
        // Waits at most 5 seconds, and the reader must have returned by then.
        reader.join(5000);
        assertFalse("a reader waits for ever after the cache failed to open", reader.isAlive());
        // Putting into the cache that failed to open must not throw.
        CKFeedCache.put("home", "{}");

        // Inits again under feeds, a name no file blocks.
        CKFeedCache.init(context, "feeds", 1024 * 1024);
        CKFeedCache.put("home", "{\"json\":[]}");
        assertEquals("{\"json\":[]}", CKFeedCache.getFeedFromDiskCache("home"));
        // An absent key reads as null.
        assertNull(CKFeedCache.getFeedFromDiskCache("missing"));
        // Open descriptors are counted before 100 rounds of getFeed and containsKey, so a file
        // left open on each call would add about 200, far above the margin of 20 allowed.
        long before = openFiles();
        for (int i = 0; i < 100; i++) {
            assertEquals("{\"json\":[]}", CKFeedCache.getFeed("home"));
            assertTrue(CKFeedCache.containsKey("home"));
        }
        assertTrue(openFiles() - before < 20);
    }

    @Test
    public void imageCacheReadsWithoutLeakingAndSkipsWritesItCannotOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A 4 by 4 image keeps each PNG write small.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        CKImageCache cache = new CKImageCache(context, "images-read", 1024 * 1024, Bitmap.CompressFormat.PNG, 80);
        cache.put("k1", bitmap);
        // The same margin of 20 as the feed cache applies over 100 rounds of containsKey and
        // getBitmap.
        long before = openFiles();
        for (int i = 0; i < 100; i++) {
            assertTrue(cache.containsKey("k1"));
            assertNotNull(cache.getBitmap("k1"));
        }
        assertTrue(openFiles() - before < 20);

        // the folder goes away while the cache is closed and cannot be made again
        cache.close();
        // The cache is closed before its folder is replaced by a plain file, so the put cannot
        // reopen it and k2 must not appear.
        block(cache.getCacheFolder());
        cache.put("k2", bitmap);
        assertFalse(cache.containsKey("k2"));

        // the folder cannot be opened from the start
        File unopenable = new File(cache.getCacheFolder().getParentFile(), "images-blocked");
        block(unopenable);
        // This cache is built on a path that is already a plain file, so the put is dropped and
        // the read gives null without throwing.
        CKImageCache never = new CKImageCache(context, "images-blocked", 1024 * 1024, Bitmap.CompressFormat.PNG, 80);
        never.put("k3", bitmap);
        assertNull(never.getBitmap("k3"));
        // clear must also cope with a cache that never opened.
        never.clear();
    }
}
