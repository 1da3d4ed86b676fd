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
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ralnozo.android.lite.Navigator;
import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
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
        // a fresh request queue and list ad provider for this test's application
        Field f = CKVolley.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        f = CKListAdProvider.class.getDeclaredField("_instance");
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

    private final int slot = View.generateViewId();

    private AppCompatActivity screenWithBanner() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        RelativeLayout container = new RelativeLayout(activity);
        container.setId(slot);
        container.setVisibility(View.INVISIBLE);
        PublisherAdView adView = new PublisherAdView(activity);
        adView.setId(R.id.adview);
        container.addView(adView);
        activity.setContentView(container);
        return activity;
    }

    @Test
    public void bannerShowsTestAdWhenAdsAreOnAndHidesItsSlotWhenOff() throws Exception {
        AppCompatActivity activity = screenWithBanner();
        CKBannerAdProvider.getInstance().setContextClass(activity);
        CKBannerAdProvider.getInstance().showListBanner(slot, 0, "http://x/", "Home");
        ViewGroup container = activity.findViewById(slot);
        assertTrue(idleUntil(() -> container.getVisibility() == View.VISIBLE, 2000));
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.adview)).getChildCount());

        Utils.app_ad = false;
        AppCompatActivity other = screenWithBanner();
        CKBannerAdProvider.getInstance().setContextClass(other);
        CKBannerAdProvider.getInstance().showBanner(slot, 0, "http://x/", "article", "http://x/");
        assertEquals(View.GONE, other.findViewById(slot).getVisibility());
    }

    @Test
    public void listAdIsAvailableOnlyWhileAScreenUsesItAndAdsAreOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CKListAdProvider ads = CKListAdProvider.getInstance();
        ads.setContextClass(context, "Articles");
        assertTrue(idleUntil(ads::getIsAdAvailable, 2000));
        ads.removeAdProvider("Articles");
        assertFalse(ads.getIsAdAvailable());

        Utils.app_ad = false;
        ads.setContextClass(context, "Columnists");
        idleUntil(() -> false, 100);
        assertFalse(ads.getIsAdAvailable());
        ads.removeAdProvider("Columnists");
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
    public void cachesStoreReturnAndClearEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        CKFeedCache.init(context, "feeds", 1024 * 1024);
        CKFeedCache.put("home_1", "{\"json\":[]}");
        assertEquals("{\"json\":[]}", CKFeedCache.getFeed("home_1"));
        assertEquals("{\"json\":[]}", CKFeedCache.getFeedFromDiskCache("home_1"));
        CKFeedCache.clearCache();
        assertFalse(CKFeedCache.containsKey("home_1"));

        CKCacheControl.context = context;
        CKFeedContentObject feed = new CKFeedParserFactory().factory(
                "{\"json\":[{\"content_id\":\"7\",\"content_type\":\"article\",\"title\":\"Seven\"}]}", "content");
        CKCacheControl.put(feed, "content7", System.currentTimeMillis(), "http://www.feedsite.example/feeds/v2/content/?id=7");
        assertEquals("Seven", CKCacheControl.getFile("content7").getTitle(0));
        CKCacheControl.clearCache();
        assertNull(CKCacheControl.getFile("content7"));

        CKImageLoader.initialize(context);
        CKImageCache images = CKImageLoader.getImageCache();
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        images.put("img1", bitmap);
        assertTrue(images.containsKey("img1"));
        assertNotNull(images.getBitmap("img1"));
        CKImageLoader.clearCache();
        assertFalse(images.containsKey("img1"));
    }
}
