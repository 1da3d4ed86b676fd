/*
 * Binds a list of HomeListItem entries into rows of list_wrapper_88x72, reusing each row's child
 * views through a HomeListViewHolder kept in the row's tag. Each row gets a thumbnail with a
 * placeholder, Roboto faces, the title, the date and a formatted view count. Every getView call
 * also sets the item listener of the activity's android.R.id.list to onListItemClick, which opens
 * a screen chosen by the entry's content type. The adapter holds the caller's list itself, so
 * clear() empties that list.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralnozo.android.CKImageLoader;

import java.text.NumberFormat;
import java.util.List;

public class VideoMoreAdapter extends BaseAdapter {
	public final String TAG = "crackedlite";
	
	private Context context;
	/**
	 * Shared with the caller rather than copied; changes to it show after notifyDataSetChanged.
	 */
	public List<HomeListItem> listItem;
	
	public VideoMoreAdapter(Context context, List<HomeListItem> list) {
		this.context = context;
		this.listItem = list;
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
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		// Requires the context to be a SherlockFragmentActivity; any other Context fails this
		// cast.
		ListView list = (ListView) ((SherlockFragmentActivity) context).findViewById(android.R.id.list);
		HomeListItem entry = listItem.get(position);
		HomeListViewHolder holder;
		
		// A recycled row already carries its holder in the tag, so the child lookups run only when
		// a row is first inflated.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_wrapper_88x72, null);
			holder = new HomeListViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
			holder.tvPubDate = (TextView) convertView.findViewById(R.id.tvPubDate);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		} else {
			holder = (HomeListViewHolder) convertView.getTag();
		}
		
		// set thumbnail
		final Drawable placeholder = context.getResources().getDrawable(R.drawable.default_88x72dp);
		// The placeholder is shown both while loading and on failure, so a missing thumbnail keeps
		// the default image.
		CKImageLoader.initialize(context);
		CKImageLoader.start(entry.getThumbnail(), holder.ivImage, placeholder, placeholder);
		
		//set typefaces
		final Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		final Typeface tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		holder.tvTitle.setTypeface(tfLite);
		holder.tvAuthor.setTypeface(tfReg);
		holder.tvPubDate.setTypeface(tfReg);
		
		//set text
		holder.tvTitle.setText(entry.getTitle());
		holder.tvPubDate.setText(entry.getPubDate());
		// getAuthor holds a view count as digits: "12345" becomes "views: 12,345" in a locale with
		// comma grouping, and a non-numeric value throws NumberFormatException.
		holder.tvAuthor.setText("views: "+NumberFormat.getIntegerInstance().format(Integer.valueOf(entry.getAuthor())));
		
		// The listener is replaced on each call, and every instance does the same thing, so the
		// last one set is the one that runs.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> av, final View v, final int pos, final long id) {
				onListItemClick(v, pos, id);
		    }
		});
		
		// Non-clickable rows let touches fall through to the ListView, so its item listener fires.
		convertView.setClickable(false);
		convertView.findViewById(R.id.ContentModule).setClickable(false);

		return convertView;
	}
	
	protected void onListItemClick(final View v, final int pos, final long id) {
		ListView view = (ListView) ((SherlockFragmentActivity) context).findViewById(android.R.id.list);
		try {
			HomeListItem entry = listItem.get(pos);
			String content_id = entry.getContentId();
			String content_type = entry.getContentType();
		
			// The photo types "photoshop" and "photoplasty" open by id alone, "video" passes the
			// media and metadata, and every other type opens as an article. A null type or other
			// missing entry data throws NullPointerException, which is logged and ignored.
			if (!(content_type.equals("photoshop") || content_type.equals("photoplasty"))) {
				if (content_type.equals("video")) {
					Navigator.gotoVideoContent(context, content_type, content_id, entry.getMedia(), entry.getTitle(), entry.getAuthor(), entry.getPubDate(), entry.getUrlDomain());
				} else {
					Navigator.gotoArticleContent(context, content_type, content_id);
				}	
			} else {
				Navigator.gotoPhotoplasty(context, content_id);
			}	
		} catch (NullPointerException e) {
			Log.e(TAG, "onListItemClick: "+ e.toString());
		}
	}
}
