/*
 * Checks what CKFeedParserFactory.factory builds from feed JSON. A three-item home feed becomes an
 * ArticleContentObject whose per-index getters expose titles, authors, thumbnails, content and
 * recommendations, and input with nothing usable gives null.
 */
package com.ralnozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The feed layer: a feed's JSON becomes the content object its screens read. */
@RunWith(RobolectricTestRunner.class)
public class CKFeedParserFactoryTest {

    /**
     * Three items: a full article, a customcontent item the parser must drop, and a comic quick
     * fix with one recommendation whose views value is a number, not a string.
     */
    private static final String HOME = "{\"json\":["
            + "{\"content_id\":\"1\",\"content_type\":\"article\",\"title\":\"It\u2019s one\",\"views\":\"1200\","
            + "\"data\":{\"url_domain\":\"http://x/1\",\"date_published\":\"01/02/2024\",\"authors\":[{\"author_name\":\"A\"},{\"author_name\":\"B\"}],"
            + "\"thumbnail_different_sizes\":{\"650x316\":\"http://x/1.jpg\"},\"content\":[\"<p>a?v=12</p>\",\"<p></p>b\"]}},"
            + "{\"content_id\":\"2\",\"content_type\":\"customcontent\",\"title\":\"dropped\"},"
            + "{\"content_id\":\"3\",\"content_type\":\"quickfix\",\"quickfix_type\":\"comic\",\"quickfix_type_id\":\"1\",\"title\":\"Three\","
            + "\"recommended\":[{\"data\":{\"id\":\"9\",\"title\":\"Nine\",\"views\":77,\"media\":{\"image\":{\"thumb_rect\":{\"location\":\"http://x/9.jpg\"}}}}}]}"
            + "]}";

    @Test
    public void homeFeedBecomesArticleItemsWithoutCustomContent() throws Exception {
        CKFeedContentObject content = new CKFeedParserFactory().factory(new JSONObject(HOME), "home");

        assertTrue(content instanceof ArticleContentObject);
        // There are two items, not three, because the customcontent entry is left out, which moves
        // the quick fix up to index 1.
        assertEquals(2, content.getItemCount());
        // The curly apostrophe in the JSON title is expected back as the HTML entity &#39;.
        assertEquals("It&#39;s one", content.getTitle(0));
        // Author names are joined in their array order with a comma and a space.
        assertEquals("A, B", content.getAuthors(0));
        assertEquals("http://x/1.jpg", content.getThumbnailSize(0).get("650x316"));
        // The ?v=12 text inside the first content paragraph is expected to be gone.
        assertEquals("<p>a</p>", content.getContent(0)[0]);
        // a quick fix is shown as an article and keeps its quick fix type
        assertEquals("3", content.getContentId(1));
        // The quick fix reports article as its type, while getQuickFixType returns its
        // quickfix_type_id value of 1.
        assertEquals("article", content.getContentType(1));
        assertEquals("1", content.getQuickFixType(1));
        assertEquals("Nine", content.getRecommendedTitle(1, 0));
        // The numeric 77 comes back as the string 77.
        assertEquals("77", content.getRecommendedViews(1, 0));
        // The thumbnail is read through media, image and thumb_rect down to location inside the
        // recommendation's data.
        assertEquals("http://x/9.jpg", content.getRecommendedThumbUrl(1, 0));
    }

    @Test
    public void feedWithoutItemsOrWithoutArrayGivesNull() throws Exception {
        CKFeedParserFactory parser = new CKFeedParserFactory();
        // An array whose only item is customcontent leaves no items, and that also gives null.
        assertNull(parser.factory(new JSONObject("{\"json\":[{\"content_type\":\"customcontent\"}]}"), "home"));
        // An object with no json array gives null.
        assertNull(parser.factory(new JSONObject("{\"error\":\"none\"}"), "articles"));
        // factory also takes a raw string, and text that is not JSON gives null instead of an
        // exception.
        assertNull(parser.factory("not json", "articles"));
    }
}
