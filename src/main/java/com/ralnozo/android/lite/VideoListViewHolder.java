/*
 * Holds one video row's views so getView can skip repeated findViewById lookups.
 */
package com.ralnozo.android.lite;

import android.widget.ImageView;
import android.widget.TextView;

public class VideoListViewHolder {

	ImageView ivImage;
	TextView tvSeason;
	TextView tvTitle;
	TextView tvAuthor;
	TextView tvPubDate;
	
}
