/*
 * Turns a JSON array of feed entries into CKBaseFeedItem objects kept in the inherited
 * baseFeedItems list, then serves their fields by index. The constructor stores the response
 * string and parses at once, so the object is fully built when it returns. Each field is read in
 * its own try block, so a missing or mistyped key leaves only that field at its default and does
 * not stop the entry. getItem and getItemData return null instead of throwing, which is why many
 * reads also catch NullPointerException. Entries typed "customcontent" are dropped, so getter
 * indexes follow the filtered list, not positions in the JSON array.
 */
package com.ralnozo.android;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleContentObject extends CKFeedContentObject implements Serializable {

    /**
     * Text of the whole response, shared by every item and returned by both getFeedString
     * overloads; it is not used during parsing.
     */
    private final String feedString;

    public ArticleContentObject(JSONArray jItems, String feedString) {
        this.feedString = feedString;
        parseJSON(jItems);
    }

    private void parseJSON(JSONArray jItems) {

        // A null array leaves baseFeedItems empty, so getItemCount returns 0.
        if (jItems == null) {
            return;
        }

        for (int i=0; i<jItems.length(); i++) {

            CKBaseFeedItem feedItem = new CKBaseFeedItem();
            // The item is added before its fields are filled and taken out again further down if
            // it turns out to be custom content.
            baseFeedItems.add(feedItem);

            // self and the item's feedString both hold this entry's own JSON text, unlike the
            // object-wide feedString.
            feedItem.self = getItem(i, jItems).toString();
            feedItem.feedString = this.getItem(i, jItems).toString();

            // Grab story title
            feedItem.title = "";
            try {
                String title = getItem(i, jItems).getString("title");
                // A right single quote becomes an HTML entity, e.g. "Don’t" becomes "Don&#39;t"; a
                // missing title stays "".
                feedItem.title = title.replace("\u2019","&#39;");
            } catch (JSONException e) { }

            // Grab content
            try {
                // The usual shape is data.content as an array of HTML strings; a JSONException
                // here switches to the single-string form below.
                JSONArray jArray = getItem(i, jItems).getJSONObject("data").getJSONArray("content");
                feedItem.content = new String[jArray.length()];

                // Strips version query suffixes, e.g. "pic.jpg?v=42" becomes "pic.jpg"; empty
                // paragraphs are removed and "%" is turned into "&#37;".
                String pattern = "\\?v=\\d+";

                for (int c=0; c<jArray.length(); c++) {
                    feedItem.content[c] = ((String) jArray.get(c))
                            .replaceAll(pattern,"")
                            .replace("<p></p>", "")
                            .replace("%", "&#37;");
                }

            } catch (JSONException e1) {
                // Fallback when content is one string rather than an array: it is wrapped in a
                // one-element array.
                try {
                    feedItem.content = new String[1];
                    feedItem.content[0] = getItem(i, jItems).getJSONObject("data").getString("content");
                } catch (JSONException e2) {
                    // Neither shape was found, so the item gets an empty content array rather than
                    // null.
                    feedItem.content = new String[0];
                    Log.e("mitch", "JSONException - can't get string: " + e2.toString());
                }
            } catch (NullPointerException e) {
                // Reached when getItem returned null for this index.
                Log.e("mitch", "getContent NullPointerException: " + e);
                feedItem.content = new String[0];
            }

            //
            // OPTIONAL variables from content JSON
            //

            // Grab content id
            feedItem.contentId = "";
            try {
                feedItem.contentId = getItem(i, jItems).getString("content_id");
            } catch (JSONException e) { }
              catch (NullPointerException e) { Log.e("mitch", "getContentId NullPointerException: " +e); }

            feedItem.contentType = "";
            // Grab content Type and Alternate Content Type
            try {
                feedItem.contentType = getItem(i, jItems).getString("content_type");
                // "quickfix" entries are treated as ordinary articles from here on; the
                // quickfix_type fields below are read from separate keys.
                if (feedItem.contentType.equals("quickfix")) {
                    feedItem.contentType = "article";
                }
            } catch (JSONException e) { }
              catch (NullPointerException e) { Log.e("mitch", "getContentType NullPointerException: " +e); }

            // CUSTOM CONTENT - not supported, removed from the list
            if (feedItem.contentType.equals("customcontent")) {
                // Custom content is removed here and none of its optional fields are read; an
                // entry without content_type has "" and is kept.
                baseFeedItems.remove(feedItem);
            } else {
                // All other content types are supported below

                //
                // Optional meta data, not all stories have this data available
                //

                // Grab urlDomain
                feedItem.urlDomain = "";
                try {
                    feedItem.urlDomain = getItem(i, jItems).getJSONObject("data").getString("url_domain");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getUrlDomain NullPointerException: " +e); }

                feedItem.altContentType = "";
                try {
                    feedItem.altContentType = getItem(i, jItems).getString("quickfix_type");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getAltContentType NullPointerException: " +e); }

                feedItem.quickfixType = "";
                try {
                    feedItem.quickfixType = getItem(i, jItems).getString("quickfix_type_id");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getQuickFixType NullPointerException: " +e); }

                //
                // LOOK FOR MEDIA
                //
                feedItem.media = "";
                try {
                    // Media URL comes from data.media.url; any missing level leaves "".
                    feedItem.media = getItem(i, jItems).getJSONObject("data").getJSONObject("media").getString("url");//"data->media->url"
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getMedia NullPointerException: " +e); }

                //
                // LOOK FOR YOUTUBE ID
                //
                feedItem.youtubeId = null;
                try {
                    // Unlike the other fields, youtubeId defaults to null, so callers must test
                    // for null rather than for an empty string.
                    feedItem.youtubeId = getItem(i, jItems).getJSONObject("data").getString("youtube_id");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getYouTubeId NullPointerException: " +e); }

                //
                // LOOK FOR THUMBNAIL
                //
                feedItem.thumbnail = "";
                try {
                    // Catches every Exception, which also covers a null data object.
                    feedItem.thumbnail = getItemData(i, jItems).getString("thumbnail");
                } catch (Exception e) {}

                // NEW METHOD
                if (feedItem.thumbnail.isEmpty()) {
                    try {
                        // Fallback when data.thumbnail is absent or empty: reads
                        // media.image.featured_321x315.location from the entry itself, not from
                        // data.
                        feedItem.thumbnail = getItem(i, jItems).getJSONObject("media").getJSONObject("image").getJSONObject("featured_321x315").getString("location");
                    } catch(Exception e){ }
                }

                feedItem.thumbs = new HashMap<>();
                try {
                    // Copies each key and value of data.thumbnail_different_sizes into the map; if
                    // one value fails, the pairs already copied stay.
                    JSONObject thumbs = getItemData(i, jItems).getJSONObject("thumbnail_different_sizes");
                    Iterator<String> keys = thumbs.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = thumbs.getString(key);
                        feedItem.thumbs.put(key, value);
                    }
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getThumbnailSize NullPointerException: " +e); }

                //
                // LOOK FOR PUBLISH DATE
                //
                feedItem.pubDate = "";
                try {
                    feedItem.pubDate = getItemData(i, jItems).getString("date_published");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getPubDate NullPointerException: " +e); }

                //
                // LOOK FOR story summary
                //
                feedItem.summary = "";
                try {
                    feedItem.summary = getItemData(i, jItems).getString("summary");//"data->summary"
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getSummary NullPointerException: " +e); }

                //
                // LOOK FOR AUTHOR
                //
                feedItem.authors = "";
                feedItem.authorData = "";
                try {
                    // Checking data for null first avoids the NullPointerException path for
                    // entries without a data object.
                    if (getItemData(i, jItems) != null) {
                        JSONArray authors = getItemData(i, jItems).getJSONArray("authors");
                        // authorData keeps the raw JSON array text, while authors holds the
                        // display names joined with ", ", e.g. "A" and "B" give "A, B".
                        feedItem.authorData = authors.toString();
                        int count = authors.length();
                        for (int t = 0; t < count; t++) {
                            // A missing author_name throws and ends the loop, leaving the names
                            // read so far, including the separator already appended.
                            String author = authors.getJSONObject(t).getString("author_name");
                            feedItem.authors += author;
                            // Add a comma if there is more than one author to display
                            if (t < authors.length() - 1) {
                                feedItem.authors += ", ";
                            }
                        }
                    }
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getAuthors NullPointerException: " +e); }

                //
                // LOOK FOR AUTHOR BANNER
                //
                feedItem.authorBanner = "";
                try {
                    if(getItemData(i, jItems) != null) {
                        feedItem.authorBanner = getItemData(i, jItems).getString("author_banner");//"data->author_banner"
                    }
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getAuthorBanner NullPointerException: " +e); }

                //
                // LOOK FOR VIEWS
                //
                feedItem.views = "";
                try {
                    feedItem.views = getItem(i, jItems).getString("views");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getViews NullPointerException: " +e); }

                //
                // LOOK FOR COMMENT COUNT
                //
                feedItem.commentCount = "";
                try {
                    String commentCount = getItemData(i, jItems).getString("comment_count");//"data->comment_count"
                    // The literal text "null" is shown as "0" comments.
                    if (commentCount == null || commentCount.equals("null")) {
                        commentCount = "0";
                    }
                    feedItem.commentCount = commentCount;
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getComments NullPointerException: " +e); }

                //
                // LOOK FOR IS_FEATURED
                //
                feedItem.isFeatured = "0"; // default value to false
                try {
                    feedItem.isFeatured = getItem(i, jItems).getString("current_featured");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getIsFeatured NullPointerException: " +e); }

                //
                // LOOK FOR IS_VIRAL
                //
                feedItem.isViral = "0";// default value to false
                try {
                    // viral is read as an int and stored as text, e.g. 1 becomes "1"; a value that
                    // cannot be read as an int leaves "0".
                    feedItem.isViral = String.valueOf(getItem(i, jItems).getInt("viral"));
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getIsViral NullPointerException: " +e); }

                //
                // CURRENT PAGE
                //
                feedItem.currentPage = "";
                try {
                    // Reads from entry 0, not entry i, so every item gets the first entry's
                    // current_page.
                    feedItem.currentPage = getItem(0, jItems).getString("current_page");
                } catch (JSONException e) { }
                  catch (NullPointerException e) { Log.e("mitch", "getCurrentPage NullPointerException: " +e); }

                //
                // RECOMMENDED ARTICLES
                //
                feedItem.recommended = new ArrayList<>();
                try {
                    JSONArray recommended = getItem(i, jItems).getJSONArray("recommended");
                    for (int j = 0; j < recommended.length(); j++) {
                        JSONObject recommendedItem = recommended.getJSONObject(j);
                        // Each recommendation is stored as a map built from its data object, plus
                        // an "image" key added below.
                        Map<String, Object> itemData = CKJsonHelper.toMap(recommendedItem.getJSONObject("data"));
                        // get the image url
                        String imageUrl;
                        try {
                            // Prefers the "thumb" image and falls back to "thumb_rect"; if both
                            // are missing, the outer catch ends the loop and keeps the
                            // recommendations already added.
                            imageUrl = recommendedItem.getJSONObject("data").getJSONObject("media").getJSONObject("image").getJSONObject("thumb").getString("location");
                        } catch(JSONException ee) {
                            imageUrl = recommendedItem.getJSONObject("data").getJSONObject("media").getJSONObject("image").getJSONObject("thumb_rect").getString("location");
                        }
                        itemData.put("image", imageUrl);
                        feedItem.recommended.add(itemData);
                    }
                } catch (Exception e) { }

                //
                // SlideCount
                //
                feedItem.slideCount = "";
                try {
                    // slide_count is stored as given; a missing key leaves "".
                    feedItem.slideCount = getItem(i, jItems).getString("slide_count");
                } catch (JSONException e) { }

                //
                // Graph cast_and_crew
                //
                feedItem.castAndCrew = new ArrayList<>();
                try {
                    if (getItemData(i, jItems) != null) {
                        // Each member becomes a map with cast_name and character_name; a member
                        // missing either key ends the loop, and the members added so far are kept.
                        JSONArray castAndCrew = getItemData(i, jItems).getJSONArray("cast_and_crew");
                        for (int c = 0; c < castAndCrew.length(); c++) {
                            Map<String, String> member = new HashMap<>();
                            member.put("cast_name", castAndCrew.getJSONObject(c).getString("cast_name"));
                            member.put("character_name", castAndCrew.getJSONObject(c).getString("character_name"));
                            feedItem.castAndCrew.add(member);
                        }
                    }
                } catch (JSONException e) { }
            }

        }
    }

    @Override
    public String getTitle(int index) {
        // The index refers to the filtered list, so an index past getItemCount() throws
        // IndexOutOfBoundsException.
        return baseFeedItems.get(index).title;
    }

    @Override
    public String getSelf(int index) {
        return baseFeedItems.get(index).self;
    }

    @Override
    public JSONObject getItemData(int index, JSONArray jItems) {
        // optJSONObject yields null when "data" is missing or not an object; if getItem returned
        // null, this call throws NullPointerException, which the parse blocks catch.
        JSONObject jObj = getItem(index, jItems).optJSONObject("data");
        return jObj;
    }

    @Override
    public JSONObject getItem(int index, JSONArray jItems) {
        JSONObject jObj = null;
        try {
            // An index out of range or an entry that is not an object throws JSONException here,
            // which is swallowed so that null is returned.
            jObj = jItems.getJSONObject(index);
        } catch (JSONException e) { }
        return jObj;
    }

    @Override
    public int getItemCount() {
        // Counts items after custom content has been removed.
        return baseFeedItems.size();
    }

    public String getFeedString() {
        return feedString;
    }

    /**
     * The whole feed this item came in (one string for all items of a response).
     */
    public String getFeedString(int index) {
        return feedString;
    }

    public void setMedia(int index, String media) {
        // Replaces the parsed media URL of the item at that index.
        baseFeedItems.get(index).media = media;
    }

    public String getSlideCount(int index) {
        return baseFeedItems.get(index).slideCount;
    }

    public List<Object> getCastCrew(int index) {
        // Returns the item's own list, whose elements are Map<String, String>, so changes made by
        // a caller show in the item.
        return baseFeedItems.get(index).castAndCrew;
    }

}
