/*
 * Feeds the photoplasty list by reading the activity's own parents and children lists by
 * reference. Each group row shows a thumbnail, title, author and date, and its one child row shows
 * the summary text. getGroupView also installs the list's group-click and child-click listeners,
 * which it looks up through the context. This means the context must be the
 * SherlockExpandableListActivity that holds R.id.expandable_list.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockExpandableListActivity;
import com.ralnozo.android.CKImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import java.util.ArrayList;
import java.util.List;

public class PhotoplastyExpandableListAdapter extends BaseExpandableListAdapter {
	public final String TAG = "crackedlite";
	private LayoutInflater inflater;
	private List<HomeListItem> parents = new ArrayList<HomeListItem>();
	private List<Object> children = new ArrayList<Object>();
	private Context context;
	private Typeface tfReg, tfLite;

	/**
	 * The lists are kept, not copied, so appends and clears made by the activity reach this
	 * adapter directly. The two fonts are loaded once here for use in group rows.
	 */
	public PhotoplastyExpandableListAdapter(Context context, List<HomeListItem> parents, List<Object> children) {
		this.context = context;
		this.parents = parents;
		this.children = children;
		
		this.setInflater((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}

	private void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;

	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	// number of Children for a Group object
	@Override
	public int getChildrenCount(int groupPosition) {
		// Each children entry is a list, so every group reports the size of its summary list,
		// which is 1 for feed rows.
		return ((List<?>)children.get(groupPosition)).size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, 
			View convertView, ViewGroup parent) {
		HomeListItem groupRow = parents.get(groupPosition);
		// Always reads element 0 of the group's list, so every child position of a group shows the
		// same summary.
		String summary = (String)((List<?>)children.get(groupPosition)).get(0);
		
		HomeListViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photoplasty_list_child, null);
			
			holder = new HomeListViewHolder();
			holder.tvSummary = (TextView) convertView.findViewById(R.id.tvSummary);
			
			convertView.setTag(holder);
		}
		else {
			holder = (HomeListViewHolder) convertView.getTag();
		}

		Typeface tfReg = Typeface.createFromAsset(
				context.getAssets(), "fonts/Roboto-Regular.ttf");
		holder.tvSummary.setTypeface(tfReg);
		holder.tvSummary.setText(summary);
		
		// tvStartWith is not part of the view holder and may be missing from the layout, so it is
		// looked up and null-checked on every bind.
		TextView tvStartWith = (TextView)convertView.findViewById(R.id.tvStartWith);
		if (tvStartWith != null) {
			tvStartWith.setTypeface(tfReg);
			tvStartWith.setText("Start with #" + groupRow.getData());
		}

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return parents.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return parents.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {	
		final PullToRefreshExpandableListView list = 
				(PullToRefreshExpandableListView)((SherlockExpandableListActivity)context).findViewById(R.id.expandable_list);
		HomeListItem row = parents.get(groupPosition);
		Resources r = context.getResources();

		HomeListViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.photoplasty_list_parent, null);

			holder = new HomeListViewHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			holder.tvAuthor = (TextView) convertView.findViewById(R.id.tvAuthor);
			holder.tvPubDate = (TextView) convertView.findViewById(R.id.tvPubDate);	
			holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
			
			convertView.setTag(holder);
		}
		else {
			holder = (HomeListViewHolder) convertView.getTag();
		}
		
		View dropShadow = convertView.findViewById(R.id.drop_shadow);
		// An expanded group lets the thumbnail take its natural height and hides the drop shadow.
		// A collapsed group fixes the height at 74dp, for example 148px at density 2.
		if (isExpanded) {
			dropShadow.setVisibility(View.GONE);
			holder.ivImage.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		else {
			dropShadow.setVisibility(View.VISIBLE);			
			holder.ivImage.getLayoutParams().height = (int) TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP, 74, r.getDisplayMetrics());
		}

		Drawable default_drawable = r.getDrawable(R.drawable.default_288x60dp);
		CKImageLoader.initialize(context);
		// Uses the 650x297 thumbnail when it exists and falls back to the default one. The
		// placeholder drawable is shown while the image loads and if loading fails.
		String source = row.getThumbnails().get("650x297");
		if (source == null) source = row.getThumbnails().get("default");
		CKImageLoader.start(source, holder.ivImage, default_drawable, default_drawable);
		holder.tvTitle.setTypeface(this.tfLite);
		holder.tvAuthor.setTypeface(this.tfReg);
		holder.tvPubDate.setTypeface(this.tfReg);
		holder.tvTitle.setText(row.getTitle());
		holder.tvAuthor.setText("By: " + row.getAuthor());			
		holder.tvPubDate.setText(row.getPubDate());

		// Listeners are set again on every bind, and each call replaces the previous listener on
		// the list's inner view.
		list.getRefreshableView().setOnGroupClickListener(new OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				ImageView img = (ImageView) v.findViewById(R.id.ivImage);
				if (img != null) {
					if (parent.isGroupExpanded(groupPosition)) {
						img.setScaleType(ImageView.ScaleType.CENTER_CROP);
						img.invalidate();
					}
					else {
						img.setScaleType(ImageView.ScaleType.CENTER_CROP);
						img.invalidate();
					}
				}
				// Returning false lets the list carry out its normal expand or collapse.
				return false;
			}
		});
		list.getRefreshableView().setOnChildClickListener(new OnChildClickListener(){

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A tap on a child opens the photoplasty for its group's content id. Returning
				// true consumes the click.
				String content_id = parents.get(groupPosition).getContentId();
				Navigator.gotoPhotoplasty(context, content_id);
				return true;
			}		
		});

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	public void clear() {
	}
}
