/*
 * Drives a RecyclerView of comments. Position 0 is a header built from fields of the hosting
 * Comments activity, and each later position p shows feedItems.get(p - 1). getItemViewType picks a
 * layout from the item's isChild flag and content type, onCreateViewHolder inflates it, and
 * onBindViewHolder fills it, asking the activity's dbHelper which votes were already cast so those
 * buttons can be disabled. getItemViewType also asks the activity to reload the feed near the end
 * of the list. The context passed in must be a Comments activity, because binding and the scroll
 * check cast it.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;
import java.util.Map;

public class CommentsRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Distance from the end that triggers a reload: with 20 loaded items, positions 15 through 20
	 * each satisfy 20 - position <= 5.
	 */
	private static final int RELOAD_MARGIN = 5;
	private static final int TYPE_COMMENT_HEADER = 1;
	private static final int TYPE_COMMENT_FOOTER = 2;
	private static final int TYPE_COMMENT_PARENT = 3;
	private static final int TYPE_COMMENT_CHILD = 4;
	private static final int TYPE_COMMENT_ITEM_FOOTER = 5;
	/**
	 * Cast to Comments wherever the activity's data, dbHelper or reloadFeed is needed.
	 */
	private Context context;
	/**
	 * Set in onCreateViewHolder and read in onBindViewHolder.
	 */
	private Typeface tfReg, tfBold;
	public List<CommentsListItem> feedItems;
	
	
	
	public CommentsRecyclerAdapter(Context context, List<CommentsListItem> feedItems){
		this.context = context;
		this.feedItems = feedItems;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	
	// Fonts are loaded again on every holder creation and kept in the shared fields; RecyclerView
	// creates a holder before binding it, so they are set by the first bind.
	tfReg = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/Roboto-Regular.ttf");
	tfBold = Typeface.createFromAsset(parent.getContext().getAssets(), "fonts/Roboto-Bold.ttf");
	
		RecyclerView.ViewHolder holder;
		View v;
		if (viewType == TYPE_COMMENT_HEADER) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.comments_list_header, parent, false);
			holder = new CommentsHeaderViewHolder(this, v);
		} else if (viewType == TYPE_COMMENT_FOOTER) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.comments_footer, parent, false);
			holder = new CommentsFooterViewHolder(this, v);
		} else if (viewType == TYPE_COMMENT_PARENT) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.comments_list_item, parent, false);
			holder = new CommentViewHolder(this, v);
		} else if (viewType == TYPE_COMMENT_ITEM_FOOTER) {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.comments_list_item_footer, parent, false);
			holder = new CommentItemFooterViewHolder(v);
		} else {
			v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.comments_list_item_child, parent, false);
			holder = new CommentViewHolder(this, v);
		}

		return holder;
	}

	// int position parameter starts at 0
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		int viewType = getItemViewType(position);
		CommentsListItem item;
		

		switch (viewType) {
		case TYPE_COMMENT_HEADER:
			// &#39; is the HTML entity for an apostrophe; it is turned back into ' before the
			// title is shown.
			String replaceSingleQuotes = "&#39;";
			CommentsContentObject commentsContent;

			// Until the activity has its commentsContent, the header keeps the layout's own text.
			if (((Comments) context).commentsContent != null) {

				commentsContent = ((Comments) context).commentsContent;
				// getTotal reads the first parsed item, so "42" becomes "42 Comments".
				String total = commentsContent.getTotal() + " Comments";
				TextView tvArticleTitle = ((CommentsHeaderViewHolder) viewHolder).getTvArticleTitle();
				String article_title = ((Comments) context).title;
				article_title = article_title.replaceAll(replaceSingleQuotes, "'");
				tvArticleTitle.setText(article_title);
				tvArticleTitle.setTypeface(tfReg);
				TextView tvArticleAuthor = ((CommentsHeaderViewHolder) viewHolder).getTvArticleAuthor();

				String headerInfo = ((Comments) context).author + "  |  " +
						((Comments) context).pubDate;

				tvArticleAuthor.setText(headerInfo);
				tvArticleAuthor.setTypeface(tfReg);
				
				TextView tvTotalComments  = ((CommentsHeaderViewHolder) viewHolder).getTvTotalComments();
				tvTotalComments.setTypeface(tfReg);
				tvTotalComments.setText(total);
			}
			break;
		case TYPE_COMMENT_FOOTER:
			break;
		case TYPE_COMMENT_PARENT:
		case TYPE_COMMENT_CHILD:
			// Minus one because the header occupies position 0.
			item = feedItems.get(position-1);
			Boolean isChild = item.getIsChild();
			Boolean hasChildren = item.getHasChildren();
			String id = item.getId();
			String content_type = item.getContentType();
			CommentViewHolder holder = ((CommentViewHolder) viewHolder);
			
			holder.isChild = isChild;
			holder.hasChildren = hasChildren;
			holder.id = id;
			holder.content_type = content_type;
			
			// Set button Onclick listener tag to holder
			if(holder.bReply != null){
				// The reply button exists only in some layouts. Each button is tagged with this
				// holder so whoever reads the tag reaches the row's id and flags.
				holder.bReply.setTag(holder);
			}
			holder.bVoteUp.setTag(holder);
			holder.bVoteDown.setTag(holder);

			
			// Set Thumbs up/down drawables
			Resources r = context.getResources();
			// Drawables and colour filters are reset on every bind because holders are recycled
			// and may carry state from another row.
			holder.ivThumbsUp.setImageDrawable(r.getDrawable(R.drawable.icn_voteup));
			holder.ivThumbsDown.setImageDrawable(r.getDrawable(R.drawable.icn_votedown));
			if(holder.ivReply != null){
				holder.ivReply.setImageDrawable(r.getDrawable(R.drawable.icn_reply));
			}
			
			String imageUrl;
			
			// get avatar Url
			imageUrl = item.getAvatar();
			
			// set user image
			if(imageUrl != null && !imageUrl.equals("null") && !imageUrl.equals("")){
				// Skipped for null, for empty, or for the literal string "null".
				holder.ivAvatar.setImageURI(Uri.parse(imageUrl));
			}
			
			// set up fonts
			holder.tvUserName.setTypeface(tfBold);
			holder.tvPubDate.setTypeface(tfReg);
			holder.tvTime.setTypeface(tfReg);
			holder.tvComment.setTypeface(tfReg);
			holder.tvVotesUp.setTypeface(tfReg);
			holder.tvVotesDown.setTypeface(tfReg);
			holder.tvScore.setTypeface(tfBold);
			holder.tvScoreVotes.setTypeface(tfReg);
			if(holder.tvReply != null){
				holder.tvReply.setTypeface(tfReg);
			}
			
			// set text in views
			holder.tvUserName.setText(item.getUsername());
			holder.tvComment.setText(item.getComment());
			holder.tvVotesUp.setText(item.getVotesUp());
			holder.tvVotesDown.setText(item.getVotesDown());
			String score = item.getScore();
			
			// format score
			if(score.contains("-")){
				// A score containing "-" is shown as is in red; any other score gets a "+" prefix
				// and is shown in green, so "0" shows as "+0".
				holder.tvScore.setText(score);
				holder.tvScore.setTextColor(context.getResources().getColor(R.color.comments_red));
			} else {
				String sc = "+" + score;
				holder.tvScore.setText(sc);
				holder.tvScore.setTextColor(context.getResources().getColor(R.color.comments_green));
			}
			
			String wholeDate = item.getDatePublished();
			// Expects "yyyy-mm-dd hh:mm..." and shows "mm-dd-yyyy | " plus a 12-hour time.
			// Example: "2015-07-04 00:30:00" gives "07-04-2015 | " and "12:30 AM". Any malformed
			// part is logged; the time is cleared first and the date keeps its previous text.
			String [] dateAndTime = wholeDate.split(" ");
			
			String [] dateParts = dateAndTime[0].split("-");
			
			String date;
			// Cleared before parsing so a failure after the date leaves no stale time from a
			// recycled row.
			holder.tvTime.setText("");
			try{
				date = dateParts[1] + "-" + dateParts[2] + "-" + dateParts[0] + " | ";
				holder.tvPubDate.setText(date);
				
				String [] timeParts = dateAndTime[1].split(":");
				int hour = Integer.valueOf(timeParts[0]);
				
				String ampm;
				if(hour < 12)
					ampm = " AM";
				else
					ampm = " PM";
				
				// Hours 13 to 23 drop by 12 and 0 becomes 12; 12 stays 12 with PM, so "12:15"
				// gives "12:15 PM".
				if(hour > 12)
					hour -= 12;
				else if(hour == 0)
					hour = 12;
				
				String min = timeParts[1];
				String time = String.valueOf(hour) + ":" + min + ampm;
				holder.tvTime.setText(time);
				
			}catch (Exception e){
				Log.e("ckdebug", "CommentsListAdapter: " + e.toString());
			}

			Map<String,Object> votesParams = null;
			// Looks up stored votes for content_id and this comment's id; a second
			// ClassCastException in the retry is not caught.
			try{
				votesParams = ((Comments) context).dbHelper.getVotes(
						((Comments) context).content_id, holder.id);
			} catch (ClassCastException e){
				// Retry the lookup once
				votesParams = ((Comments) context).dbHelper.getVotes(
						((Comments) context).content_id, holder.id);
			}

			// A missing "voteUp" or "voteDown" key counts as 0, and only the value 1 disables that
			// button. With no stored row, both buttons are re-enabled and untinted.
			if(votesParams != null){
				int mVotedUp;

				if (votesParams.get("voteUp") == null) {
					mVotedUp = 0;
				} else {
					mVotedUp = (Integer) votesParams.get("voteUp");
				}

				int mVotedDown;

				if (votesParams.get("voteDown") == null) {
					mVotedDown = 0;
				} else {
					mVotedDown = (Integer) votesParams.get("voteDown");
				}

				// Change color of thumbs up/down if already up/downvoted
				if(mVotedUp == 1){
					holder.bVoteUp.setEnabled(false);
					holder.ivThumbsUp.setColorFilter(0xff999999);
				} else {
					holder.bVoteUp.setEnabled(true);
					holder.ivThumbsUp.setColorFilter(null);
				}
				if(mVotedDown == 1){
					holder.bVoteDown.setEnabled(false);
					holder.ivThumbsDown.setColorFilter(0xff999999);
				} else {
					holder.bVoteDown.setEnabled(true);
					holder.ivThumbsDown.setColorFilter(null);
				}
			} else {
				holder.bVoteUp.setEnabled(true);
				holder.bVoteDown.setEnabled(true);

				holder.ivThumbsUp.setColorFilter(null);
				holder.ivThumbsDown.setColorFilter(null);
			}
			
			break;
		case TYPE_COMMENT_ITEM_FOOTER:
			// A footer row carries the id of the comment it belongs to; the Show Replies button's
			// tag gets that id so the button itself carries it.
			CommentsListItem footer = feedItems.get(position-1);
			CommentItemFooterViewHolder footerHolder = ((CommentItemFooterViewHolder) viewHolder);
			
			String commentId = footer.getId();
			footerHolder.commentId = commentId;
			footerHolder.bShowReplies.setTag(commentId);
			
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// RecyclerView calls this for positions it lays out, so the reload check runs here and may
		// fire once per position inside the margin.
		checkScrollPosition(position);
		
		if(position == 0)
			return TYPE_COMMENT_HEADER;
		else {
			CommentsListItem item = feedItems.get(position-1);
			
			// An isChild row whose content type is "footer" is an item footer; any row with
			// isChild false is a parent, whatever its content type.
			if(item.getIsChild() && !item.getContentType().equals("footer"))
				return TYPE_COMMENT_CHILD;
			else if(item.getIsChild())
				return TYPE_COMMENT_ITEM_FOOTER;
			else 
				return TYPE_COMMENT_PARENT;
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the header at position 0.
		return feedItems.size() + 1;
	}

	// When the user scrolls within RELOAD_MARGIN items of the end,
	// ask the Comments activity to reload the feed.
	private void checkScrollPosition(int position) {
		// Skips the header and an empty list; for the last position, size - position is 0, which
		// is within the margin.
		if(position > 0 && feedItems.size() > 0 ){
			int loadedItems = feedItems.size();
			if(loadedItems - position <= RELOAD_MARGIN){
				try {
					((Comments) context).reloadFeed();
				} catch (NullPointerException e) {
					Log.e("ckdebug", "[CommentsRecyclerAdapter] Error checkScrollPosition(): " + e.toString());
				}
			}
		}
	} // END checkScrollPosition()
	
	public static class CommentsHeaderViewHolder extends
			RecyclerView.ViewHolder {
		private final CommentsRecyclerAdapter adapter;

		private final TextView tvTotalComments;
		private final TextView tvArticleTitle;
		private final TextView tvArticleAuthor;
		private final FloatingActionButton bFAB;
		public TextView getTvTotalComments() {
			return tvTotalComments;
		}
		public TextView getTvArticleTitle() {
			return tvArticleTitle;
		}
		public TextView getTvArticleAuthor() {
			return tvArticleAuthor;
		}
		
		public FloatingActionButton getbFAB(){
			return bFAB;
		}

		public CommentsHeaderViewHolder(CommentsRecyclerAdapter adapter, View v) {
			super(v);
			this.adapter = adapter;
			tvTotalComments = (TextView) v.findViewById(R.id.total_comments);
			tvArticleTitle = (TextView) v.findViewById(R.id.article_title);
			tvArticleAuthor = (TextView) v.findViewById(R.id.article_author);
			bFAB = (FloatingActionButton) v.findViewById(R.id.bFAB);
			
			// Storing the holder as the view's tag lets code holding only the view reach it; the
			// other holders do the same.
			v.setTag(this);
		}
	}

	/**
	 * Has no views of its own to bind; onBindViewHolder does nothing for its type.
	 */
	public static class CommentsFooterViewHolder extends
			RecyclerView.ViewHolder {
		private final CommentsRecyclerAdapter adapter;

		public CommentsFooterViewHolder(CommentsRecyclerAdapter adapter, View v) {
			super(v);
			this.adapter = adapter;
			v.setTag(this);
		}
	}

	/**
	 * Shared by parent and child rows; the row's id, content type and flags are copied here during
	 * each bind.
	 */
	public static class CommentViewHolder extends
			RecyclerView.ViewHolder {
		private final CommentsRecyclerAdapter adapter;
		public TextView tvUserName, tvComment, tvPubDate, tvTime,
		tvScore, tvScoreVotes, tvVotesUp, tvVotesDown, tvReply;
		public SimpleDraweeView ivAvatar;
		public ImageView ivThumbsUp, ivThumbsDown, ivReply;
		public ViewGroup bVoteDown, bVoteUp, bReply;
		public String id;
		public String content_type;
		public Boolean hasChildren;
		public Boolean isChild;

		public CommentViewHolder(CommentsRecyclerAdapter adapter, View v) {
			super(v);
			this.adapter = adapter;
			tvUserName = (TextView) v.findViewById(R.id.tvUserName);
			tvComment = (TextView) v.findViewById(R.id.tvComment);
			tvPubDate = (TextView) v.findViewById(R.id.tvPubDate);
			tvTime = (TextView) v.findViewById(R.id.tvTime);
			tvScore = (TextView) v.findViewById(R.id.tvScore);
			tvScoreVotes = (TextView) v.findViewById(R.id.tvScoreVotes);
			tvVotesUp = (TextView) v.findViewById(R.id.tvVotesUp);
			tvVotesDown = (TextView) v.findViewById(R.id.tvVotesDown);
			// Views absent from the inflated layout come back null from findViewById;
			// onBindViewHolder checks the reply views before use.
			tvReply = (TextView) v.findViewById(R.id.tvReply);
			ivAvatar = (SimpleDraweeView) v.findViewById(R.id.ivAvatar);
			ivThumbsUp = (ImageView) v.findViewById(R.id.ivThumbsUp);
			ivThumbsDown = (ImageView) v.findViewById(R.id.ivThumbsDown);
			ivReply = (ImageView) v.findViewById(R.id.ivReply);
			bVoteDown = (ViewGroup) v.findViewById(R.id.bVoteDown);
			bVoteUp = (ViewGroup) v.findViewById(R.id.bVoteUp);
			bReply = (ViewGroup) v.findViewById(R.id.bReply);
			
			v.setTag(this);
		}
	}
	
	public static class CommentItemFooterViewHolder extends
		RecyclerView.ViewHolder {
		String commentId;
		Button bShowReplies;

		public CommentItemFooterViewHolder(View v) {
			super(v);
			this.bShowReplies = (Button) v.findViewById(R.id.bShowReplies);
			// commentId is still null here, so the tag stays null until onBindViewHolder sets it
			// to the row's comment id.
			this.bShowReplies.setTag(commentId);
			v.setTag(this);
		}

	}
	
	
}
