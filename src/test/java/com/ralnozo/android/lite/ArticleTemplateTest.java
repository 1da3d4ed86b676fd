package com.ralnozo.android.lite;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTML template rule the article screen rests on: the developer override. */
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
        ListScreens.idleUntil(() -> TemplateParser.getTemplateStatus() == TemplateParser.TemplateStatus.READY
                && !TemplateParser.template.contains("v4"), 5000);
    }

    @Test
    public void theDeveloperOverrideFetchesThatTemplateVersion() throws Exception {
        Prefs.get(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("DEV_MODE", true).putString("MAJOR_VERSION_DEV", "4").commit();
        Feeds.init(RuntimeEnvironment.getApplication());
        TemplateParser.initialize(RuntimeEnvironment.getApplication());
        assertTrue(ListScreens.idleUntil(() -> TemplateParser.getTemplateStatus() == TemplateParser.TemplateStatus.READY
                && TemplateParser.template.contains("v4"), 5000));
        assertTrue(TemplateParser.getLoopableTemplateFromKey("recommended").contains("{URL}"));
    }
}
