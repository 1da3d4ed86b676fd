/*
 * Binds a list of HomeListItem entries to rows: position 0 is a bare gallery layout, and every
 * other row is an article card showing title, author, date and raw content type with the default
 * thumbnail. Every card bind also loads fonts and sets the item click listener on the activity's
 * pull-to-refresh list, which sends clicks to onListItemClick. The constructor sets up an image
 * cache and the shared image loader. The nested pager adapter builds feature pages straight from
 * HomeFeatureItem fields. The context must be an Activity whose R.id.list is a
 * PullToRefreshListView.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnozo.android.CKImageCache;
import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKLinearGradient;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

public class ListAdapter extends BaseAdapter {
    // Debugging TAG
    public final String TAG = "crackedlite";
    
    private Context context; 
    private List<HomeListItem> listItem;
    
    /** CKImageCache to store any cached image results. */
    private CKImageCache imageCache;
    
    public ListAdapter(Context context, List<HomeListItem> listItem) {
        this.context = context;
        this.listItem = listItem;
        // CKImageCache Instantiation 
        this.imageCache = new CKImageCache(context, "com.ralnozo.android.lite", 10 * 1024 * 1024, Bitmap.CompressFormat.PNG, 80);
        CKImageLoader.initialize(context);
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
        //Generate ListView Item using Layout
    	HomeListItem entry = listItem.get(position);
    	
		// If feature item at top
		if (position == 0) {			
			// The entry is fetched before this check, so row 0 still reads listItem.get(0) but
			// shows only the gallery layout, with no pager adapter attached; it is always inflated
			// fresh and tagged "featuredArticle".
			convertView = ((LayoutInflater)context.getSystemService
		            (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_gallery, 
		                    null);
			convertView.setTag("featuredArticle");
			
		} else { // Else go for standard article item
	        // Views tagged "featuredArticle" are inflated again because their tag is not a holder
	        // and the cast below would fail.
	        if (convertView == null || convertView.getTag()=="featuredArticle") {
	            convertView = ((LayoutInflater)context.getSystemService
	            (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.home_list, 
	                    null);
	            
	            // Store views we need to update into holder
	            HomeListViewHolder holder = new HomeListViewHolder();
                holder.tvContentType = (TextView)convertView.findViewById(R.id.tvContentType);
                holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                holder.tvAuthor = (TextView)convertView.findViewById(R.id.tvAuthor);
                holder.tvPubDate = (TextView)convertView.findViewById(R.id.tvPubDate);
                holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);                
                convertView.setTag(holder);
	        }
	        
	        // These three typefaces are read from assets on every card bind.
	        Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"); 
	        Typeface tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"); 
	        Typeface tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"); 
	        
	        
	        HomeListViewHolder holder = (HomeListViewHolder)convertView.getTag();
	        holder.tvContentType.setTypeface(tfBold);
	        holder.tvTitle.setTypeface(tfLite);
	        holder.tvAuthor.setTypeface(tfReg);
	        holder.tvPubDate.setTypeface(tfReg);
	        

	        holder.tvTitle.setText(entry.getTitle());
	        holder.tvAuthor.setText("By: " + entry.getAuthor());
	        holder.tvPubDate.setText(entry.getPubDate());
	        holder.tvContentType.setText(entry.getContentType());
	        Drawable oldImage = context.getResources().getDrawable(R.drawable.default_88x72dp);
	        
	        // The thumbnail slot always shows the default_88x72dp drawable.
	        holder.ivImage.setImageDrawable(oldImage);
	        
	        // Each card bind replaces the list's click listener with a new anonymous one; every
	        // one of them sends the click to onListItemClick.
	        PullToRefreshListView list = (PullToRefreshListView)((Activity) context).findViewById( R.id.list );
	    	
	        // ListView Item Click Listener
	        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
	                  onListItemClick(v, pos, id);
	            }

	        });

        }
        
        
        return convertView;
    }
    
    /**
     * id is the value getItemId returned, which equals the position; the item is looked up in
     * listItem by pos.
     */
    protected void onListItemClick(View v, int pos, long id) {
    	Log.d(TAG, "CLICKED " + id);
    	
        HomeListItem item = listItem.get(pos);
    }
    
    
	/**
	 * Custom Pager Adapter
	 */
	public static class CKPagerAdapter extends PagerAdapter {	
		Context context;
		List<HomeFeatureItem> list;
		int count;
		String TAG = "crackedlite";
		
		/**
		 * The list is raw-typed but read as HomeFeatureItem, and count must not exceed its size.
		 */
		public CKPagerAdapter(Context ctx, int count, List list) {
			this.context = ctx;
			this.count = count;
			this.list = list;
		}
		
		public int getCount() {
		    return count;
		}
		
		public Object instantiateItem(ViewGroup collection, int position) {                
		    LayoutInflater inflater = (LayoutInflater)
		                collection.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    View view = inflater.inflate(R.layout.fragment_pager_feature, null);
		    
		    ImageView ivImage = (ImageView) view.findViewById(R.id.feature_image);
		    // The feature image is set as a background from the item's resource id, not loaded
		    // through the image loader.
		    ivImage.setBackgroundResource(list.get(position).imageResource);
		    
	        CKLinearGradient g = (CKLinearGradient) view.findViewById(R.id.gradient);
	        g.invalidate();
	        
	        // Display Title
	        TextView tvTitle = (TextView) view.findViewById(R.id.feature_title);
	        tvTitle.setText(list.get(position).title);
	        
	        // Display Byline
	        TextView tvByline = (TextView) view.findViewById(R.id.feature_byline);
	        tvByline.setText(list.get(position).byline);
	        
	        // Define Fonts
	        Typeface tfArvo = Typeface.createFromAsset(context.getAssets(), "fonts/Arvo-Bold.ttf"); 
	        // Typefaces are created anew for every instantiated page.
	        Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"); 
	        
	        // Set Fonts
	        tvTitle.setTypeface(tfArvo);
	        tvByline.setTypeface(tfReg);
		    
		    // Index 0 puts the page at the front of the pager's children; the view itself is
		    // returned as the key.
		    collection.addView(view, 0);
		    
		    return view;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			// Logs the page position before removing its view from the pager.
			Log.d(TAG, "destroyItem:" + position);
		    collection.removeView((View) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {   
		    // Identity works because instantiateItem returns the view itself as its key.
		    return view == object;
		}
		
		@Override
		public Parcelable saveState() {
		    // null means the pager keeps no adapter state.
		    return null;
		}

	}    
}
