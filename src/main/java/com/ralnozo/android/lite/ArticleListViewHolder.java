/*
 * Caches one row's views plus its position and chosen layout resource.
 */
package com.ralnozo.android.lite;

import android.widget.ImageView;
import android.widget.TextView;

public class ArticleListViewHolder {
	TextView tvTitle, tvAuthor, tvPubDate;
	ImageView ivImage;
	int position, layoutId;
}
