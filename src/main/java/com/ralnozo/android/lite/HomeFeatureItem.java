package com.ralnozo.android.lite;

/**
 * A featured row of the other version's lists: an image resource with a title and a byline.
 */
public class HomeFeatureItem {
	public int imageResource;
	public String title;
	public String byline;
}
