/*
 * Turns a downloaded feed, given either as a JSON string or as an already parsed JSONObject, into
 * a CKFeedContentObject chosen by content type. Both factory overloads first read the item array
 * into jItems, from key "comments" for the comments type and from "json" for every other type, and
 * return null if that array is missing. They then wrap the array in ArticleContentObject,
 * CommentsContentObject or CraptionContentObject, passing the whole feed text for single-item
 * types. They return null instead of an object with zero items.
 */
package com.ralnozo.android;

import android.util.Log;

import com.ralnozo.android.lite.CommentsContentObject;
import com.ralnozo.android.lite.CraptionContentObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CKFeedParserFactory {

	/**
	 * Holds the item array of the latest factory call; each call overwrites it before reading it,
	 * so one instance's calls share this field.
	 */
	private JSONArray jItems;
	
	public CKFeedParserFactory() {
	}
	
	/**
	 * Type matching here is exact and case-sensitive. A type with no case below, such as
	 * "pictofacts" or "Home", leaves content null, so the result is null.
	 */
	public CKFeedContentObject factory(String feedString, String type) {
		CKFeedContentObject content = null;
		JSONObject jObject = null;
		if (type.equals("comments")) {
			try {
				jObject = new JSONObject(feedString);
				jItems = jObject.getJSONArray("comments");
			} catch (JSONException e) {
				Log.e("ckdebug", "[CKFeedParserFactory] JSONException: " + e.toString());
				return content;
			} catch (NullPointerException e) {
				Log.e("ckdebug", "[CKFeedParserFactory] NullPointerException: " + e.toString());
				return content;
			}
		} else {
			try {
				jObject = new JSONObject(feedString);
				jItems = jObject.getJSONArray("json");
			} catch (JSONException e) {
				Log.e("ckdebug", "[CKFeedParserFactory] PARSE ERROR: " + e.toString());
				Log.e("ckdebug", "[CKFeedParserFactory] feedString: " + feedString);
				return content;
			} catch (NullPointerException e) {
				Log.e("ckdebug", "[CKFeedParserFactory] NullPointerException: " + e.toString());
				return content;
			}
		}
		
		// The single-item types "content", "random" and "photoplasty", and also "craptions",
		// receive the raw feed text as the second argument; the list feeds get null.
		switch (type) {
		case "content": // Single content item
			content = new ArticleContentObject(jItems, feedString);
			break;
		case "home": // Home feed
			content = new ArticleContentObject(jItems, null);
			break;
		case "articles": // Article feed
			content = new ArticleContentObject(jItems, null);
			break;
		case "viral": // Viral feed
			content = new ArticleContentObject(jItems, null);
			break;
		case "flashback":
			content = new ArticleContentObject(jItems, null);
			break;
		case "videos":
			content = new ArticleContentObject(jItems, null);
			break;
		case "photoplasties":
			content = new ArticleContentObject(jItems, null);
			break;
		case "personalexperience":
			content = new ArticleContentObject(jItems, null);
			break;
		case "random":
			content = new ArticleContentObject(jItems, feedString);
			break;
		case "columnists":
			content = new ArticleContentObject(jItems, null);
			break;
		case "comments":
			content = new CommentsContentObject(jObject, jItems);
			break;
		case "photoplasty":
			content = new ArticleContentObject(jItems, feedString);
			break;
		case "category":
			content = new ArticleContentObject(jItems, null);
			break;
		case "quickfixes":
			content = new ArticleContentObject(jItems, null);
			break;
		case "craptions":
			content = new CraptionContentObject(jItems, feedString);
			break;
		}
		// check that a content was actually created and has > 0 items
		return (content == null || content.getItemCount() < 1) ? null : content;
	}
	
	/**
	 * This is the overload CKFeed calls. Unlike the String overload it has a default branch, so
	 * any unlisted type, including "pictofacts" and "quickfixes", is parsed as articles and
	 * content is never null at the final check; matching is still case-sensitive.
	 */
	public CKFeedContentObject factory(JSONObject feed, String type) {
		CKFeedContentObject content = null;
		JSONObject jObject = null;
		if (type.equals("comments")) {
			jObject = feed;
			try {
				jItems = jObject.getJSONArray("comments");
			} catch (JSONException e) {
				Log.e("ckdebug", "CKFeedParserFactory: JSONException: " + e.toString());
				return content;
			} catch (NullPointerException e) {
				Log.e("ckdebug", "CKFeedParserFactory: NullPointerException: " + e.toString());
				return content;
			}
		} else {
			jObject = feed;
			try {
				jItems = jObject.getJSONArray("json");
			} catch (JSONException e) {
				Log.e("ckdebug", "CKFeedParserFactory: PARSE ERROR: " + e.toString());
				return content;
			} catch (NullPointerException e) {
				Log.e("ckdebug", "CKFeedParserFactory: NullPointerException: " + e.toString());
				return content;
			}
		}
		switch (type) {
		case "content": // Single content item
			content = new ArticleContentObject(jItems, feed.toString());
			break;
		case "comments":
			content = new CommentsContentObject(jObject, jItems);
			break;
		case "photoplasty":
			content = new ArticleContentObject(jItems, feed.toString());
			break;
		case "random":
			content = new ArticleContentObject(jItems, feed.toString());
			break;
		case "craptions":
			content = new CraptionContentObject(jItems, feed.toString());
			break;
		default:
			content = new ArticleContentObject(jItems, null);
			break;
		}
		// An object that reports zero items becomes null, which CKFeed's ResponseListener passes
		// to the listener unchanged.
		return (content.getItemCount() > 0) ? content : null;
	}
}
