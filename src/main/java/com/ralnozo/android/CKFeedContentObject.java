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
	
	public CKBaseFeedItem getFeedItem(int index) {
		return baseFeedItems.get(index);
	}
	
	public void addFeedItem(CKBaseFeedItem item) {
		baseFeedItems.add(item);
	}
	
	public void addFeedItem(CKBaseFeedItem item, int insertion) {
		baseFeedItems.add(insertion, item);
	}
	
	public abstract int getItemCount();

	public String getUrlDomain(int index) {
		return baseFeedItems.get(index).urlDomain;
	}
	
	public abstract String getTitle(int index);
	
	public String[] getContent(int index) {
		return baseFeedItems.get(index).content;
	}
	
	public String getContentType(int index) {
		return baseFeedItems.get(index).contentType;
	}
	
	public String getAltContentType(int index) {
		return baseFeedItems.get(index).altContentType;
	}
	
	public String getQuickFixType(int index) {
		return baseFeedItems.get(index).quickfixType;
	}
	
	public String getContentId(int index) {
		return baseFeedItems.get(index).contentId;
	}
	
	public String getMedia(int index) {
		return baseFeedItems.get(index).media;
	}
	
	public String getYoutubeId(int index) {
		return baseFeedItems.get(index).youtubeId;
	}
	
	public String getThumbnail(int index) {
		return baseFeedItems.get(index).thumbnail;
	}
	
	public Map<String, String> getThumbnailSize(int index) {
		return baseFeedItems.get(index).thumbs;
	}
	
	public String getPubDate(int index) {
		return baseFeedItems.get(index).pubDate;
	}
	
	public abstract String getSelf(int index);
	
	public String getSummary(int index) {
		return baseFeedItems.get(index).summary;
	}
	
	public String getAuthors(int index) {
		return baseFeedItems.get(index).authors;
	}
	
	public String getAuthorBanner(int index) {
		return baseFeedItems.get(index).authorBanner;
	}
	
	public String getViews(int index) {
		return baseFeedItems.get(index).views;
	}
	
	public String getCommentCount(int index) {
		return baseFeedItems.get(index).commentCount;
	}
	
	public String getIsViral(int index) {
		return baseFeedItems.get(index).isViral;
	}
	
	public String getCurrentPage(int index) {
		return baseFeedItems.get(index).currentPage;
	}
	
	public List<Object> getRecommendedItems(int index) {
		return baseFeedItems.get(index).recommended;
	}
	
	/**
	 * Get recommended ID for a content ID
	 * @param index feed item to get ID of
	 * @param item index of the recommended item
	 */
	public String getRecommendedId(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
		return (String) recommended.get("id");
	}
	
	/**
	 * Get the content type of a recommended item
	 * @param index feed item to get content type of
	 * @param item index of the recommended item
	 */
	public String getRecommendedContentType(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
		return (String) recommended.get("content_type");
	}
	
	/**
	 * Gets the current recommended article title for a content ID
	 * @param index the index of the feed item in this object
	 * @param item the index of the recommended item
	 * @return the name of the recommended article
	 */
	public String getRecommendedTitle(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
		return (String) recommended.get("title");
	}
	
	/**
	* Gets the current recommended article URL for a content ID
	* @param index the index of the feed item in this object
	* @param item the index of the recommended item
	* @return the URL for the recommended item
	*/
	public String getRecommendedURL(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
		return (String) recommended.get("url_domain");
	}
	
	public String getRecommendedViews(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
		return (String) recommended.get("views");
	}
	
	public String getRecommendedThumbUrl(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
		return (String) recommended.get("image");
	}
	
	public String getRecommendedPubDate(int index, int item) {
		List<Object> list = getRecommendedItems(index);
		Map recommended = (Map) list.get(item);
	
		return  (String) recommended.get("date_published");
	}
	
	public abstract JSONObject getItem(int index, JSONArray jsonArray);
	public abstract JSONObject getItemData(int index, JSONArray jsonArray);

}
