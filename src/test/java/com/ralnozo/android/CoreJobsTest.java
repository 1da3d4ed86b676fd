package com.ralnozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupAgentHelper;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.ralnozo.android.lite.CKListView;
import com.ralnozo.android.lite.Navigator;
import com.ralnozo.android.lite.Profile;
import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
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

    private HttpServer server;
    private final AtomicReference<String> title = new AtomicReference<>("First");

    @Before
    public void setUp() throws Exception {
        Utils.app_ad = true;
        Utils.DEBUG = false;
        // a fresh request queue for this test's application
        Field f = CKVolley.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("{\"json\":[{\"content_id\":\"1\",\"content_type\":\"article\",\"title\":\""
                    + title.get() + " " + path + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("feeds.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void tearDown() {
        System.clearProperty("feeds.url");
        server.stop(0);
        Utils.app_ad = true;
        Utils.DEBUG = false;
    }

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
        assertTrue(idleUntil(() -> slot.getVisibility() == View.VISIBLE, 5000));
        assertEquals(1, ((ViewGroup) home.findViewById(R.id.adview)).getChildCount());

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
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        Navigator.gotoProfile(activity);
        FlurryAgent.Event last = FlurryAgent.getEvents().get(FlurryAgent.getEvents().size() - 1);
        assertEquals("MENU", last.name);
        assertEquals("Profile", last.params.get("selection"));
    }

    @Test
    public void feedUpdaterNotifiesOnlyWhenAFeedChanged() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        runUpdater();   // nothing cached yet: every feed is new
        assertNotNull(shadowOf(nm).getNotification(CKFeedUpdater.NOTIFICATION_ID));

        nm.cancelAll();
        runUpdater();   // same answers as the cached copies
        assertNull(shadowOf(nm).getNotification(CKFeedUpdater.NOTIFICATION_ID));

        title.set("Changed title");
        runUpdater();
        Notification n = shadowOf(nm).getNotification(CKFeedUpdater.NOTIFICATION_ID);
        assertNotNull(n);
        assertTrue(shadowOf(n).getContentText().toString().contains("home"));
    }

    private void runUpdater() throws Exception {
        CKFeedUpdater updater = Robolectric.buildService(CKFeedUpdater.class).create().get();
        Field feed = CKFeedUpdater.class.getDeclaredField("feed");
        feed.setAccessible(true);
        updater.onHandleIntent(new Intent());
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
        assertEquals(2, helperCount(Robolectric.setupBackupAgent(CKBackupAgent.class)));
        Utils.DEBUG = true;
        assertEquals(0, helperCount(Robolectric.setupBackupAgent(CKBackupAgent.class)));
    }

    private static int helperCount(BackupAgentHelper agent) throws Exception {
        Object dispatcher = BackupAgentHelper.class.getMethod("getDispatcher").invoke(agent);
        Field helpers = dispatcher.getClass().getDeclaredField("mHelpers");
        helpers.setAccessible(true);
        return ((Map<?, ?>) helpers.get(dispatcher)).size();
    }

    @Test
    public void profileClearCacheEmptiesTheFeedRequestCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(CKListView.class).setup();
        File requests = new File(context.getCacheDir(), "volley");
        assertTrue("the feed answer is cached", idleUntil(() -> requests.list() != null && requests.list().length > 0, 5000));

        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        profile.findViewById(R.id.bClearCache).performClick();
        assertTrue(requests.list() == null || requests.list().length == 0);
    }
}
