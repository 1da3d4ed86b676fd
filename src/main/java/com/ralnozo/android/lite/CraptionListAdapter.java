/*
 * Binds caption rows to a list, reusing recycled rows through a CraptionListViewHolder stored as
 * each view's tag. On every bind, getView shows the "other captions" header and divider only on
 * the first row. It then loads the avatar or shows a placeholder, applies the typefaces, and
 * writes the author, caption and score from the CraptionListItem. Every visible field is set on
 * each call, so a recycled row never shows a previous entry's data.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.android.CKImageLoader;

import java.util.List;

public class CraptionListAdapter extends BaseAdapter {

    public final String TAG = "crackedlite";

    private Context context;
    private LayoutInflater inflater;
    private Typeface tfLite;
    private Typeface tfReg;
    /**
     * The constructor stores the caller's list, not a copy; clear() empties it without notifying
     * the list view.
     */
    private List<CraptionListItem> listItem;

    public CraptionListAdapter(Context context, List<CraptionListItem> listItem){
        this.context = context;
        this.listItem = listItem;

        // typefaces
        this.tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        // Both typefaces are read from assets once per adapter rather than once per row.
        this.tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

        this.inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {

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

        this.listItem.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {

        // get the current position
        CraptionListItem entry = listItem.get(position);

        // reuse the recycled view and its holder when there is one
        CraptionListViewHolder holder;
        // The views are only looked up when a row is first inflated; a recycled row returns its
        // holder through getTag().
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.craption_list_item, null);
            holder = new CraptionListViewHolder();
            holder.tvUserName = (TextView) convertView.findViewById(R.id.tvAuthor);
            holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.tvScore = (TextView) convertView.findViewById(R.id.tvScore);
            holder.tvScoreText = (TextView) convertView.findViewById(R.id.tvScoreText);
            convertView.setTag(holder);
        } else {
            holder = (CraptionListViewHolder) convertView.getTag();
        }

        // only the first cell shows the header and divider
        if (position == 0) {
            // Visibility is set in both branches because a recycled view that once served position
            // 0 would otherwise keep its header and divider on other rows.
            TextView txt = (TextView) convertView.findViewById(R.id.tvOtherCraptions);
            txt.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        } else {
            TextView txt = (TextView) convertView.findViewById(R.id.tvOtherCraptions);
            txt.setVisibility(View.GONE);
            convertView.findViewById(R.id.divider).setVisibility(View.GONE);
        }

        // set the placeholder for the avatar
        Drawable placeholder = context.getResources().getDrawable(R.drawable.default_45);

        // display the avatar if it exists
        String thumbUrl = entry.getAvatar();
        // A null URL shows the placeholder directly; every other value, including an empty string,
        // goes through the loader.
        if (thumbUrl != null) {

            // load the avatar with CKImageLoader
            CKImageLoader.initialize(this.context);
            // The same placeholder drawable is passed for both of the loader's drawable arguments.
            CKImageLoader.start(thumbUrl, holder.ivAvatar, placeholder, placeholder);

        } else {

            // no avatar url - show the placeholder
            holder.ivAvatar.setImageDrawable(placeholder);
        }


        // Change the typeface for each TextView
        holder.tvUserName.setTypeface(this.tfLite);
        holder.tvComment.setTypeface(this.tfReg);
        holder.tvScore.setTypeface(this.tfReg);
        holder.tvScoreText.setTypeface(this.tfReg);

        // display the retrieved entry
        holder.tvUserName.setText(entry.getUsername());
        holder.tvComment.setText(entry.getComment());
        // tvScoreText only gets a typeface here, so its text comes from the layout.
        holder.tvScore.setText(entry.getScore());

        return convertView;
    }
}
