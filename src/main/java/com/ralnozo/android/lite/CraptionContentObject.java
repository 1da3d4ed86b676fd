/*
 * Turns a JSON array of feed entries into CKBaseFeedItem objects in the inherited baseFeedItems
 * list, parsing everything once in the constructor. Each field starts with a default and keeps it
 * when its key is missing, because JSONException is swallowed. Most blocks also catch
 * NullPointerException, which occurs when getItem or getItemData returns null for a bad entry. The
 * accessors then read the parsed items by index, and getAdditional exposes the extra captions
 * nested in each entry as string maps.
 */
package com.ralnozo.android.lite;

import android.util.Log;

import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKFeedContentObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CraptionContentObject extends CKFeedContentObject {

    /**
     * Stored as given; getFeedString returns it whatever index is passed.
     */
    private String feedString;

    public CraptionContentObject(JSONArray jItems, String feedString) {

        this.feedString = feedString;
        parseJSON(jItems);
    }

    // process jsonObject
    protected void parseJSON(JSONArray jItems) {

        // loop through the items of the JSON array
        for (int i = 0; i < jItems.length(); i++) {
            CKBaseFeedItem feedItem = new CKBaseFeedItem();
            // The item is appended before any field is read, so list index i matches array index i
            // even when later fields fail.
            baseFeedItems.add(feedItem);

            // get the self
            feedItem.self = getItem(i, jItems).toString();

            // get the title
            feedItem.title = "";
            try {

                // replace non-ascii char
                String title = getItem(i, jItems).getString("title");
                // Replaces the right single quotation mark U+2019 with the HTML entity for an
                // apostrophe.
                feedItem.title = title.replace("\u2019", "&#39;");
            } catch (JSONException jException) {
                ;
            }

            // get the content
            feedItem.content = new String[0];
            try {

                String rawContent = getItem(i, jItems).getJSONObject("data").getString("content");
                String pattern = "\\?v=\\d+";
                // Drops version query suffixes and empty paragraphs and escapes percent signs,
                // e.g. "<p></p><img src='a.jpg?v=42'> 5%" becomes "<img src='a.jpg'> 5&#37;". The
                // result is a one-element array, and it stays an empty array when the content is
                // absent.
                feedItem.content = new String[] { rawContent.replaceAll(pattern, "").replace("<p></p>", "").replace("%", "&#37;") };
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getContent NullPointerException: " + e);
            }

            // get the contentId
            feedItem.contentId = "";
            try {
                feedItem.contentId = getItem(i, jItems).getString("content_id");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getContentId NullPointerException: " + e);
            }

            // get the content type
            feedItem.contentType = "";
            try {
                feedItem.contentType = getItem(i, jItems).getString("content_type");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getContentType NullPointerException: " + e);
            }

            // get the url domain
            feedItem.urlDomain = "";
            try {
                feedItem.urlDomain = getItem(i, jItems).getJSONObject("data").getString("url_domain");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getUrlDomain NullPointerException: " + e);
            }

            // get the alternate content type
            feedItem.altContentType = "";
            try {
                // The alternate content type and the quick fix type come from two different keys,
                // "quickfix_type" and "quickfix_type_id".
                feedItem.altContentType = getItem(i, jItems).getString("quickfix_type");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getAltContentType NullPointerException: " + e);
            }

            // get the quick fix type
            feedItem.quickfixType = "";
            try {
                feedItem.quickfixType = getItem(i, jItems).getString("quickfix_type_id");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getQuickFixType NullPointerException: " + e);
            }

            // get the media url
            feedItem.media = "";
            try {
                // The media URL is nested under data, then media, then url.
                feedItem.media = getItem(i, jItems).getJSONObject("data").getJSONObject("media").getString("url");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getMedia NullPointerException: " + e);
            }

            // get the thumbnail
            feedItem.thumbnail = "";
            try {
                // getItemData returns null when there is no data object; the resulting
                // NullPointerException is swallowed here without logging.
                feedItem.thumbnail = getItemData(i, jItems).getString("thumbnail");
            } catch (JSONException | NullPointerException e) {
                ;
            }

            // fall back to the featured image if there was no thumbnail
            if (feedItem.thumbnail == "") {

                try {
                    // The fallback reads the featured image from the entry's top-level media
                    // object rather than from data.
                    feedItem.thumbnail = getItem(i, jItems).getJSONObject("media")
                            .getJSONObject("image")
                            .getJSONObject("featured_321x315")
                            .getString("location");
                } catch (JSONException | NullPointerException e) {
                    ;
                }
            }

            // get the thumbnail size
            feedItem.thumbs = new HashMap<>();
            try {
                JSONObject thumbs = getItemData(i, jItems).getJSONObject("thumbnail_different_sizes");
                // Copies every size key and its URL; if one value fails, the entries copied before
                // it stay in the map.
                for (Iterator<String> keys = thumbs.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    String val = thumbs.getString(key);
                    feedItem.thumbs.put(key, val);
                }
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getThumbnailSize NullPointerException: " + e);
            }

            // get the publication  date
            feedItem.pubDate = "";
            try {
                feedItem.pubDate = getItemData(i, jItems).getString("date_published");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getPubDate NullPointerException: " + e);
            }

            // get the summary
            feedItem.summary = "";
            try {
                feedItem.summary = getItemData(i, jItems).getString("summary");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getSummary NullPointerException: " + e);
            }

            // get the authors
            feedItem.authors = "";
            try {

                // get the authors
                if (getItemData(i, jItems) != null) {

                    // The null check skips entries with no data object, and a missing authors
                    // array leaves the empty default.
                    JSONArray authors = getItemData(i, jItems).getJSONArray("authors");

                    // loop through the author's names and return the whole sequence as a single string
                    for (int a = 0; a < authors.length(); a++) {
                        String author = authors.getJSONObject(a).getString("author_name");
                        feedItem.authors = feedItem.authors + author;

                        // check for the array delimiter
                        if (a < (authors.length() - 1)) {
                            feedItem.authors = feedItem.authors + ", ";
                        }
                    }
                }

            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getAuthors NullPointerException: " + e);
            }

            // get author banner
            feedItem.authorBanner = "";
            try {

                feedItem.authorBanner = "";
                if (getItemData(i, jItems) != null)
                    feedItem.authorBanner = getItemData(i, jItems).getString("author_banner");

            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getAuthorBanner NullPointerException: " + e);
            }

            // get the views
            feedItem.views = "";
            try {
                feedItem.views = getItem(i, jItems).getString("views");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getViews NullPointerException: " + e);
            }

            // get the comments
            feedItem.commentCount = "";
            try {

                // check if count is not null
                String count = getItemData(i, jItems).getString("comment_count");

                // A JSON null comes back from getString as the text "null", so it is shown as "0".
                if (count == null || count.equals("null")) {
                    count = "0";
                }

                feedItem.commentCount = count;
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getComments NullPointerException: " + e);
            }

            // get the is_featured
            feedItem.isFeatured = "0";
            try {
                feedItem.isFeatured = getItem(i, jItems).getString("current_featured");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getIsFeatured NullPointerException: " + e);
            }

            // get the current page
            feedItem.currentPage = "";
            try {
                // This reads element 0, not element i, so every item carries the first entry's
                // page value.
                feedItem.currentPage = getItem(0, jItems).getString("current_page");
            } catch (JSONException e) {
                ;
            } catch (NullPointerException e) {
                Log.e("crackedlite", "getCurrentPage NullPointerException: " + e);
            }

            // recommended
            feedItem.recommended = new ArrayList<>();

            // get the slide_count
            feedItem.slideCount = "";
            try {
                feedItem.slideCount = getItem(i, jItems).getString("slide_count");
            } catch (JSONException e) {
                ;
            }

            // cast and crew
            feedItem.castAndCrew = new ArrayList<>();
            feedItem.author = "";
            try {
                // This block and the next two catch only JSONException, and they read the caption
                // author, the avatar and the score.
                feedItem.author = getItem(i, jItems).getJSONObject("user").getString("user_name");
            } catch (JSONException e) {

            }

            feedItem.avatar = "";
            try {
                feedItem.avatar = getItem(i, jItems).getJSONObject("user").getString("avatar");
            } catch (JSONException e) {

            }

            feedItem.score = "";
            try {
                feedItem.score = getItem(i, jItems).getString("cracked_ups");
            } catch (JSONException e) {

            }

            // additional captions
            feedItem.additionalCount = 0;
            try {
                // This count comes from the array length, so it can be larger than
                // additional.size() when a child fails to parse below.
                feedItem.additionalCount = getItem(i, jItems).getJSONArray("additional_captions").length();
            } catch (JSONException e) {
                ;
            }

            feedItem.additional = new ArrayList<>();
            try {

                // this array is possible to have more than 1 child
                JSONArray child = getItem(i, jItems).getJSONArray("additional_captions");

                // A child missing any of the four keys throws, which ends the loop; children
                // parsed before it are kept.
                for (int x = 0; x < child.length(); x++) {

                    // save each child item as a map
                    HashMap<String, String> childMap = new HashMap<>(4);

                    JSONObject childObject = child.getJSONObject(x);

                    // author, avatar, caption and score
                    childMap.put("author", childObject.getJSONObject("user").getString("user_name"));
                    childMap.put("thumbUrl", childObject.getJSONObject("user").getString("avatar"));
                    childMap.put("comment", childObject.getString("title"));
                    childMap.put("score", childObject.getString("cracked_ups"));

                    // add the child item to the list
                    feedItem.additional.add(childMap);
                }

            } catch (JSONException e) {
                ;
            }
        }
    }

    @Override
    public JSONObject getItemData(int i, JSONArray jItems) {

        JSONObject jObj = null;
        try {
            // Returns null when the entry is missing or has no data object; callers either check
            // for null or catch the NullPointerException.
            jObj = getItem(i, jItems).getJSONObject("data");
        } catch (JSONException e) {
            ;
        }

        return jObj;
    }

    @Override
    public JSONObject getItem(int i, JSONArray jItems) {

        JSONObject jObj = null;
        try {
            // Returns null when the index is out of range or the element is not an object.
            jObj = jItems.getJSONObject(i);
        } catch (JSONException e) {
            ;
        }

        return jObj;
    }

    @Override
    public int getItemCount() {
        return baseFeedItems.size();
    }

    @Override
    public String getTitle(int i) {
        return baseFeedItems.get(i).title;
    }

    @Override
    public String getSelf(int i) {
        // Always null, for every index.
        return null;
    }

    public String getFeedString(int i) {
        return this.feedString;
    }

    public String getComment(int i) {
        // A caption's comment text is the entry's summary field.
        return baseFeedItems.get(i).summary;
    }

    public String getAuthor(int i) {
        return baseFeedItems.get(i).author;
    }

    public String getAvatar(int i) {
        return baseFeedItems.get(i).avatar;
    }

    public String getScore(int i) {
        return baseFeedItems.get(i).score;
    }

    public int getAdditionalCount(int i) {
        return baseFeedItems.get(i).additionalCount;
    }

    public HashMap<String, String> getAdditional(int i, int c) {

        // c must be below additional.size(), which can be smaller than getAdditionalCount(i); the
        // element is cast to HashMap without a check.
        return (HashMap<String, String>) baseFeedItems.get(i).additional.get(c);
    }
}
