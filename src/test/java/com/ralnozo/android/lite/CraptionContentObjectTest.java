package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CraptionContentObjectTest {
    @Test
    public void captionWithItsAdditionalCaptions() throws Exception {
        JSONArray items = new JSONArray("[{\"content_id\":\"9\",\"content_type\":\"craption\",\"title\":\"Caption This\","
                + "\"cracked_ups\":\"12\",\"user\":{\"user_name\":\"ann\",\"avatar\":\"http://a/ann.png\"},"
                + "\"data\":{\"summary\":\"First!\",\"content\":\"<p>x.jpg?v=42</p><p></p>\",\"media\":{\"url\":\"http://a/pic.jpg\"}},"
                + "\"additional_captions\":[{\"user\":{\"user_name\":\"bob\",\"avatar\":\"http://a/bob.png\"},\"title\":\"Second\",\"cracked_ups\":\"3\"}]}]");
        CraptionContentObject c = new CraptionContentObject(items, "{}");

        assertEquals(1, c.getItemCount());
        assertEquals("ann", c.getAuthor(0));
        assertEquals("First!", c.getComment(0));
        assertEquals("12", c.getScore(0));
        assertEquals("http://a/pic.jpg", c.getMedia(0));
        assertEquals("<p>x.jpg</p>", c.getContent(0)[0]);
        assertEquals(1, c.getAdditionalCount(0));
        assertEquals("bob", c.getAdditional(0, 0).get("author"));
        assertEquals("Second", c.getAdditional(0, 0).get("comment"));
    }
}
