/*
 * Binds a list of named items to rows that each show the name and a switch, writing switch changes
 * straight back into the item's active flag. The fragment assigns its own list to listItems and
 * then calls notifyDataSetChanged; the adapter reads items by position and keeps no copy.
 */
package com.ralnozo.android.lite;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuEditorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount returns 0 before the fragment's first load.
     */
    public List<DrawerMenuEditor.ListObject> listItems = new ArrayList<DrawerMenuEditor.ListObject>();

    public DrawerMenuEditorAdapter() {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // create a new view
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_editor_listitem, viewGroup, false);

        // The holder looks up its label and switch once, so binding does no view lookups.
        ListViewHolder vh = new ListViewHolder(this, v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final DrawerMenuEditor.ListObject item = listItems.get(position);
        // A null entry leaves the row with whatever text and switch state it showed last.
        if (item == null)
            return;

        ListViewHolder holder = (ListViewHolder) viewHolder;
        holder.tvMenuItemName.setText(item.name);
        // The listener is set first, so a recycled row's switch no longer writes to its old item.
        holder.sMenuItemSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.active = isChecked;
            }
        });
        // Setting the state fires the new listener, which stores the same value back into this
        // item; if this came before the listener, the previous item's listener would receive it.
        holder.sMenuItemSwitch.setChecked(item.active);
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Holds the row's two views, found by id in the item layout.
     */
    public static class ListViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvMenuItemName;
        private final Switch sMenuItemSwitch;

        private DrawerMenuEditorAdapter adapter;

        public ListViewHolder(DrawerMenuEditorAdapter adapter, View itemView) {
            super(itemView);

            this.adapter = adapter;

            tvMenuItemName = (TextView) itemView.findViewById(R.id.tvMenuItemName);
            sMenuItemSwitch = (Switch) itemView.findViewById(R.id.sMenuItemSwitch);
        }
    }
}
