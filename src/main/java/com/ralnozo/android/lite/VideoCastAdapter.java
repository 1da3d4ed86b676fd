/*
 * Binds a list of cast entries to list rows, each row showing an actor name and a character name.
 * Every item must be a HashMap<String, String> with "cast_name" and "character_name" keys. Rows
 * are reused through a view holder stored as the view's tag.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoCastAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference, so clear also empties the caller's list.
     */
    private List<Object> listItem;

    public VideoCastAdapter(Context context, List<Object> listItem) {
        this.context = context;
        this.listItem = listItem;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public Object getItem(int position) {
        return listItem.get(position);
    }

    /**
     * Caches the two TextViews so findViewById runs only when a row is first inflated.
     */
    public class ListViewHolder {

        TextView tvCastMember, tvCastPosition;

    }

    /**
     * The caller must call notifyDataSetChanged afterwards.
     */
    public void clear() {
        listItem.clear();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ListViewHolder holder = null;

        // Reuses convertView unless its tag is that exact "horizontalScroller" string object,
        // since != compares references.
        if ((convertView != null) && (convertView.getTag() != "horizontalScroller")) {
            holder = (ListViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.video_cast_listitem, null);
            holder = new ListViewHolder();
            holder.tvCastMember = (TextView) convertView.findViewById(R.id.tvCastMember);
            holder.tvCastPosition = (TextView) convertView.findViewById(R.id.tvCastPosition);
            convertView.setTag(holder);
        }
        // The typeface is loaded from assets again on every getView call.
        Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        holder.tvCastMember.setTypeface(tfReg);
        holder.tvCastPosition.setTypeface(tfReg);

        // A missing key gives null, which leaves the TextView empty.
        Map<String, String> member = (HashMap<String, String>) listItem.get(position);
        holder.tvCastMember.setText(member.get("cast_name"));
        holder.tvCastPosition.setText(member.get("character_name"));

        return convertView;
    }
}
