/*
 * Checks how TemplateParser loads and keeps the article HTML template when the developer
 * major-version override is set in preferences. Tests write DEV_MODE and MAJOR_VERSION_DEV first,
 * then call Feeds.init and TemplateParser.initialize, in that order. The after-method clears the
 * preferences and reloads the default template, waiting until it is READY and no longer contains
 * "v4". Later tests in the same JVM therefore don't inherit an override.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTML template rules the article screen rests on: the developer override, the saved template. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTemplateTest {

    @Before
    public void setUp() throws Exception {
        ListScreens.startServer();
        Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @After
    public void backToTheDefaultTemplate() throws Exception {
        Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
        Feeds.init(RuntimeEnvironment.getApplication());
        TemplateParser.initialize(RuntimeEnvironment.getApplication());
        // The wait covers the reload finishing, not only starting, so a leftover v4 template can't
        // leak into the next test.
        ListScreens.idleUntil(() -> TemplateParser.getTemplateStatus() == TemplateParser.TemplateStatus.READY
                && !TemplateParser.template.contains("v4"), 5000);
    }

    @Test
    public void articleShowsWithTheSavedTemplateWhenTheDownloadFails() throws Exception {
        Feeds.init(RuntimeEnvironment.getApplication());
        TemplateParser.initialize(RuntimeEnvironment.getApplication());
        // The first load must reach READY before the override is written, so a saved template
        // exists to fall back on.
        assertTrue(ListScreens.idleUntil(() -> TemplateParser.getTemplateStatus() == TemplateParser.TemplateStatus.READY, 5000));
        // the site has no template 9, so the download fails after the saved template is read
        Prefs.get(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DEV_MODE", true).putString("MAJOR_VERSION_DEV", "9").commit();
        Feeds.init(RuntimeEnvironment.getApplication());
        TemplateParser.initialize(RuntimeEnvironment.getApplication());
        // The screen opens without waiting for the failing load, and the article body must still
        // render.
        ArticleContentView screen = ArticleScreensTest.open(ArticleContentView.class,
                a -> Navigator.gotoArticleContent(a, "article", "1001", ""));
        assertTrue(ArticleScreensTest.html(ArticleScreensTest.body(screen))
                .contains("Prop departments have fed more actors than catering ever did."));
    }

    @Test
    public void theDeveloperOverrideFetchesThatTemplateVersion() throws Exception {
        Prefs.get(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DEV_MODE", true).putString("MAJOR_VERSION_DEV", "4").commit();
        Feeds.init(RuntimeEnvironment.getApplication());
        TemplateParser.initialize(RuntimeEnvironment.getApplication());
        // READY alone is not enough, because the default template also reaches it. The "v4" marker
        // shows the overridden version was fetched.
        assertTrue(ListScreens.idleUntil(() -> TemplateParser.getTemplateStatus() == TemplateParser.TemplateStatus.READY
                && TemplateParser.template.contains("v4"), 5000));
        // The fetched template must also provide a loopable section under "recommended" that
        // contains the {URL} placeholder.
        assertTrue(TemplateParser.getLoopableTemplateFromKey("recommended").contains("{URL}"));
    }
}
