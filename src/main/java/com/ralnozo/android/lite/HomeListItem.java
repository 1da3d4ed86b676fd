package com.ralnozo.android.lite;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of the other version's lists: a feed item's fields as the list adapters show them.
 * viewType names the list ("article", "video", "photoplasty", ...); data is a per-list value (a
 * quick fix type, a slide count, or "true"/"false" for a row marked for deletion); media is the
 * video URL or, for a caption row, its page.
 */
public class HomeListItem {

	private String viewType;
	private String contentType;
	private String contentId;
	private String title;
	private String author;
	private String pubDate;
	private String thumbnail;
	private String summary;
	private String data;
	private String media;
	private String urlDomain;
	private String self;
	private Map<String, String> thumbnails;

	public HomeListItem(String viewType, String contentType, String contentId, String title, String author,
			String pubDate, String thumbnail, String summary, String data, String media, String urlDomain,
			String self, Map<String, String> thumbnailSize) {
		this.viewType = viewType;
		this.contentType = contentType;
		this.contentId = contentId;
		this.title = title;
		this.author = author;
		this.pubDate = pubDate;
		this.thumbnail = thumbnail;
		this.summary = summary;
		this.data = data;
		this.media = media;
		this.urlDomain = urlDomain;
		this.self = self;
		this.thumbnails = thumbnailSize != null ? thumbnailSize : new HashMap<String, String>();
	}

	public String getContentType() {
		return contentType;
	}

	public String getContentId() {
		return contentId;
	}

	public String getTitle() {
		return title;
	}

	public String getAuthor() {
		return author;
	}

	public String getPubDate() {
		return pubDate;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	/** Thumbnail URLs by size name ("650x297", "default", ...). */
	public Map<String, String> getThumbnails() {
		return thumbnails;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getMedia() {
		return media;
	}

	public String getUrlDomain() {
		return urlDomain;
	}
}
