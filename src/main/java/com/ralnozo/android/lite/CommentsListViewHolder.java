/*
 * Holds one comment row's views together with the comment id, content type and child flags;
 * CommentsListAdapter fills it and attaches it to the row and its reply and vote buttons.
 */
package com.ralnozo.android.lite;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class CommentsListViewHolder {

    TextView tvUserName;
    TextView tvComment;
    ImageView ivAvatar;
    TextView tvPubDate;
    TextView tvTime;
    ImageView ivThumbsUp;
    ImageView ivThumbsDown;
    TextView tvVotesUp;
    TextView tvVotesDown;
    ViewGroup bVoteUp;
    ViewGroup bVoteDown;
    ViewGroup bReply;
    TextView tvReply;
    ImageView ivReply;
    String id;
    String content_type;
    Boolean isChild;
    Boolean hasChildren;
}
