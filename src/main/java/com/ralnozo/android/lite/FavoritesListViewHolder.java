/*
 * Plain holder for one favorites row's views and position, stored as the row's tag.
 */
package com.ralnozo.android.lite;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FavoritesListViewHolder {
	TextView tvTitle;
	TextView tvAuthor;
	TextView tvPubDate;
	ImageView ivImage;
	View vUndo;
	int position;
}
