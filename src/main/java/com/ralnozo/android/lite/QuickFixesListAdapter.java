/*
 * Binds HomeListItem entries to quickfix_list rows, reading straight from the list the QuickFixes
 * activity owns, so adds and clears there appear once the activity notifies the adapter. getView
 * reuses rows through a HomeListViewHolder tag, restyles each row by its numeric content type,
 * shortens the author line to an estimated pixel width and starts a thumbnail load. It casts its
 * context to ListActivity and to QuickFixes and finds the list view by id, so it works only inside
 * that activity. Row taps go through onListItemClick to the article content screen.
 */
package com.ralnozo.android.lite;

import android.app.ListActivity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.android.CKImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class QuickFixesListAdapter extends BaseAdapter {

	private Context context;
	private List<HomeListItem> listItem;
	private Typeface tfReg;
	private Typeface tfLite;
	public final String TAG = "crackedlite";

	/**
	 * Both Roboto faces are loaded from assets once here, so getView only applies them.
	 */
	public QuickFixesListAdapter(Context context, List<HomeListItem> list) {
		this.context = context;
		this.listItem = list;
		tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	@Override
	public long getItemId(int position) {
		// Row ids are simply positions.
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
	 * Empties the list shared with the activity. The caller must notify the adapter itself.
	 */
	public void clear(){
		listItem.clear();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {

		// Context is cast to ListActivity here and to QuickFixes below, so the adapter must be
		// built with that activity.
		PullToRefreshListView list = (PullToRefreshListView) ((ListActivity) context).findViewById(R.id.list);
		ListView listView = list.getRefreshableView();

		HomeListItem entry = listItem.get(position);
		
		HomeListViewHolder holder; 

		// New rows are inflated and their views cached in a holder stored on the tag. Recycled
		// rows take the holder from the tag and skip the findViewById lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.quickfix_list, null);
			holder = new HomeListViewHolder();
			holder.ivContentIcon = (ImageView) convertView.findViewById(R.id.ivContentIcon);
			holder.tvContentType = (TextView) convertView.findViewById(R.id.tvContentType);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
			holder.tvPubDate = (TextView) convertView.findViewById(R.id.tvPubDate);
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			convertView.setTag(holder);
		} else {
			holder = (HomeListViewHolder) convertView.getTag();
		}
		// Base colours are reset on every call so a recycled row does not keep the colours of its
		// previous content type. The switch below overrides them.
		View contentBar = convertView.findViewById(R.id.content_bar);
		contentBar.setBackgroundColor(0xffcc0000);
		View iconBg = convertView.findViewById(R.id.vContentIconBg);
		iconBg.setBackgroundColor(0xff330000);
		holder.tvContentType.setTypeface(tfReg);
		holder.tvTitle.setTypeface(tfLite);
		holder.tvAuthor.setTypeface(tfReg);
		holder.tvPubDate.setTypeface(tfReg);

		holder.tvTitle.setText(entry.getTitle());
		holder.tvPubDate.setText(entry.getPubDate());
		final int charWidth = 12;
		Point screen = Utils.getDisplaySize(((QuickFixes)context).getWindowManager().getDefaultDisplay());

		// Roughly truncate the author line to fit the space left beside the thumbnail
		int allowableTextWidth = screen.x - 390;
		// Each character is counted as charWidth pixels. For example, with screen.x 720 the limit
		// is 330, and a 30-character author line (360) loses characters until textLength*12 ≤ 330,
		// at 27, giving the first 27 characters plus "...".
		String author = "By: " + entry.getAuthor();
		if(author.length() * charWidth > allowableTextWidth){
			int textLength = author.length()- 1;
			String finalString = author;
			while((textLength) * charWidth > allowableTextWidth){
				textLength--;
				// When textLength drops below zero, on a screen too narrow for any text, substring
				// throws. The catch keeps the last finalString, and the loop runs until the
				// product falls under the limit.
				try{
				String substr = author.substring(0, Math.min(textLength, (author.length() - 1)));
				finalString = substr + "...";
				}catch(StringIndexOutOfBoundsException e){	
				}
			}
		holder.tvAuthor.setText(finalString);
		Log.d("crackedlite", "author:" + author + " finalString:" + finalString);
		}else{
			holder.tvAuthor.setText(author);
			Log.d("crackedlite", "author:" + author);
		}
		Resources res = context.getResources();
		
		Drawable drawable = res.getDrawable(R.drawable.default_88x72dp);
		
		// getData is parsed as an int, so a non-numeric string throws NumberFormatException out of
		// getView.
		int quickFixType =  Integer.valueOf(entry.getData());
		
		switch (quickFixType) {
		case 1:
	    	holder.ivContentIcon.setImageDrawable(res.getDrawable(R.drawable.icn_comic_white));
	    	iconBg.setBackgroundColor(0xff03619f);
	    	contentBar.setBackgroundColor(0xff0681d3);
	    	holder.tvContentType.setText("Comic");
			break;
		case 2:
	    	holder.ivContentIcon.setImageDrawable(res.getDrawable(R.drawable.icn_infographic_white));
	    	iconBg.setBackgroundColor(0xff2f8111);
	    	contentBar.setBackgroundColor(0xff3ca416);
	    	holder.tvContentType.setText("Infographic");
			break;
		case 3:
	    	holder.ivContentIcon.setImageDrawable(res.getDrawable(R.drawable.icn_images_white));
	    	iconBg.setBackgroundColor(0xff099798);
	    	contentBar.setBackgroundColor(0xff0ebfc0);
	    	holder.tvContentType.setText("Viral Images");
			break;
		case 4:
	    	holder.ivContentIcon.setImageDrawable(res.getDrawable(R.drawable.icn_articles_white));
	    	iconBg.setBackgroundColor(0xff9d1414);
	    	contentBar.setBackgroundColor(0xffc31b1b);
	    	holder.tvContentType.setText("Article");
			break;
		case 5:
	    	holder.ivContentIcon.setImageDrawable(res.getDrawable(R.drawable.icn_video_white));
	    	iconBg.setBackgroundColor(0xffe69311);
	    	contentBar.setBackgroundColor(0xfffabe24);
	    	holder.tvContentType.setText("Cracked Video");
			break;
		case 6:
	    	holder.ivContentIcon.setImageDrawable(res.getDrawable(R.drawable.icn_video_white));
	    	iconBg.setBackgroundColor(0xffe69311);
	    	contentBar.setBackgroundColor(0xfffabe24);
	    	holder.tvContentType.setText("Viral Video");
			break;
		// Any other value keeps the base colours and clears the icon and label, so a recycled row
		// does not keep the ones it showed before.
		default:
			holder.ivContentIcon.setImageDrawable(null);
			holder.tvContentType.setText("");
			break;
	    
	    }
		CKImageLoader.initialize(context);
		CKImageLoader.start(entry.getThumbnail(), holder.ivImage, drawable, drawable);
		
		View content = convertView.findViewById(R.id.ContentModule);
		// ContentModule is made non-clickable so it does not take the tap away from the list's
		// item click handling.
		content.setClickable(false);
		
		// The listener is set again on every getView call. Each one replaces the last, and all of
		// them route to onListItemClick.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
				onListItemClick(view, pos, id);
			}
		});
		return convertView;
	}	
	
	protected void onListItemClick(View v, int pos, long id){

		// Positions from the pull-to-refresh list count its header row, so the entry is at pos -
		// 1.
		HomeListItem entry = listItem.get(pos - 1);
		String content_id = entry.getContentId();
		Navigator.gotoArticleContent(context, "quickfix", content_id);
	}
}
