/*
 * Holds a card row's child views so a recycled row can be rebound without repeating findViewById
 * lookups.
 */
package com.ralnozo.android.lite;

import android.widget.ImageView;
import android.widget.TextView;

public class HomeListViewHolder {
    ImageView bSeeAll;
    TextView tvContentType;    
    TextView tvTitle;    
    TextView tvAuthor;
    TextView tvSummary;
    TextView tvPubDate;
    ImageView ivImage;
    TextView tvSeason;
    ImageView ivContentIcon;    
}
