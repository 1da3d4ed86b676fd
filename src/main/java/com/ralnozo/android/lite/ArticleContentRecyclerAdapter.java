/*
 * Feeds a RecyclerView with a fixed layout of rows: an article title, a header row whose content
 * the hosting ArticleContentView fills, a comment-count row, one row per comment in feedItems, and
 * a footer with a more-comments button. getItemViewType maps each adapter position to one of these
 * row kinds. onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it,
 * reading the title, comment totals and stored votes from the hosting activity cast from context.
 * The header holder is kept in webViewHolder so that notifyContentLoaded can fill it when article
 * content arrives later. Typefaces are loaded from assets when holders are created and reused when
 * binding.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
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

public class ArticleContentRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<CommentsListItem> feedItems;
    /**
     * Row kind codes returned by getItemViewType and switched on in both onCreateViewHolder and
     * onBindViewHolder; onCreateViewHolder sends TYPE_COMMENT_CHILD, and any other code it does
     * not name, to the child comment layout.
     */
    private static final int TYPE_HEADER = 0, TYPE_COMMENT_PARENT = 3, TYPE_COMMENT_CHILD = 4, TYPE_TITLE = 5, TYPE_COMMENT_HEADER = 1,  TYPE_COMMENT_FOOTER = 2;
    /**
     * Reassigned on every onCreateViewHolder call and only read during binding, which is fine
     * because RecyclerView always creates a holder before binding it.
     */
    private Typeface tfReg, tfBold;
    /**
     * Shift from adapter position to feedItems index (title, header and comments header come
     * first), used by getItemViewType and onBindViewHolder alike.
     */
    private final int offset = 3;
    /**
     * Stays null until the header row has been created, so notifyContentLoaded does nothing before
     * that; onCreateViewHolder fills the row itself if content already exists by then.
     */
    public HeaderViewHolder webViewHolder;

    /**
     * Binding casts context to ArticleContentView, and the vote lookup may cast it to Comments, so
     * it must be one of those activities; feedItems is held by reference, so changes to that list
     * appear after a notify call.
     */
    public ArticleContentRecyclerAdapter(Context context, List<CommentsListItem> feedItems) {
        this.context = context;
        this.feedItems = feedItems;
    }

    /**
     * Called once article content is available, to fill the header row if it already exists.
     */
    public void notifyContentLoaded(){
        if(webViewHolder != null) webViewHolder.setWebViewContent();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Both faces are read from assets again for every new holder, so the fields always hold
        // the faces from the most recent creation.
        tfReg = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "fonts/Roboto-Regular.ttf");
        tfBold = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "fonts/Roboto-Bold.ttf");

        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.webview_header, viewGroup, false);
            webViewHolder = new HeaderViewHolder(this, v);
            viewHolder = webViewHolder;
            // Content that came in before this row existed is filled in once the row is attached.
            if (((ArticleContentView) context).content != null) {
                // Running setWebViewContent directly here would happen inside onCreateViewHolder,
                // while RecyclerView is computing a layout, and the notifyItemChanged call it
                // makes is rejected at that point.
                v.post(new Runnable() {
                    @Override
                    public void run() {
                        webViewHolder.setWebViewContent();
                    }
                });
            }
        } else if(viewType == TYPE_TITLE){
                View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.article_content_title, viewGroup, false);
                viewHolder =  new TitleViewHolder(v, this);
        } else if(viewType == TYPE_COMMENT_HEADER){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comments_header, viewGroup, false);
            viewHolder =  new CommentsHeaderViewHolder(v);
        } else if(viewType == TYPE_COMMENT_FOOTER){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comments_footer, viewGroup, false);
            viewHolder =  new CommentsFooterViewHolder(v);
        }else if(viewType == TYPE_COMMENT_PARENT){
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comments_list_item, viewGroup, false);
            viewHolder = new CommentViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.comments_list_item_child, viewGroup, false);
            viewHolder = new CommentViewHolder(v);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

        // Uses the same position mapping as getItemViewType, so each cast below matches the holder
        // that onCreateViewHolder made for that type.
        switch(getItemViewType(position)) {
            case TYPE_HEADER:
                // The header's content is set by setWebViewContent, not here; binding only
                // requests focus.
                viewHolder.itemView.requestFocus();
            break;

            case TYPE_TITLE:
                TitleViewHolder titleHolder = (TitleViewHolder) viewHolder;

                if(titleHolder.tvTitle != null){
                    TextView tvTitle = titleHolder.tvTitle;
                    try {
                        // Only the first title of the content object is used, and the two
                        // replacements turn the percent and apostrophe character references into
                        // plain characters. Any failure, including content that is still null, is
                        // logged and leaves the text as it was.
                        String title = ((ArticleContentView) context).content.getTitle(0).replace("&#37;", "%");
                        title = title.replace("&#39;", "'");
                        tvTitle.setText(title);
                        // Unlike tfReg and tfBold, this face is loaded again from assets on every
                        // title bind.
                        Typeface tfBlack = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
                        tvTitle.setTypeface(tfBlack);
                        tvTitle.setTextColor(Color.BLACK);
                        Log.e("cklog", "****************** TITLE: " + title);
                    } catch (Exception e) {
                        Log.e("cklog", "TITLE ERROR: " + e.toString());
                    }
                }
                break;

            case TYPE_COMMENT_HEADER:
                // With no comments data yet, the row keeps its layout text; a total of 12 shows
                // "12 Comments".
                CommentsContentObject commentsContent = ((ArticleContentView) context).commentsContent;
                if(commentsContent != null) {
                    String strTotal = commentsContent.getTotal() + " Comments";
                    TextView tvTotalComments = ((CommentsHeaderViewHolder) viewHolder).getTvTotalComments();
                    tvTotalComments.setTypeface(tfReg);
                    tvTotalComments.setText(strTotal);
                }
                break;

            case TYPE_COMMENT_FOOTER:
                CommentsFooterViewHolder footerViewHolder = (CommentsFooterViewHolder)viewHolder;
                footerViewHolder.bMoreComments.setTypeface(tfBold);
                break;

            case TYPE_COMMENT_CHILD:
            case TYPE_COMMENT_PARENT:
                // Comment rows begin at adapter position 3, so position 3 reads feedItems index 0
                // and position 7 reads index 4.
                CommentsListItem entry = feedItems.get(position - offset);
                CommentViewHolder holder = (CommentViewHolder)viewHolder;

                // The buttons are tagged with the holder below, so code that reads those tags can
                // reach this comment's id, content type and child flags.
                holder.isChild = entry.getIsChild();
                holder.hasChildren = entry.getHasChildren();
                holder.id = entry.getId();
                holder.content_type = entry.getContentType();

                // Reply views can be null in one of the two comment layouts, so they are checked
                // here; vote views are used without a check and must exist in both layouts.
                if (holder.bReply != null) holder.bReply.setTag(holder);
                holder.bVoteUp.setTag(holder);
                holder.bVoteDown.setTag(holder);

                Resources res = context.getResources();
                holder.ivThumbsUp.setImageDrawable(res.getDrawable(R.drawable.icn_voteup));
                holder.ivThumbsDown.setImageDrawable(res.getDrawable(R.drawable.icn_votedown));

                if (holder.ivReply != null)
                    holder.ivReply.setImageDrawable(res.getDrawable(R.drawable.icn_reply));

                // User Avatar Icon
                String thumbUrl = entry.getAvatar();
                // The avatar is set only for a non-empty URL that is not the text "null"; in any
                // other case the view keeps whatever image it already shows.
                if (thumbUrl != null && !thumbUrl.equals("null") && !thumbUrl.equals(""))
                    holder.ivAvatar.setImageURI(Uri.parse(thumbUrl));

                holder.tvUserName.setTypeface(tfBold);
                holder.tvPubDate.setTypeface(tfReg);
                holder.tvTime.setTypeface(tfReg);
                holder.tvComment.setTypeface(tfReg);
                holder.tvVotesUp.setTypeface(tfReg);
                holder.tvVotesDown.setTypeface(tfReg);
                holder.tvScore.setTypeface(tfBold);
                holder.tvScoreVotes.setTypeface(tfReg);

                if (holder.tvReply != null) holder.tvReply.setTypeface(tfReg);

                holder.tvUserName.setText(entry.getUsername());
                holder.tvComment.setText(entry.getComment());
                holder.tvVotesUp.setText(entry.getVotesUp());
                holder.tvVotesDown.setText(entry.getVotesDown());

                // A score containing a minus sign is shown as is, in red; any other score gets a
                // plus sign and is shown in green, so "5" shows "+5" and "0" shows "+0".
                String score = entry.getScore();
                if (score.contains("-")) {
                    holder.tvScore.setText(score);
                    holder.tvScore.setTextColor(context.getResources().getColor(R.color.comments_red));
                } else {
                    score = "+" + score;
                    holder.tvScore.setText(score);
                    holder.tvScore.setTextColor(context.getResources().getColor(R.color.comments_green));
                }

                String date = "";
                String pubDateStr = entry.getDatePublished();
                // Expects "yyyy-MM-dd HH:mm[:ss]". For example "2015-03-07 14:05:00" shows
                // "03-07-2015 | " and "2:05 PM". Hour 0 stays "0 ... AM", because only hours over
                // 12 are reduced. Malformed input is logged, and a date already set is kept; the
                // time is cleared first.
                String[] pubDateAndTime = pubDateStr.split(" ");
                String[] pubDate = pubDateAndTime[0].split("-");

                String time;
                holder.tvTime.setText("");
                try {
                    date = pubDate[1] + "-" + pubDate[2] + "-" + pubDate[0] + " | ";

                    holder.tvPubDate.setText(date);
                    String[] pubTime = pubDateAndTime[1].split(":");
                    // Hour 12 stays 12 with PM, and hours 13 to 23 lose 12, so 23:40 shows "11:40
                    // PM"; a non-numeric hour throws after the date has been set, leaving the time
                    // blank.
                    int hours = Integer.valueOf(pubTime[0]);
                    String AMorPM = " PM";
                    if (hours < 12) AMorPM = " AM";
                    if (hours > 12) hours = (hours - 12);
                    time = String.valueOf(hours) + ":" + pubTime[1] + AMorPM;
                    holder.tvTime.setText(time);
                } catch (Exception e) {
                    Log.e("cklog", "CommentsListAdapter: " + e.toString());
                }

                int voteUp;
                int voteDown;
                Map votes;
                // First tries the context as a Comments activity; the ClassCastException falls
                // back to ArticleContentView, so this lookup works under either activity.
                try {
                    votes = ((Comments)context).dbHelper.getVotes(((Comments)context).content_id, holder.id);
                } catch(ClassCastException e){
                    votes = ((ArticleContentView)context).dbHelper.getVotes(((ArticleContentView)context).content_id, holder.id);
                }

                // A stored flag of 1 disables that vote button and tints its icon; any other
                // value, or a missing key, enables the button and removes the tint, which also
                // clears state left behind by a recycled holder.
                if (votes != null) {
                    if (votes.get("voteUp") == null) voteUp = 0;
                    else voteUp = (Integer) votes.get("voteUp");

                    if (votes.get("voteDown") == null) voteDown = 0;
                    else voteDown = (Integer) votes.get("voteDown");

                    if (voteUp == 1) {
                        holder.bVoteUp.setEnabled(false);
                        holder.ivThumbsUp.setColorFilter(0xFF999999);
                    } else {
                        holder.bVoteUp.setEnabled(true);
                        holder.ivThumbsUp.setColorFilter(null);
                    }

                    if (voteDown == 1) {
                        holder.bVoteDown.setEnabled(false);
                        holder.ivThumbsDown.setColorFilter(0xFF999999);
                    } else{
                        holder.bVoteDown.setEnabled(true);
                        holder.ivThumbsDown.setColorFilter(null);
                    }

                } else{
                    holder.bVoteUp.setEnabled(true);
                    holder.bVoteDown.setEnabled(true);
                    holder.ivThumbsUp.setColorFilter(null);
                    holder.ivThumbsDown.setColorFilter(null);

                }
            break;
        }
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Title, header and comments header on top of feedItems, and the footer below them.
        return feedItems.size() + 4;
    }

    @Override
    public int getItemViewType(int position) {
        int type;

        // The checks run in this order, so the footer test runs before feedItems is read. With an
        // empty list the count is 4 and position 3 is the footer; with 10 comments, positions 3 to
        // 12 are comments and 13 is the footer.
        if(position == 0) type = TYPE_TITLE;
        else if(position == 1) type = TYPE_HEADER;
            else if(position == 2) type = TYPE_COMMENT_HEADER;
                else if(position == getItemCount() - 1) type = TYPE_COMMENT_FOOTER;
                    else {
                        CommentsListItem entry = feedItems.get(position - offset);
                        Boolean isChild = entry.getIsChild();
                        if (isChild) type = TYPE_COMMENT_CHILD;
                        else type = TYPE_COMMENT_PARENT;
                    }

        return type;
    }

    /**
     * Fills the header row through the hosting ArticleContentView, keeping the adapter so it can
     * reach that context and notify a change.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final ArticleContentRecyclerAdapter adapter;

        public HeaderViewHolder(ArticleContentRecyclerAdapter a, View v) {
            super(v);
            adapter = a;
            v.setTag(this);
            v.requestFocus();
        }

        public void setWebViewContent(){
            // When the first content item's type is "photoshop" or "pictofact",
            // setPhotoplastyFeedContent fills the row; every other type goes to setFeedContent.
            // content must already be non-null here.
            if(!((ArticleContentView)adapter.context).content.getContentType(0).equals("photoshop") && !((ArticleContentView)adapter.context).content.getContentType(0).equals("pictofact"))
                ((ArticleContentView) adapter.context).setFeedContent(itemView);
            else
                ((ArticleContentView) adapter.context).setPhotoplastyFeedContent(itemView);

            // Position 0 is the title row, so it rebinds and reads its title from the content that
            // has now been loaded.
            adapter.notifyItemChanged(0);
        }

    }

    /**
     * Finds every comment view once; reply views may be null. id, content_type, isChild and
     * hasChildren are set on each bind.
     */
    static class CommentViewHolder extends RecyclerView.ViewHolder {

        public final TextView tvPubDate;
        final TextView tvUserName, tvComment, tvVotesUp, tvVotesDown, tvTime, tvScore, tvScoreVotes, tvReply;
        final ImageView ivThumbsUp, ivThumbsDown, ivReply;
        final ViewGroup bVoteUp, bVoteDown, bReply;
        public final SimpleDraweeView ivAvatar;
        public String id, content_type;
        Boolean isChild;
        Boolean hasChildren;

        CommentViewHolder(View v) {
            super(v);
            tvUserName = (TextView) v.findViewById(R.id.tvUserName);
            tvComment = (TextView) v.findViewById(R.id.tvComment);
            tvPubDate = (TextView) v.findViewById(R.id.tvPubDate);
            tvTime = (TextView) v.findViewById(R.id.tvTime);
            tvScore = (TextView) v.findViewById(R.id.tvScore);
            tvScoreVotes = (TextView) v.findViewById(R.id.tvScoreVotes);
            tvVotesUp = (TextView) v.findViewById(R.id.tvVotesUp);
            tvVotesDown = (TextView) v.findViewById(R.id.tvVotesDown);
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

    public static class TitleViewHolder extends RecyclerView.ViewHolder {
        private final ArticleContentRecyclerAdapter adapter;
        /**
         * May be null, and onBindViewHolder checks for that before setting the title.
         */
        final TextView tvTitle;

        public TitleViewHolder(View v, ArticleContentRecyclerAdapter a) {
            super(v);
            adapter = a;
            v.setTag(this);
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
        }
    }

    public static class CommentsHeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTotalComments;

        CommentsHeaderViewHolder(View v) {
            super(v);
            tvTotalComments = (TextView) v.findViewById(R.id.total_comments);
            v.setTag(this);
        }

        TextView getTvTotalComments() {
            return tvTotalComments;
        }
    }

   public static class CommentsFooterViewHolder extends RecyclerView.ViewHolder {
        private final Button bMoreComments;

        CommentsFooterViewHolder(View v) {
            super(v);
            bMoreComments = (Button)v.findViewById(R.id.bMoreComments);
            v.setTag(this);
        }
    }
}
