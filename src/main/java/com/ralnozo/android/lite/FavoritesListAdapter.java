/*
 * Binds each HomeListItem of the favorites screen to a freshly inflated row and handles row taps.
 * It reads the checked state from the hosting FavoritesList's ABSListView to tint selected rows,
 * and draws an item whose data is "true" as a pending-delete row that shows only its undo view. A
 * tap opens the item's content by type, or on a pending-delete row clears the mark. The context
 * must be the FavoritesList activity, since getView casts it to reach the list and the window
 * manager.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.ralnozo.android.CKImageLoader;

import de.timroes.android.ui.ABSListView;

import java.util.List;

public class FavoritesListAdapter extends BaseAdapter {

	public final String TAG = "crackedlite";
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The same list object the activity passed in, so marks made there appear on the next redraw,
	 * and clear() empties it for the activity too.
	 */
	public List<HomeListItem> listItem; 
	private Typeface tfReg;
	private Typeface tfLite;

	public FavoritesListAdapter(Context context, List<HomeListItem> list) {
		this.context = context;
		listItem = list;
		// Both typefaces are loaded once per adapter rather than once per row.
		tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
        return listItem.size();
	}

	public Object getItem(int position) {
		return listItem.get(position);
	}	

	public void clear() {
		listItem.clear();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		ABSListView listView = (ABSListView) ((SherlockActivity) context).findViewById(android.R.id.list);
		
		HomeListItem entry = listItem.get(position);

		// Every call inflates a new row, so its views start in the layout's default state. That is
		// why the pending-delete branch below has no else that restores visibility.
		convertView = inflater.inflate(R.layout.favoriteslist_wrapper_88x72, null);

        FavoritesListViewHolder holder = new FavoritesListViewHolder();
        holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        holder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
        holder.tvPubDate = (TextView) convertView.findViewById(R.id.tvPubDate);
        holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
        holder.vUndo = convertView.findViewById(R.id.vUndo);
        holder.position = position;
		convertView.setTag(holder);

		Resources res = context.getResources();
		Drawable drawable = res.getDrawable(R.drawable.default_88x72dp);
		CKImageLoader.initialize(context);
		CKImageLoader.start(entry.getThumbnail(), holder.ivImage, drawable, drawable);

		holder.tvTitle.setTypeface(tfLite);
		holder.tvAuthor.setTypeface(tfReg);
		holder.tvPubDate.setTypeface(tfReg);

		holder.tvTitle.setText(entry.getTitle());

		holder.tvPubDate.setText(entry.getPubDate());

		Point screen = Utils.getDisplaySize(((FavoritesList) context).getWindowManager().getDefaultDisplay());
		int screenWidth = screen.x;

		int allowableTextWidth = screenWidth - 390;
		String author = "";
		// An empty author gets no "By: " prefix and leaves the author view blank.
		if (!entry.getAuthor().equals("")) {
			author = "By: " + entry.getAuthor();
		}
		
		// The author is cut from the end, one character at a time, until its estimated width fits,
		// and "..." is added. Example: a 720px screen allows 330; a 30-character author is 360
		// wide, and the loop stops at 27 characters (324), showing 27 characters plus "...".
		int charWidth = 12;
		if (author.length()*charWidth > allowableTextWidth) {
			int textLength = author.length() - 1;
			String finalString = author.isEmpty() ? author : author.substring(0, textLength) + "...";
			while (textLength*charWidth > allowableTextWidth) {
				textLength = textLength - 1;
				try {
					String substr = author.substring(0, Math.min(textLength, author.length()-1));
					finalString = substr + "...";
				} catch (StringIndexOutOfBoundsException e) {
				} 
			}
			holder.tvAuthor.setText(finalString);
		} else {
			holder.tvAuthor.setText(author);
		}
        
        View contentWrapper = convertView.findViewById(R.id.ContentWrapper);
        View contentModule = convertView.findViewById(R.id.ContentModule);
		
		// Checked rows take the long-press tint on both containers; all others are white.
		if(listView.isItemChecked(position)){
			contentWrapper.setBackgroundColor(context.getResources().getColor(R.color.listitem_longpress));
			contentModule.setBackgroundColor(context.getResources().getColor(R.color.listitem_longpress));
		} else {
			contentWrapper.setBackgroundColor(context.getResources().getColor(R.color.color_white));
			contentModule.setBackgroundColor(context.getResources().getColor(R.color.color_white));
		}
		
		if (entry.getData().equals("true")){
			contentModule.setVisibility(View.GONE);
			holder.vUndo.setVisibility(View.VISIBLE);
			View dropShadow = convertView.findViewById(R.id.drop_shadow);
			dropShadow.setVisibility(View.GONE);
		}
		
		// Item taps on the list go to onListItemClick; the listener is set again each time a row
		// is bound.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	    		onListItemClick(view , position, id);
	    	}
	    });

		// Making the row and its content non-clickable leaves the tap to the list, so its item
		// click listener fires.
		convertView.setClickable(false);
		contentModule.setClickable(false);
		
		return convertView;
	}

	// Picks the correct Activity depending on the row selected
	protected void onListItemClick(View v, int position, long id) {
		ABSListView listView = (ABSListView) ((SherlockActivity) context).findViewById(android.R.id.list);
		try {
			HomeListItem entry = listItem.get(position);
			
			// Unmarked rows navigate: photoshop and photoplasty open the same screen, and
			// craptions reuse the page value kept in the media field.
			if (!entry.getData().equals("true")) {
				String content_id = entry.getContentId();
				String content_type = entry.getContentType();
	
				if ((content_id != null) && (content_type != null)) {
					if ((content_type.equals("photoshop")) || (content_type.equals("photoplasty"))) {
						Navigator.gotoPhotoplasty(context, content_id);
					} else if (content_type.equals("video")) {
						Navigator.gotoVideoContent(context, content_type, content_id, entry.getMedia(), entry.getTitle(), entry.getAuthor(), entry.getPubDate(), entry.getUrlDomain());
					} else if (content_type.equals("craption")) {
						Navigator.gotoCraptions(context, entry.getMedia());
					} else {
						Navigator.gotoArticleContent(context, content_type, content_id);
					}
				}
			} else {
				// Tapping a pending-delete row is the undo: the mark is cleared and the row's
				// views are restored before the redraw.
				listView.setItemChecked(position, false);
				entry.setData("false");
				v.findViewById(R.id.ContentModule).setVisibility(View.VISIBLE);
				v.findViewById(R.id.vUndo).setVisibility(View.GONE);
				v.findViewById(R.id.drop_shadow).setVisibility(View.VISIBLE);
				notifyDataSetChanged();
			}
		} catch (java.lang.NullPointerException e) {
			// A null data or id field, or a failed view lookup, ends the tap with only a log
			// entry.
			Log.e(TAG, "onListItemClick: " + e.toString());
		}
	}
	
}
