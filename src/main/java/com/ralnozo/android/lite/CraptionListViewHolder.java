/*
 * Row views that CraptionListAdapter looks up once and then reuses via tags.
 */
package com.ralnozo.android.lite;

import android.widget.ImageView;
import android.widget.TextView;

public class CraptionListViewHolder {

    TextView tvUserName;
    TextView tvComment;
    ImageView ivAvatar;

    TextView tvScore;
    TextView tvScoreText;
}
