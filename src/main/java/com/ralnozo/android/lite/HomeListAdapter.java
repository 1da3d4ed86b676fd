/*
 * Binds a home feed to a list: row 0 becomes a swipeable gallery of featured pages, and every
 * other row becomes an article card with title, date, a shortened byline, a content-type label, a
 * thumbnail and a type icon. Placeholder features are built once from the hosting Home activity's
 * featurePages. They are handed, with that same list, to the nested CKPagerAdapter, which builds
 * one page view per feature. Fonts are loaded once in the constructor and reused for every bind.
 * The context passed in must be a Home that is also a SherlockListActivity, since getView casts it
 * to both.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKLinearGradient;
import com.ralnozo.android.CKPagingIndicator;
import com.ralnozo.android.CKPullToRefreshListView;
import com.ralnozo.android.CKViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;

public class HomeListAdapter extends BaseAdapter {
    // Debugging TAG
    public final String TAG = "crackedlite";
    
    private Context context; 
    private List<HomeListItem> listItem;
    private LayoutInflater inflater;
    /**
     * Set on the gallery pager each time row 0 is bound.
     */
    private ViewPager.OnPageChangeListener listener;
    /**
     * Placeholder features, one per featured page and matched to featuredListItems by index;
     * filled once and kept across binds.
     */
    private List<HomeFeatureItem> featuredList = new ArrayList<HomeFeatureItem>();
    private List<HomeListItem> featuredListItems = new ArrayList<HomeListItem>();
    /**
     * Number of generated features; 0 means the gallery has not been filled yet, and the value
     * also serves as the pager's page count and the indicator's maximum.
     */
    public int featuredItems = 0;
    
	// Define Fonts
	private Typeface tfReg;
	private Typeface tfBold;
	private Typeface tfLite;

    /**
     * Typefaces are read from assets here once, so getView, which runs for every visible row, only
     * assigns them.
     */
    public HomeListAdapter(Context context, ViewPager.OnPageChangeListener listener, List<HomeListItem> listItem) {
        this.context = context;
        this.listener = listener;
        this.listItem = listItem;
        
		// Load Fonts
		tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"); 
		tfBold = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf"); 
		tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf"); 
        
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
 
    /**
     * The id is just the position, so ids shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }
 
    public int getCount() {
        return listItem.size();
    }
 
    public Object getItem(int position) {
        return listItem.get(position);
    }
    
    /**
     * Empties the list passed to the constructor, which is held by reference, and does not call
     * notifyDataSetChanged.
     */
    public void clear() {
    	listItem.clear();
    }
    
    
    /**
     * Takes Contenttype and translates into final format
     * @param content_type the capitalized content type
     * @return the display name of the content type
     */
    private String getContentType(String content_type) {
    	String type;
    	
		// The input is expected already passed through WordUtils.capitalize, so "blog" arrives as
		// "Blog" and maps to "Columnists"; any unmatched value, such as "Columnists" itself, is
		// shown unchanged.
		switch (content_type) {
		case "Article":
			type = "Articles";
			break;
		case "Blog":
			type = "Columnists";
			break;
		case "Photoshop":
			type = "Photoplasty";
			break;
		case "Video":
			type = "Videos";
			break;
		case "Quickfix":
			type = "Quick Fix";
			break;
		default:
			type = content_type;
			break;
		}
    	
    	return type;
    }
    
    /**
     * Row 0 ignores listItem.get(0) and always shows the gallery, so the first list entry is never
     * drawn as a card.
     */
    public View getView(int position, View convertView, ViewGroup viewGroup) {
		HomeListViewHolder holder;

		// If feature item at top
		if (position == 0) {
			// Row 0 is inflated fresh on every call instead of reusing convertView, and the string
			// tag lets later rows recognise this layout and discard it.
			convertView = inflater.inflate(R.layout.home_gallery, null);						
			convertView.setTag("horizontalScroller");
			
			// If there are no items included in featured set yet, generate them
			if (featuredItems == 0) {
				// Runs only while featuredItems is 0; if featurePages is empty nothing is added
				// and the check repeats on the next bind.
				int count = 1;
				
				// Retrieve featured pages
				featuredListItems = ((Home)this.context).featurePages;
				
				// featuredListItems now refers to the activity's own list, so the pager's titles
				// and thumbnails follow later changes to it, while the placeholder count does not.
				for (int f = 0; f < featuredListItems.size(); f++) {				
					featuredItems++;
					// Titles are numbered from 1: three feature pages give "Featured Title #1" to
					// "#3", all using the default image resource.
					featuredList.add(new HomeFeatureItem(
							R.drawable.default_320x129dp,
							"Featured Title #" + count,
							"by Cracked"));
					
					count++;
				}
			}

			// Initialize the Custom Pager Adapter
			int items = featuredItems;
			// A new pager adapter is built on every bind of row 0, sharing the same featuredList
			// and featuredListItems objects.
			CKPagerAdapter pAdapter = new CKPagerAdapter(
					context, 
					items,
					featuredList,
					featuredListItems);			
			
			// Assign Custom Pager Adapter to the view
			CKViewPager pager = (CKViewPager) convertView.findViewById(R.id.feature_container);
			pager.setAdapter(pAdapter);	
			// Every rebind returns the pager to its first page, and the indicator is reset to page
			// 0 to match.
			pager.setCurrentItem(0);
			pager.setOnPageChangeListener(listener);   
			
			// Set up paging indicator
			CKPagingIndicator pagingIndicator = (CKPagingIndicator) convertView.findViewById(R.id.paging_indicator);
			pagingIndicator.setMaxPages(featuredItems);
			
			pagingIndicator.setColor(
					context.getResources().getColor(R.color.page_indicator_on), 
					context.getResources().getColor(R.color.page_indicator_off));
			pagingIndicator.setPage(0);
			
			
		} else { // Else go for standard article item
	        // For positions above 0 the entry comes straight from listItem at the same index.
	        HomeListItem entry = listItem.get(position);
	        // A view tagged for the gallery is not reused, because its tag is a String and the
	        // cast to HomeListViewHolder in the reuse branch would fail.
	        if (convertView == null || convertView.getTag()=="horizontalScroller") {           
	            convertView = inflater.inflate(R.layout.home_list, null);

	            holder = new HomeListViewHolder();                
                holder.tvContentType = (TextView)convertView.findViewById(R.id.tvContentType);
                holder.tvTitle = (TextView)convertView.findViewById(R.id.tvTitle);
                holder.tvAuthor = (TextView)convertView.findViewById(R.id.tvAuthor);
                holder.tvPubDate = (TextView)convertView.findViewById(R.id.tvPubDate);
                holder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);   
                holder.bSeeAll = (ImageView)convertView.findViewById(R.id.bSeeAll);   

	            // ListBox
	            View bSeeAllView = convertView.findViewById(R.id.ListBox);
	            // Null-checked because the inflated layout may lack this view; ListBox is tagged
	            // only here, when the row is first inflated.
	            if (bSeeAllView != null) {
	            	bSeeAllView.setTag(entry);
	            }	        
	            
	            // DataObject
	            View dataObject = convertView.findViewById(R.id.ContentModule);
	            if (dataObject != null) {
	            	dataObject.setTag(entry);
	            }
                convertView.setTag(holder);
	        } else {
	            // DataObject
	            View dataObject = convertView.findViewById(R.id.ContentModule);
	            // ContentModule is tagged again on reuse so it carries the entry the row now
	            // shows.
	            if (dataObject != null) {
	            	dataObject.setTag(entry);
	            }
	            holder = (HomeListViewHolder) convertView.getTag();
	        }
	        
	        holder.tvContentType.setTypeface(tfBold);
	        holder.tvTitle.setTypeface(tfLite);
	        holder.tvAuthor.setTypeface(tfReg);
	        holder.tvPubDate.setTypeface(tfReg);
        
	        holder.tvTitle.setText(entry.getTitle());	
	        holder.tvPubDate.setText(entry.getPubDate());
	        
	        // Byline Ellipses && Max Length
	        Display display = ((Home) this.context).getWindowManager().getDefaultDisplay();
	        // The context must be a Home here; any other activity type throws ClassCastException.
	        Point displaySize = Utils.getDisplaySize(display);
	        int screenWidth = displaySize.x;
	        int listItemImageWidth = 88;
	        // The width budget subtracts the 88 figure and a further fixed 302 from the screen
	        // width, and text is estimated at 12 per character. Example: a 720-wide screen gives
	        // 720 - 88 - 302 = 330.
	        int allowableTextWidth = (screenWidth - listItemImageWidth) - 302;
	        String byline = "By: " + entry.getAuthor();
	        int text_width = 12;
	        // With a budget of 330, a 30-character byline estimates 360 and is cut: strlen falls
	        // from 29 until strlen * 12 is at most 330, stopping at 27, so the row shows the first
	        // 27 characters plus "...".
	        if ((byline.length() * text_width) > allowableTextWidth) {
	        	String final_byline = byline;
	        	int strlen = byline.length() - 1;
	        	while ((strlen * text_width) > allowableTextWidth) {
	        		strlen--;
	        		// When the budget is negative, strlen drops below zero and substring throws;
	        		// the catch keeps the last result, "..." from strlen 0, until the product
	        		// falls under the budget.
	        		try {
	        			final_byline = byline.substring(0, Math.min(strlen, byline.length()-1)) + "...";
	        		} catch(StringIndexOutOfBoundsException e) {
	        			
	        		}
	        	}
	        	holder.tvAuthor.setText(final_byline);
	        } else {
	        	holder.tvAuthor.setText("By: " + entry.getAuthor());
	        }
	        
	        // Content Type
	        String ctype = WordUtils.capitalize((entry.getContentType()));
    		// capitalize upper-cases the first letter of each whitespace-separated word, so
    		// "quickfix" becomes "Quickfix" and matches both switches.
    		holder.tvContentType.setText(getContentType(ctype));
    		
	        // Article Thumbnail
	        Resources r = context.getResources();	        
	        Drawable oldImage = r.getDrawable(R.drawable.default_88x72dp);	    	    
	        

		    // Retrieve Drawable Images
	        CKImageLoader.initialize(context);	
		    // The loader is initialised on every bind, then given the thumbnail URL with the
		    // default_88x72dp drawable in both drawable slots.
		    CKImageLoader.start(entry.getThumbnail(), holder.ivImage, oldImage, oldImage);
		    
		    // Distinguish Button by type
		    int icon_drawable = R.drawable.icn_articles_blue;
		    // The icon is chosen from the raw capitalised type, not the display name; an unmatched
		    // type keeps the articles icon, and "Blog" and "Columnists" share one icon, which is
		    // then set through the loader with a null source.
		    switch (ctype) {
		    case "Photoshop":
		    	icon_drawable = R.drawable.icn_photoplasty_blue;
		    	break;
		    case "Video":
		    	icon_drawable = R.drawable.icn_videos_blue;
		    	break;
		    case "Quickfix":
		    	icon_drawable = R.drawable.icn_quickfix_blue;
		    	break;
		    case "Blog":
		    	icon_drawable = R.drawable.icn_columnists_blue;
		    	break;
		    case "Columnists":
		    	icon_drawable = R.drawable.icn_columnists_blue;
		    	break;
		    case "Article":
		    	icon_drawable = R.drawable.icn_articles_blue;
		    	break;
		    }		    
		    
		    // Load images
	        CKImageLoader.start(null, holder.bSeeAll, r.getDrawable(icon_drawable), r.getDrawable(icon_drawable));	        
	    	
	        // Make the list itself non-clickable
			CKPullToRefreshListView contentList = (CKPullToRefreshListView) ((SherlockListActivity)this.context).findViewById(android.R.id.list);

			// Needs the context to be a SherlockListActivity whose android.R.id.list is a
			// CKPullToRefreshListView; this runs on every card bind.
			contentList.setClickable(false);
        }      
        
        return convertView;
    }
    
	/**
	 * Custom Pager Adapter
	 */
	public static class CKPagerAdapter extends PagerAdapter {	
		private Context context;
		private List<HomeFeatureItem> list;
		private List<HomeListItem> featurePages;
		private int count;
		private LayoutInflater inflater;
		private final String TAG = "crackedlite";
		
		/**
		 * count is the number of pages and must not exceed the sizes of list and featurePages,
		 * which are both read by the same index.
		 */
		public CKPagerAdapter(Context ctx, int count, List<HomeFeatureItem> list, List<HomeListItem> featurePages) {
			this.context = ctx;
			this.count = count;
			this.list = list;
			this.featurePages = featurePages;
	        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public int getCount() {
		    return count;
		}
		
		/**
		 * Each page takes its placeholder image from list.get(position) and its thumbnail, title
		 * and author from featurePages.get(position).
		 */
		public Object instantiateItem(ViewGroup collection, int pos) {                
		    final int position = pos;
		    
		    View view = inflater.inflate(R.layout.fragment_pager_feature, null);  
		    ImageView ivImage = (ImageView) view.findViewById(R.id.feature_image);	
		    
		    Resources r = context.getResources();	        
	        Drawable oldImage = r.getDrawable(list.get(position).imageResource);	    	            
		    
		    // Load Image
	        CKImageLoader.initialize(context);	
	        
	        // Prefer the 650x297 thumbnail, otherwise fall back to the default one
	        Map<String, String> thumbnails = featurePages.get(position).getThumbnails();
	        // The "650x297" entry is used unless it holds the literal text "null", in which case
	        // the "default" thumbnail is used instead.
	        String featureImage = thumbnails.get("650x297");
	        if (featureImage.equals("null")) {
	        	featureImage = thumbnails.get("default");
	        }
	        
	        CKImageLoader.start(featureImage, ivImage, oldImage, oldImage);
	        
	        CKLinearGradient g = (CKLinearGradient) view.findViewById(R.id.gradient);
	        // Asks the gradient overlay to redraw after inflation.
	        g.invalidate();
	        
	        // Display Title
	        TextView tvTitle = (TextView) view.findViewById(R.id.feature_title);
	        tvTitle.setText(featurePages.get(position).getTitle());
	        
	        // Display Byline
	        TextView tvByline = (TextView) view.findViewById(R.id.feature_byline);
	        tvByline.setText(featurePages.get(position).getAuthor());
	        
	        // Define Fonts
	        Typeface tfArvo = Typeface.createFromAsset(context.getAssets(), "fonts/Arvo-Regular.ttf"); 
	        // These typefaces are read from assets again for every page that is instantiated.
	        Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"); 
	        
	        // Set Fonts
	        tvTitle.setTypeface(tfArvo);
	        tvByline.setTypeface(tfReg);
		    
		    // Attach the feature page data to its view
            ViewGroup forPager = (ViewGroup) view.findViewById(R.id.feature_page);
	
            if (forPager != null) {
				// The page root carries its HomeListItem as its tag, so code holding that view can
				// read which feature it shows.
				forPager.setTag(featurePages.get(position));
            }
		    
		    // The view is added to the pager and also returned as the key that isViewFromObject
		    // and destroyItem receive.
		    collection.addView(view, 0);
		    
		    return view;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
		    ((ViewPager) collection).removeView((View) view);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {   
		    // Identity comparison works because instantiateItem returns the page view itself as
		    // the key.
		    return view == ((View) object);
		}
		
		@Override
		public Parcelable saveState() {
		    // Returning null means no adapter state is kept when the pager saves its own.
		    return null;
		}

	}        
}
