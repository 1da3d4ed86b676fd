/*
 * Parses a comment listing into CKBaseFeedItem entries in the inherited baseFeedItems list and
 * exposes them through per-position getters. The constructor runs parseJSON once. Each element of
 * jArray becomes one item: most fields first get a default, usually "", and are then overwritten
 * from a JSON key, so an absent key keeps the default. Replies under "children" are flattened into
 * string maps, kept in the item's children list and read back through getChildren and
 * getChildParams. After parsing, only setShowChildren changes an item.
 */
package com.ralnozo.android.lite;

import android.util.Log;

import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKFeedContentObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsContentObject extends CKFeedContentObject{

	/**
	 * jObject supplies only the shared "total"; jArray holds one JSON object per comment.
	 */
	public CommentsContentObject(JSONObject jObject, JSONArray jArray){
		parseJSON(jObject, jArray);
	}

	private void parseJSON(JSONObject jObject, JSONArray jArray) {
		for (int i = 0; i < jArray.length(); i++) {
			CKBaseFeedItem baseFeedItem = new CKBaseFeedItem();
			// The item is appended before its fields are filled, so the item for element i sits at
			// index i, and getContentType(i) below depends on that.
			baseFeedItems.add(baseFeedItem);
			baseFeedItem.self = "";
			baseFeedItem.title = "";
			baseFeedItem.content = new String[3];
			baseFeedItem.contentId = "";
			// A missing key leaves the default. If element i is not a JSON object, getItem returns
			// null and the resulting NullPointerException is logged instead.
			try{
				baseFeedItem.contentId = getItem(i, jArray).getString("content_id");}
			catch(JSONException e){}
			catch (NullPointerException e) {
				Log.e("ckdebug", "getContentId NullPointerException: "
						+ e);
			}
			baseFeedItem.contentType = "";
			try{
				baseFeedItem.contentType = getItem(i, jArray).getString("content_type");}
			catch(JSONException e){}
			catch (NullPointerException e) {
				Log.e("ckdebug", "getContentType NullPointerException: "
						+ e);
			}
			baseFeedItem.urlDomain = "";
			baseFeedItem.altContentType = "";
			baseFeedItem.quickfixType = "";
			baseFeedItem.media = "";
			baseFeedItem.thumbnail = "";
			baseFeedItem.thumbs = new HashMap<String, String>();
			baseFeedItem.pubDate = "";
			baseFeedItem.authors = "";
			baseFeedItem.authorBanner = "";
			baseFeedItem.views = "";
			baseFeedItem.commentCount = "";
			// Defaults to the string "0" rather than "", the only non-empty string default here.
			baseFeedItem.isFeatured = "0";
			baseFeedItem.currentPage = "";
			baseFeedItem.recommended = new ArrayList<String[]>();
			baseFeedItem.slideCount = "";
			baseFeedItem.castAndCrew = new ArrayList<List<String[]>>();

			baseFeedItem.publishDate = "";
			try{
				baseFeedItem.publishDate = getItem(i, jArray).getString("date_created");}
			catch(JSONException e){}
			catch (NullPointerException e) {
				Log.e("ckdebug", "publishDate NullPointerException: "
						+ e);
			}
			
			baseFeedItem.author = "";
			try{
				baseFeedItem.author = getItem(i, jArray).getJSONObject("user").getString("user_name");}
			catch(JSONException e){}
			
			baseFeedItem.total = "";
			try{
				// Read from the outer object, not element i, so every item carries the same total;
				// getTotal reads it from item 0.
				baseFeedItem.total = jObject.getString("total");}
			catch(JSONException e){}
			
			baseFeedItem.commentId = "";
			try{
				baseFeedItem.commentId = getItem(i, jArray).getString("id");}
			catch(JSONException e){}
			
			baseFeedItem.comment = "";
			try{
				baseFeedItem.comment = getItem(i, jArray).getString("comment");}
			catch(JSONException e){}
			
			baseFeedItem.thumbUrl = "";
			try{
				baseFeedItem.thumbUrl = getItem(i, jArray).getJSONObject("user").getString("avatar");}
			catch(JSONException e){}
			
			baseFeedItem.votesUp = "";
			try{
				// The three vote reads are separate, so a votes object lacking one key still fills
				// the other two.
				baseFeedItem.votesUp = getItem(i, jArray).getJSONObject("votes").getString("ups");}
			catch(JSONException e){}
			
			baseFeedItem.votesDown = "";
			try{
				baseFeedItem.votesDown = getItem(i, jArray).getJSONObject("votes").getString("downs");}
			catch(JSONException e){}
			
			baseFeedItem.score = "";
			try{
				baseFeedItem.score = getItem(i, jArray).getJSONObject("votes").getString("score");}
			catch(JSONException e){} 

			
			baseFeedItem.children = new ArrayList<Object>();
			// One try covers the whole loop: a child missing any key throws JSONException, which
			// keeps the children already added but drops that child and all after it.
			try{
				JSONArray childrenArray = getItem(i, jArray).getJSONArray("children");

				for(int x = 0; x < childrenArray.length(); x++){
					HashMap<String, String> childDetails = new HashMap<String, String>();
					// getJSONChildren re-reads the same "children" array of element i, so child x
					// matches entry x of childrenArray.
					JSONObject child = getJSONChildren(i, jArray).getJSONObject(x);
					
					String child_commentId = child.getString("id");
					childDetails.put("commentId", child_commentId);

					String child_author = child.getJSONObject("user").getString("user_name");
					childDetails.put("author", child_author);
					
					String child_thumbUrl = child.getJSONObject("user").getString("avatar");
					childDetails.put("thumbUrl", child_thumbUrl);

					String child_publishDate = child.getString("date_created");
					childDetails.put("publishDate", child_publishDate);

					String child_comment = child.getString("comment");
					childDetails.put("comment", child_comment);

					String child_votesUp = child.getJSONObject("votes").getString("ups");
					childDetails.put("votesUp", child_votesUp);

					String child_votesDown = child.getJSONObject("votes").getString("downs");
					childDetails.put("votesDown", child_votesDown);

					String child_score = child.getJSONObject("votes").getString("score");
					childDetails.put("score", child_score);

					// Nested replies are not parsed; each child gets the fixed strings "0",
					// "false" and "false" for these three entries.
					String child_children = "0";
					childDetails.put("children", child_children);

					String child_hasChildren = "false";
					childDetails.put("hasChildren", child_hasChildren);

					String child_isChild = "false";
					childDetails.put("isChild", child_isChild);

					// Reads the contentType of the parent item at index i, already set from
					// "content_type" above, so each child inherits its parent's type.
					String child_contentType = getContentType(i);
					childDetails.put("contentType", child_contentType);

					baseFeedItem.children.add(childDetails);
				}

			}catch(JSONException e){}
			
			baseFeedItem.hasChildren = false;
			try{
				// True only when "children" exists as an array with at least one entry; a missing
				// key keeps false.
				baseFeedItem.hasChildren = getItem(i, jArray).getJSONArray("children").length() > 0;
			} catch(JSONException e){}
			
			baseFeedItem.isChild = false;
			try{
				baseFeedItem.isChild = getItem(i, jArray).getJSONArray("children") == null;
			} catch(JSONException e){}
			
		}	// END for (int i = 0; i < jArray.length(); i++)

	}

	/**
	 * Returns null instead of throwing when element i is out of range or not a JSON object.
	 */
	@Override
	public JSONObject getItem(int i, JSONArray jArray) {
		JSONObject item = null;
		try {
			item = jArray.getJSONObject(i);
		} catch (JSONException e) {}
		return item;
	}

	@Override
	public JSONObject getItemData(int i, JSONArray jArray) {
		return null;
	}

	@Override
	public int getItemCount() {
		return baseFeedItems.size();
	}

	@Override
	public String getTitle(int position) {
		return baseFeedItems.get(position).title;
	}

	@Override
	public String getSelf(int position) {
		return null;
	}

	@Override
	public String getContentType(int position) {
		return baseFeedItems.get(position).contentType;
	}

	@Override
	public String getContentId(int position) {
		return baseFeedItems.get(position).contentId;
	}

	public String getPublishDate(int position){
		return baseFeedItems.get(position).publishDate;
	}

	
	/**
	 * With an empty comment array there is no item 0, so get throws IndexOutOfBoundsException.
	 */
	public String getTotal(){
		return baseFeedItems.get(0).total;
	}
	
	public String getCommentId(int position){
		return baseFeedItems.get(position).commentId;
	}
	
	public String getComment(int position){
		return baseFeedItems.get(position).comment;
	}

	public String getThumbUrl(int position){
		return baseFeedItems.get(position).thumbUrl;
	}

	public String getAuthor(int position){
		return baseFeedItems.get(position).author;
	}

	public String getVotesUp(int position){
		return baseFeedItems.get(position).votesUp;
	}

	public String getVotesDown(int position){
		return baseFeedItems.get(position).votesDown;
	}

	public String getScore(int position){
		return baseFeedItems.get(position).score;
	}
	public List<Object> getChildren(int position){
		return baseFeedItems.get(position).children;
	}

	/**
	 * Falls back to an empty array, printing the stack trace, when element i has no "children"
	 * array.
	 */
	private JSONArray getJSONChildren(int position, JSONArray jArray){
		JSONArray jChildren = new JSONArray();
		try {
			jChildren = getItem(position, jArray).getJSONArray("children");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jChildren;
	}

	/**
	 * parseJSON only ever adds HashMap<String, String> entries to children, which this unchecked
	 * cast relies on.
	 */
	public HashMap<String, String> getChildParams(int position, int childIndex){
		return (HashMap<String, String>) getChildren(position).get(childIndex);
	}

	public Boolean getHasChildren(int position){
		return baseFeedItems.get(position).hasChildren;
	}

	public Boolean getIsChild(int position){
		return baseFeedItems.get(position).isChild;
	}

	/**
	 * parseJSON never sets showChildren; only setShowChildren below writes it.
	 */
	public Boolean getShowChildren(int position){
		return baseFeedItems.get(position).showChildren;
	}

	public void setShowChildren(int position, Boolean show){
		baseFeedItems.get(position).showChildren = show;
	}
}
