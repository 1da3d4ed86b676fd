/*
 * Opens the article screen the way the app does, through a Navigator call, and checks what it
 * renders against the test server. The checks cover the body HTML, the title row, the comments
 * preview and posting, header images, random items with shake, and sharing. open() captures the
 * intent that a throwaway activity was asked to start and relaunches it as the real screen, so the
 * extras are the ones Navigator built. body() polls until the adapter's WebView has loaded data,
 * and html() reads that data back from the shadow. The static helpers are also used by the
 * template and comments test classes.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.android.ArticleContentObject;
import com.ralnozo.android.CKCrackedConnect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J5 article screen, J6 photoplasty and pictofact, J7 random and shake, J13 share, against the FeedServer. */
@RunWith(RobolectricTestRunner.class)
public class ArticleScreensTest {

    @Before
    public void setUp() throws Exception {
        ListScreens.startServer();
        Utils.isLoggedIn = false;
        Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    /** Starts the screen with the intent a Navigator call made from another screen. */
    static <T extends Activity> T open(Class<T> cls, java.util.function.Consumer<Activity> navigate) throws Exception {
        // The plain activity only acts as the caller. Its shadow records the started intent
        // instead of launching anything.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        navigate.accept(from);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if the Navigator call started a different screen.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The body WebView once the content and the template are in. */
    static WebView body(ArticleContentView screen) throws Exception {
        // The body holder exists only after the adapter binds that row, so webView may return null
        // while this polls.
        assertTrue("body rendered", ListScreens.idleUntil(() -> webView(screen) != null
                && shadowOf(webView(screen)).getLastLoadDataWithBaseURL() != null, 30000));
        return webView(screen);
    }

    /**
     * Walks the body holder's item view and returns its first WebView child. Returns null while
     * there is no holder or no WebView child.
     */
    private static WebView webView(ArticleContentView screen) {
        ArticleContentRecyclerAdapter a = (ArticleContentRecyclerAdapter) ((android.support.v7.widget.RecyclerView)
                screen.findViewById(R.id.articleRecyclerView)).getAdapter();
        if (a.webViewHolder == null) return null;
        ViewGroup g = (ViewGroup) a.webViewHolder.itemView;
        for (int i = 0; i < g.getChildCount(); i++) if (g.getChildAt(i) instanceof WebView) return (WebView) g.getChildAt(i);
        return null;
    }

    /**
     * Returns the HTML string last passed to loadDataWithBaseURL, as recorded by the shadow.
     */
    static String html(WebView w) {
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** The platform's page-finished callback, which starts the comments preview. */
    static void pageFinished(WebView w) {
        // Calls the registered client's onPageFinished directly, so the test controls when the
        // comments preview starts.
        shadowOf(w).getWebViewClient().onPageFinished(w, "about:blank");
    }

    /**
     * Logs in without any UI and waits for an SSID to be stored. It then sets the static flag so
     * that open screens treat the session as logged in.
     */
    static void logIn(String user, String password) throws Exception {
        new CKCrackedConnect(RuntimeEnvironment.getApplication(), new Handler()).doLogin(user, password);
        assertTrue(ListScreens.idleUntil(() -> Prefs.get(RuntimeEnvironment.getApplication()).getString("SSID", null) != null, 5000));
        Utils.isLoggedIn = true;
    }

    @Test
    public void articleShowsBodyTitleCommentsAndTakesAComment() throws Exception {
        // TEXT_SIZE 2 is expected to show up as a text zoom of 150 on the body WebView.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putInt("TEXT_SIZE", 2).commit();
        ArticleContentView screen = open(ArticleContentView.class, a -> Navigator.gotoArticleContent(a, "article", "1001", ""));
        WebView w = body(screen);
        assertTrue(html(w).contains("Prop departments have fed more actors than catering ever did."));
        assertTrue(html(w).contains("Ivo Brand"));
        assertEquals(150, w.getSettings().getTextZoom());
        // Row 0 is the title row, row 2 holds the comment total and row 3 holds the first comment.
        View title = rowOf(screen, 0);
        assertEquals("6 Movie Props That Were Secretly Edible", ((TextView) title.findViewById(R.id.tvTitle)).getText().toString());

        // The comments preview loads only after the page-finished callback, so commentsContent
        // stays null until this call.
        pageFinished(w);
        assertTrue(ListScreens.idleUntil(() -> screen.commentsContent != null, 5000));
        String firstComment = ListScreens.text(rowOf(screen, 3), R.id.tvComment);
        assertEquals(screen.commentsContent.getComment(0), firstComment);
        assertTrue(ListScreens.text(rowOf(screen, 2), R.id.total_comments).endsWith(" Comments"));

        logIn("jane", "secret22");
        // The FAB opens the footer comment box. Once the comment is posted, it must become comment
        // 0, which shows the newest comment is listed first.
        screen.findViewById(R.id.bContentFAB).performClick();
        ((EditText) screen.findViewById(R.id.footer_comment)).setText("Posted from the article screen");
        screen.findViewById(R.id.footer_button).performClick();
        assertTrue(ListScreens.idleUntil(() -> screen.commentsContent != null
                && "Posted from the article screen".equals(screen.commentsContent.getComment(0)), 5000));
        assertEquals("Posted from the article screen", ListScreens.text(rowOf(screen, 3), R.id.tvComment));
    }

    @Test
    public void recommendedItemsLackingATitleOrALinkAreSkipped() throws Exception {
        ArticleContentView screen = open(ArticleContentView.class, a -> Navigator.gotoArticleContent(a, "article", "1001", ""));
        body(screen);
        // Rebuilds the item from its raw JSON. It removes the title from the second recommendation
        // and url_domain from the third, then feeds the item back through downloadListener as if
        // it had just been downloaded.
        JSONObject item = new JSONObject(screen.content.getFeedItem(0).self);
        JSONArray recommended = item.getJSONArray("recommended");
        assertEquals(4, recommended.length());
        recommended.getJSONObject(1).getJSONObject("data").remove("title");
        recommended.getJSONObject(2).getJSONObject("data").remove("url_domain");
        screen.downloadListener(new ArticleContentObject(new JSONArray().put(item), screen.content.getFeedString()));
        String html = html(body(screen));
        // The re-rendered body must still contain the titles of the first and fourth
        // recommendations.
        assertTrue(html.contains(recommended.getJSONObject(0).getJSONObject("data").getString("title")));
        assertTrue(html.contains(recommended.getJSONObject(3).getJSONObject("data").getString("title")));
    }

    /**
     * The view is scrolled first because RecyclerView binds holders only near visible positions. A
     * row that never binds within 2 s ends in a NullPointerException.
     */
    private static View rowOf(ArticleContentView screen, int position) throws Exception {
        android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) screen.findViewById(R.id.articleRecyclerView);
        rv.scrollToPosition(position);
        ListScreens.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void photoplastyAndPictofactOpenWithTheRowsHeaderImage() throws Exception {
        String header = "http://www.feedsite.example/images/p4001.jpg";
        ArticleContentView pp = open(ArticleContentView.class, a -> Navigator.gotoPhotoplasty(a, "4001", header));
        String html = html(body(pp));
        // The header URL given to Navigator is expected as the tag of the app bar image view.
        assertEquals(header, pp.findViewById(R.id.ivAppBarImage).getTag());
        assertTrue(html.contains("Readers gave old masterpieces new headaches."));
        assertTrue(html.contains("pixelpete"));

        String header2 = "http://www.feedsite.example/images/f5001.jpg";
        ArticleContentView pf = open(ArticleContentView.class, a -> Navigator.gotoPictofact(a, "5001", header2));
        assertTrue(html(body(pf)).contains("Space is weird and it wants you to know it."));
        assertEquals(header2, pf.findViewById(R.id.ivAppBarImage).getTag());
    }

    @Test
    public void randomOpensAnItemAndAShakeAsksForAnother() throws Exception {
        // Shake is turned on by preference, and an accelerometer is added to the shadow sensor
        // manager so the screen has a sensor to register with.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().putInt("ENABLE_SHAKE", 1).commit();
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(accelerometer);

        ArticleContentView screen = open(ArticleContentView.class, Navigator::gotoRandom);
        body(screen);
        assertTrue(screen.content_id.length() > 0);

        // Sixteen readings alternate along x: i = 0 gives 30 and i = 1 gives -30, and so on.
        for (int i = 0; i < 16; i++) {
            float x = i % 2 == 0 ? 30f : -30f;
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, 0f, 0f}).build());
        }
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ArticleContentView.class.getName(), next.getComponent().getClassName());
        // The shake is expected to start another ArticleContentView with the string extra isRandom
        // set to "true". That screen must load a body of its own.
        assertEquals("true", next.getStringExtra("isRandom"));
        ArticleContentView another = Robolectric.buildActivity(ArticleContentView.class, next).setup().get();
        body(another);
        assertTrue(another.content_id.length() > 0);
    }

    @Test
    public void shareOffersTheItemsUrlAndTitle() throws Exception {
        ArticleContentView screen = open(ArticleContentView.class, a -> Navigator.gotoArticleContent(a, "blog", "2001", ""));
        body(screen);
        // The share menu wraps an ACTION_SEND intent in a chooser. Its text must equal both the
        // item's url domain and screen.shareUrl, and its title is the item's title.
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.content.getUrlDomain(0), send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("In Defense of the Middle Seat", send.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(screen.shareUrl.length() > 0);
        assertEquals(screen.shareUrl, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
