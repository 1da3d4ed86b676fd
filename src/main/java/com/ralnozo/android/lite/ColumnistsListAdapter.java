/*
 * Turns the activity's shared HomeListItem list into rows for the columnists list. Entries of type
 * "ad" become one cached StoryAdView; every other entry gets a newly inflated article row whose
 * layout comes from a per-position table that alternates small and wide layouts. Article rows load
 * thumbnails through CKImageLoader, set Roboto typefaces and shorten the author line in the small
 * layout to fit the screen. getView also installs the list's item click listener, which passes
 * clicks to onListItemClick to open the entry by its content type.
 */
package com.ralnozo.android.lite;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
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
import com.ralnozo.android.CKListAdProvider;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ellevan.library.StoryAdView;
import com.ellevan.library.StoryAdViewBinder;
import com.ellevan.library.TimePosition;

import java.util.ArrayList;
import java.util.List;

public class ColumnistsListAdapter extends BaseAdapter 
{
	private Context context;
	private List<HomeListItem> listItem;
	private LayoutInflater inflater;
	/**
	 * getItemViewType returns only 0 for articles or 1 for the ad slot.
	 */
	private static final int viewTypeCount = 2; // Maximum of all view types
	private static final int adPosition = 5;
	private Typeface tfReg, tfLite;
	/**
	 * Indexed by the values in layouts: 0 is the small 88x72 row, 1 and 2 are the wide top and
	 * bottom variants.
	 */
	private ArrayList<Integer> LIST_LAYOUTS = new ArrayList<Integer>(3);
	/**
	 * One LIST_LAYOUTS index per list position, filled by getRandomLayout.
	 */
	private ArrayList<Integer> layouts = new ArrayList<Integer>();
	/**
	 * A single ad view, reused for every ad row.
	 */
	private StoryAdView adView;
	public final String TAG = "crackedlite";
	/**
	 * Field initializers run before the constructor body, so LIST_LAYOUTS is still empty here and
	 * lastId starts at 0.
	 */
	int lastId = (int) (Math.random() * LIST_LAYOUTS.size());
	
	public ColumnistsListAdapter(Context context, List<HomeListItem> list) {        
        this.context = context;
        listItem = list;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LIST_LAYOUTS.add(0, R.layout.list_wrapper_88x72);
		LIST_LAYOUTS.add(1, R.layout.list_wrapper_288x60_top);
		LIST_LAYOUTS.add(2, R.layout.list_wrapper_288x60_bottom);
                
        tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
	}
	
	/**
	 *  Specifies the number of view types in this adapter
	 */
	@Override
	public int getViewTypeCount() {	
		return viewTypeCount;
	}
	
	/**
	 * Get the type of View that will be created by getView(int, View, ViewGroup) for the specified item
	 */
	@Override
	public int getItemViewType(int position) {	
		// Position 5 counts as the ad type whenever the provider reports an ad, matching where
		// Columnists.refreshAdView inserts it.
		if(position == adPosition && CKListAdProvider.getInstance().getIsAdAvailable()) 
			return 1;			
		else 
			return 0;	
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

    public void clear() {
        // Empties the list the activity also holds, not a copy, and the layouts drawn for it.
        listItem.clear();
        layouts.clear();
    }

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		
		// The context must be a ListActivity whose layout holds R.id.list, or this cast fails.
		PullToRefreshListView list = (PullToRefreshListView)((ListActivity)context).findViewById(R.id.list); 
		ListView listView = list.getRefreshableView();

		View view;
		HomeListItem entry = listItem.get(position); // extract object data
		
		if(entry.getContentType().equals("ad")){
			
			// The ad view is built and bound once; later ad rows only call update on it.
			if(adView == null){
	            final int layout = R.layout.list_wrapper_ad;
	            ViewGroup adContainer = (ViewGroup) inflater.inflate(layout, null);

	            StoryAdViewBinder adViewBinder = new StoryAdViewBinder.Builder(adContainer)
					.setIconViewId(R.id.ivImage)
					.setTitleViewId(R.id.tvTitle)
					.setServedByStoryViewId(R.id.tvAuthor)
					.setVideoHostViewId(R.id.ad_content)
					.setTimePosition(TimePosition.Top_Right)
					.build();
			
				adView = new StoryAdView(context);
				adView.bind(adViewBinder);
			}
			adView.update();
			
            view = adView.getView();
            
		} else {	
		
			// Inflate the layout chosen for this position
			final int layout = getRandomLayout(position);
			// convertView is never reused; each call inflates a fresh row without a parent.
			view = inflater.inflate(layout, null);			
			
				// Initialize an instance of ViewHolder to cache views
				ArticleListViewHolder holder = new ArticleListViewHolder();
				
				// All ID variables are declared in ViewHolder
				holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				holder.tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
				holder.tvPubDate = (TextView) view.findViewById(R.id.tvPubDate);
				holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);
				holder.layoutId = layout;
				holder.position = position;
				
				view.setTag(holder);
					
			Resources res = context.getResources();
			CKImageLoader.initialize(context); //initialize CKImageLoader with context
			// Cases are layout resource ids: the small layout loads getThumbnail, while the wide
			// ones load the "610x127" size.
			switch (holder.layoutId) {
				case R.layout.list_wrapper_88x72:			
					Drawable drawable = res.getDrawable(R.drawable.default_88x72dp);
					CKImageLoader.start(entry.getThumbnail(), holder.ivImage, drawable, drawable);
					break;			
				default:											//use the 610x127 thumbnail, falling back to the default one
					Drawable d288x60 = res.getDrawable(R.drawable.default_288x60dp);		
					
					String thumbnail = entry.getThumbnails().get("610x127");
					// A missing size can arrive as the literal text "null"; in that case the
					// "default" thumbnail is used.
					if(thumbnail.equals("null")) thumbnail = entry.getThumbnails().get("default");
					CKImageLoader.start(thumbnail, holder.ivImage, d288x60, d288x60);
					break;			
				}		
				
				// Set text, typeface to prepare for view
				holder.tvTitle.setTypeface(tfLite);
				holder.tvAuthor.setTypeface(tfReg);
				holder.tvPubDate.setTypeface(tfReg);
				
				holder.tvTitle.setText(entry.getTitle());
				holder.tvPubDate.setText(entry.getPubDate());

				// Draw special case for 88x72 views to accommodate text lengths,
				if(holder.layoutId != R.layout.list_wrapper_88x72){
					holder.tvAuthor.setText("By: " + entry.getAuthor());
				} else {
					holder.tvAuthor.setText("By: " + entry.getAuthor());
					
					Point display = Utils.getDisplaySize(((Columnists) context).getWindowManager().getDefaultDisplay());
					int screenWidth = display.x;
					// Each character counts as 12 px and 390 px are set aside. Example: a 720 px
					// screen allows 330 px, so a 30-character line (360 px) is shortened.
					int allowableTextWidth = screenWidth - 390;
					String author = ("By: " + entry.getAuthor());
					int charWidth = 12;
					
					// shorten the author line with an ellipsis until it fits the available width
					if (author.length() * charWidth > allowableTextWidth)
					{
						int textLength = author.length() - 1;
						String finalString = author;
						// Trace for 30 characters and 330 px: textLength becomes 28, then 27,
						// where 27 × 12 = 324 fits, giving the first 27 characters plus "...".
						while (textLength * charWidth > allowableTextWidth) {
							textLength = textLength - 1;
							try {
								String substr = author.substring(0, Math.min(textLength, author.length() - 1));
								finalString = substr + "...";
							} catch (StringIndexOutOfBoundsException e) {
							}
						}
						holder.tvAuthor.setText(finalString);
					} 				
				}
				
				// Make the content container non-clickable so clicks reach the list item
				ViewGroup contentModule = (ViewGroup) view.findViewById(R.id.ContentModule);
				// Some layouts may lack ContentModule, so it is null-checked.
				if(contentModule != null)
					contentModule.setClickable(false);
			
				
				// Forward list item clicks to onListItemClick()
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
						ColumnistsListAdapter.this.onListItemClick(v, pos, id);
					}
				});
			}		
		
		return view; 
	}
	
	/**
	 * Opens the content of the clicked list item according to its content type.
	 * 
	 * The click position is offset by one because of the pull-to-refresh header row.
	 * 
	 * @param v         The clicked view
	 * @param pos       The position of the clicked row in the list
	 * @param id        The row id of the clicked item
	 */
	protected void onListItemClick(View v, int pos, long id) {
        final HomeListItem entry = listItem.get(pos-1);
        final String content_id = entry.getContentId();
        String content_type = entry.getContentType();

    	// Go views by content_type
    	if(content_type.equals("photoshop") || content_type.equals("photoplasty")){ 										
    		
    		Navigator.gotoPhotoplasty(context, content_id);
    	} 
    	else if(content_type.equals("video")) {

    		Navigator.gotoVideoContent(context, content_type, content_id, entry.getMedia(), entry.getTitle(), entry.getAuthor(), entry.getPubDate(), entry.getUrlDomain());
    	}
    	else { 							
    		
    		 Navigator.gotoArticleContent(context, content_type, content_id);
    	}
    }
	

	/**
	 * Get the layout resource for the given position, assigning layouts to the list items when needed
	 * @return the layout resource id
	 */
	private int getRandomLayout(int position) {	
		// Draws only for the positions the table lacks, position p taking rndx p + 1. Odd rndx
		// gets 0 (small row); even rndx gets 1 or 2 with equal chance, so rndx 1, 2, 3 yields 0,
		// 1 or 2, then 0.
		if(layouts.size() != listItem.size()){
			for(int rndx = layouts.size() + 1; rndx <= listItem.size(); rndx++) {
				if(rndx % 2 != 0) {
					lastId = 0; //88x72 view
				} else { //288x60 view, top or bottom variant
					lastId = Math.random() < 0.5 ? 1 : 2;
				}
				layouts.add(lastId);
			}
		}
		// The position selects an index in layouts, and that index selects the resource id in
		// LIST_LAYOUTS.
		return LIST_LAYOUTS.get(layouts.get(position));
	}
	
}
