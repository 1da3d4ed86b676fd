/*
 * Turns the shared HomeListItem list into video rows for the PullToRefreshListView. getView
 * inflates video_list_item only when no recycled row is given and keeps its views in a
 * VideoListViewHolder tag, then fills the text in the Roboto font, sets a black-to-transparent
 * gradient and has CKImageLoader load the thumbnail with a default image. Each call also installs
 * the list's item click listener, which opens the video screen through Navigator.
 */
package com.ralnozo.android.lite;

import android.app.ListActivity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKLinearGradient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;
import java.util.Map;

public class VideoListAdapter extends BaseAdapter {

	public final String TAG = "crackedlite";

	private Context context;
	private List<HomeListItem> listItem;
	private Typeface tfReg;

	@SuppressWarnings("static-access")
	public VideoListAdapter(Context context, List<HomeListItem> list) {
		this.context = context;
		this.listItem = list;
		// The font is loaded once here and reused for every row.
		tfReg = Typeface.createFromAsset(context.getAssets(),"fonts/Roboto-Regular.ttf");
		//Initialize the image loader
		CKImageLoader.initialize(context);		
	}

	/**
	 * Ids are just positions, so they change when the list is reset.
	 */
	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return this.listItem.size();
	}

	public Object getItem(int position) {
		return listItem.get(position);
	}

	/**
	 * Empties the list passed to the constructor, which the activity also holds.
	 */
	public void clear() {
		listItem.clear();
	}
	
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		VideoListViewHolder holder;
		// The context is cast to ListActivity, so the adapter must be built with an activity whose
		// layout has R.id.list.
		PullToRefreshListView list = (PullToRefreshListView) ((ListActivity) context).findViewById(R.id.list);
		ListView listView = list.getRefreshableView();		
		final HomeListItem entry = listItem.get(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.video_list_item, null);

			holder = new VideoListViewHolder();
			holder.tvSeason = (TextView) convertView.findViewById(R.id.tvSeason);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
			holder.tvPubDate = (TextView) convertView.findViewById(R.id.tvPubDate);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		} else {
			holder = (VideoListViewHolder) convertView.getTag();
		}

		holder.tvSeason.setTypeface(tfReg);
		holder.tvTitle.setTypeface(tfReg);
		holder.tvAuthor.setTypeface(tfReg);
		holder.tvPubDate.setTypeface(tfReg);			
		holder.tvSeason.setText("");							
		holder.tvTitle.setText(entry.getTitle());
		holder.tvPubDate.setText(entry.getPubDate());
		holder.tvAuthor.setText(entry.getAuthor());

		Drawable drawable = context.getResources().getDrawable(R.drawable.default_320x124dp);
		//Black to transparent gradient over the thumbnail
		CKLinearGradient gradient = (CKLinearGradient) convertView.findViewById(R.id.video_gradient);
		gradient.setGradientColors(Color.BLACK, Color.TRANSPARENT);

		CKImageLoader.initialize(context);
		Map<String, String> thumbs = entry.getThumbnails();
		// Prefers the "650x297" thumbnail and falls back to "default" when that entry holds the
		// text "null"; both the fallback and failure cases show default_320x124dp.
		String thumb = thumbs.get("650x297");
		if (thumb.equals("null")) thumb = thumbs.get("default");
		CKImageLoader.start(thumb, holder.ivImage, drawable, drawable);

		//Route item clicks to onListItemClick
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
				onListItemClick(v, pos, id);
	    }});
		
		return convertView;
	}

	
	protected void onListItemClick(View v, int pos, long id) {
		//The list position is offset by one (header row)
		int position = pos - 1;
		HomeListItem entry = listItem.get(position);
		String content_id = entry.getContentId();
		String content_type  = entry.getContentType();
		String content_video = entry.getMedia();
		Navigator.gotoVideoContent(context, content_type, content_id, content_video, entry.getTitle(), entry.getAuthor(), entry.getPubDate(), entry.getUrlDomain());
	}
}
