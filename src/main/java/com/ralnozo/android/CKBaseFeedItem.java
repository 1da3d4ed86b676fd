package com.ralnozo.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Flat serializable record for one feed or comment entry; string fields are filled with ""
 * defaults by the parser, while flags such as isFeatured and isViral hold "0" or "1" text rather
 * than booleans.
 */
public class CKBaseFeedItem implements Serializable {
    public String title;
    public String self;
    public String[] content;

    //
    // OPTIONAL variables from JSON
    //

    // Grab content id
    public String contentId;

    // Grab content_type
    public String contentType;

    public String urlDomain;

    public String altContentType;

    public String media;

    // Get the content Id for comments
    public String commentId;
    // Get comment
    public String comment;
    // Get votes up
    public String votesUp;
    // Get votes down
    public String votesDown;
    // Get total
    public String total;
    // Grab avatar
    public String avatar;
    public String score;
    // Grab publishDate
    public String publishDate;
    // Grab children
    public Boolean hasChildren;

    public String youtubeId;

    /**
     * Initialised here so an item built elsewhere never exposes null collections.
     */
    public Map<String, String> thumbs = new HashMap<>();
    public String thumbnail;

    public String pubDate;

    public String summary;

    public String author;

    public String authors;

    public String authorData;

    public String authorBanner;

    public String views;

    public String commentCount;

    public String isFeatured;

    public String isViral;

    public String quickfixType;

    // raw lists: parsers fill them with maps (articles) or string arrays (comments)
    public List recommended = new ArrayList<>();

    public String currentPage;

    public String thumbUrl;

    public String slideCount;

    public String feedString;

    public List castAndCrew = new ArrayList<>();

    public Boolean isChild;

    public List<Object> children = new ArrayList<>();

    public Boolean showChildren = false;

    // Additional captions of a caption entry: their count and one map each
    public int additionalCount;

    public List<Object> additional = new ArrayList<>();
}
