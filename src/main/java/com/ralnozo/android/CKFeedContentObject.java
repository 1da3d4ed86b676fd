package com.ralnozo.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class CKFeedContentObject implements Serializable {
	
	private static final long serialVersionUID = 22141L;

	public String type;
	
	protected List<CKBaseFeedItem> baseFeedItems = new ArrayList<CKBaseFeedItem>();
	
	public CKBaseFeedItem getFeedItem(int id) {
		return baseFeedItems.get(id);
	}
	
	public void addFeedItem(CKBaseFeedItem item) {
		baseFeedItems.add(item);
	}
	
	public void addFeedItem(CKBaseFeedItem item, int insertion) {
		baseFeedItems.add(insertion, item);
	}
	
	public abstract int getItemCount();

	public String getUrlDomain(int id) {
		return baseFeedItems.get(id).urlDomain;
	}
	
	public abstract String getTitle(int id);
	
	public String[] getContent(int id) {
		return baseFeedItems.get(id).content;
	}
	
	public String getContentType(int id) {
		return baseFeedItems.get(id).contentType;
	}
	
	public String getAltContentType(int id) {
		return baseFeedItems.get(id).altContentType;
	}
	
	public String getQuickFixType(int id) {
		return baseFeedItems.get(id).quickfixType;
	}
	
	public String getContentId(int id) {
		return baseFeedItems.get(id).contentId;
	}
	
	public String getMedia(int id) {
		return baseFeedItems.get(id).media;
	}
	
	public String getYoutubeId(int id) {
		return baseFeedItems.get(id).youtubeId;
	}
	
	public String getThumbnail(int id) {
		return baseFeedItems.get(id).thumbnail;
	}
	
	public Map<String, String> getThumbnailSize(int id) {
		return baseFeedItems.get(id).thumbs;
	}
	
	public String getPubDate(int id) {
		return baseFeedItems.get(id).pubDate;
	}
	
	public abstract String getSelf(int id);
	
	public String getSummary(int id) {
		return baseFeedItems.get(id).summary;
	}
	
	public String getAuthors(int id) {
		return baseFeedItems.get(id).authors;
	}
	
	public String getAuthorBanner(int id) {
		return baseFeedItems.get(id).authorBanner;
	}
	
	public String getViews(int id) {
		return baseFeedItems.get(id).views;
	}
	
	public String getCommentCount(int id) {
		return baseFeedItems.get(id).commentCount;
	}
	
	public String getIsViral(int id) {
		return baseFeedItems.get(id).isViral;
	}
	
	public String getCurrentPage(int id) {
		return baseFeedItems.get(id).currentPage;
	}
	
	public List<Object> getRecommendedItems(int id) {
		return baseFeedItems.get(id).recommended;
	}
	
	/**
	 * Get recommended ID for a content ID
	 * @param id feed item to get ID of
	 * @param item index of the recommended item
	 */
	public String getRecommendedId(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
		return (String) temp.get("id");
	}
	
	/**
	 * Get the content type of a recommended item
	 * @param id feed item to get content type of
	 * @param item index of the recommended item
	 */
	public String getRecommendedContentType(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
		return (String) temp.get("content_type");
	}
	
	/**
	 * Gets the current recommended article title for a content ID
	 * @param id the ID for the feed item in this object
	 * @param item the index of the recommended item
	 * @return the name of the recommended article
	 */
	public String getRecommendedTitle(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
		return (String) temp.get("title");
	}
	
	/**
	* Gets the current recommended article URL for a content ID
	* @param id the ID for the feed item in this object
	* @param item the index of the recommended item
	* @return the URL for the recommended item
	*/
	public String getRecommendedURL(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
		return (String) temp.get("url_domain");
	}
	
	public String getRecommendedViews(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
		return (String) temp.get("views");
	}
	
	public String getRecommendedThumbUrl(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
		return (String) temp.get("image");
	}
	
	public String getRecommendedPubDate(int id, int item) {
		List<Object> list = getRecommendedItems(id);
		Map temp = (Map) list.get(item);
	
		return  (String) temp.get("date_published");
	}
	
	public abstract JSONObject getItem(int id, JSONArray jsonArray);
	public abstract JSONObject getItemData(int id, JSONArray jsonArray);

}
