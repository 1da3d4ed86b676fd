/*
 * Binds comment rows to a list: for each position, getView inflates a parent or child comment
 * layout and fills a new CommentsListViewHolder from the matching CommentsListItem. It then loads
 * the avatar, applies the two Roboto typefaces, and turns the published timestamp into a
 * month-day-year date and a 12-hour time. It also asks the hosting Comments activity's database
 * helper for stored votes, so buttons already voted on show as disabled. The holder is attached to
 * the row and to its reply and vote buttons, so whatever handles those buttons can get the comment
 * id and content type back from the clicked view.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.android.CKImageLoader;

import java.util.List;
import java.util.Map;

public class CommentsListAdapter extends BaseAdapter {

    public final String TAG = "crackedlite";

    private Context context;
    private LayoutInflater inflater;
    private Typeface tfLite;
    private Typeface tfReg;
    /**
     * The constructor stores this reference rather than a copy, so the adapter and its caller
     * share one list.
     */
    private List<CommentsListItem> listItem;

    public CommentsListAdapter(Context context, List<CommentsListItem> listItem){
        this.context = context;
        this.listItem = listItem;
        // The inflater and both typefaces are obtained once here, so getView does not look up the
        // service or read font assets for every row.
        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // typefaces
        this.tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        this.tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    @Override
    public long getItemId(int position) {

        // A row's id is simply its position, so ids change whenever the list is reordered or
        // cleared.
        return position;
    }

    @Override
    public int getCount() {

        return this.listItem.size();
    }

    @Override
    public Object getItem(int position) {

        return listItem.get(position);
    }

    public void clear() {
        // Empties the shared list itself; nothing here calls notifyDataSetChanged(), so whoever
        // calls clear() has to refresh the list view.
        this.listItem.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {

        String TAG_CLASS = "[CommentsListAdapter] ";
        Log.d(TAG, TAG_CLASS + "getView() for position: " + position);

        // get the current position
        CommentsListItem entry = listItem.get(position);

        // inflate the parent view first
        View view;
        // convertView is not used, so each call inflates a new view and no enabled state or color
        // filter carries over from an earlier row. Both layouts must contain every id looked up
        // below.
        if (!entry.getIsChild()) {
            view = this.inflater.inflate(R.layout.comments_list_item, null);
        } else {
            view = this.inflater.inflate(R.layout.comments_list_item_child, null);
        }

        // set the holder for easy access
        final CommentsListViewHolder holder = new CommentsListViewHolder();
        holder.tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        holder.tvComment = (TextView) view.findViewById(R.id.tvComment);
        holder.ivAvatar = (ImageView) view.findViewById(R.id.ivAvatar);
        holder.tvPubDate = (TextView) view.findViewById(R.id.tvPubDate);
        holder.tvTime = (TextView) view.findViewById(R.id.tvTime);
        holder.ivThumbsUp = (ImageView) view.findViewById(R.id.ivThumbsUp);
        holder.ivThumbsDown = (ImageView) view.findViewById(R.id.ivThumbsDown);
        holder.tvVotesUp = (TextView) view.findViewById(R.id.tvVotesUp);
        holder.tvVotesDown = (TextView) view.findViewById(R.id.tvVotesDown);
        holder.bVoteUp = (ViewGroup) view.findViewById(R.id.bVoteUp);
        holder.bVoteDown = (ViewGroup) view.findViewById(R.id.bVoteDown);
        holder.bReply = (ViewGroup) view.findViewById(R.id.bReply);
        holder.tvReply = (TextView) view.findViewById(R.id.tvReply);
        holder.ivReply = (ImageView) view.findViewById(R.id.ivReply);
        // The flags, id and content type are copied into the holder so that code holding only a
        // clicked view can identify the comment without the list entry.
        holder.isChild = entry.getIsChild();
        holder.hasChildren = entry.getHasChildren();
        holder.id = entry.getId();
        holder.content_type = entry.getContentType();

        // do this for using the ViewHolder as onClick tag
        holder.bReply.setTag(holder);
        // The same holder is shared by the row and all three buttons, so a tag read from any of
        // them gives the same comment data.
        holder.bVoteUp.setTag(holder);
        holder.bVoteDown.setTag(holder);

        // store the holder with the view.
        view.setTag(holder);

        // resources
        Resources resources = this.context.getResources();

        // set the placeholder for the avatar
        Drawable placeholder = resources.getDrawable(R.drawable.default_45);

        // set the button icons and load the avatar
        holder.ivThumbsUp.setImageDrawable(resources.getDrawable(R.drawable.icn_voteup));
        holder.ivThumbsDown.setImageDrawable(resources.getDrawable(R.drawable.icn_votedown));
        holder.ivReply.setImageDrawable(resources.getDrawable(R.drawable.icn_reply));
        // initialize is called before every start call, once per row.
        CKImageLoader.initialize(this.context);
        CKImageLoader.start(entry.getAvatar(), holder.ivAvatar, null, placeholder);

        // Change the typeface for each TextView
        holder.tvUserName.setTypeface(tfReg);
        holder.tvPubDate.setTypeface(tfReg);
        holder.tvTime.setTypeface(tfReg);
        holder.tvComment.setTypeface(tfReg);
        holder.tvVotesUp.setTypeface(tfLite);
        holder.tvVotesDown.setTypeface(tfLite);
        holder.tvReply.setTypeface(tfReg);

        // display the retrieved entry
        holder.tvUserName.setText(entry.getUsername());
        holder.tvComment.setText(entry.getComment());
        holder.tvVotesUp.setText(entry.getVotesUp());
        holder.tvVotesDown.setText(entry.getVotesDown());
        holder.tvReply.setText(resources.getString(R.string.reply_button));

        // format the date
        String wholeDate = entry.getDatePublished();
        // A space is expected between date and time, e.g. "2015-03-07 14:05:09" splits into
        // "2015-03-07" and "14:05:09".
        String[] wholeDateArray = wholeDate.split(" ");

        // yyyy-mm-dd hh:mm:ss
        String date = wholeDateArray[0];
        String[] dateArray = date.split("-");

        try {

            // mm-dd-yyyy format
            date = dateArray[1] + "-" + dateArray[2] + "-" + dateArray[0] + " | ";
            holder.tvPubDate.setText(date);

            // hh:mm:ss
            String time = wholeDateArray[1];
            String timeStamp = " AM";
            String[] timeArray = time.split(":");
            // A non-numeric hour throws NumberFormatException, which the generic catch also
            // absorbs.
            int hour = Integer.valueOf(timeArray[0]);
            String min =  timeArray[1]; // minutes

            // Hours 0 to 11 are AM and hours 12 to 23 are PM.
            if (hour < 12) {
                timeStamp = " AM";
            } else {
                timeStamp = " PM";
            }

            if (hour > 12) {
                // Only hours 13 to 23 are reduced, so 12 stays "12" with PM. For example,
                // "14:05:09" gives hour 14, then PM, then 2, which prints as "2:05 PM".
                hour = hour - 12;
            }

            // midnight shows as 12 on a 12-hour clock
            if (hour == 0) {
                // For example, "00:30:00" gives hour 0 with AM, then 12, which prints as "12:30
                // AM".
                hour = 12;
            }

            // The minutes are kept as text, so a leading zero such as "05" survives, and the
            // seconds are dropped.
            time = String.valueOf(hour) + ":" + min + timeStamp;
            holder.tvTime.setText(time);
        } catch (Exception e) {

            // A badly formed timestamp is only logged; the row is still returned without a date or
            // time.
            Log.e(TAG, "CommentsListAdapter: " + e.toString());
        }

        // check the votes table to see if the comment is already upvoted/downvoted by the user
        Map<String, Integer> votes = ((Comments) this.context).dbHelper.getVotes(
                ((Comments) this.context).content_id, holder.id);

        // make sure a record exists
        if (votes != null) {

            // find both votes
            int voteUp = votes.get("voteUp") == null ? 0 : votes.get("voteUp");
            // The vote lookup casts the context to Comments, so this adapter must be built with a
            // Comments activity. A null map means no record for this content and comment id. A
            // missing key counts as 0, and only a value of exactly 1 disables a button.
            int voteDown = votes.get("voteDown") == null ? 0 : votes.get("voteDown");

            // check if the vote is a vote up
            if (voteUp == 1) {

                // make each button unclickable
                holder.bVoteUp.setEnabled(false);

                // grey out the image
                holder.ivThumbsUp.setColorFilter(0xFF999999);
            }

            // check if the vote is a vote down
            if (voteDown == 1) {

                // make each button unclickable
                holder.bVoteDown.setEnabled(false);

                // grey out the image
                holder.ivThumbsDown.setColorFilter(0xFF999999);
            }
        }

        // Because the view is newly inflated on every call, buttons start enabled and unfiltered,
        // so only the already-voted case has to change them.
        return view;
    }
}
