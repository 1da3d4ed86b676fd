/*
 * Shows up to five recommended items of an ArticleContentObject as a list. The content arrives
 * through the constructor or setContent, and onStart calls setFeedContent, which turns
 * recommendation group 0 into HomeListItem entries and sets a VideoMoreAdapter. The hasContent
 * flag lets that happen only once per instance, and setRetainInstance keeps the instance, with the
 * flag, across activity recreation.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.ArticleContentObject;

import java.util.ArrayList;
import java.util.List;

public class VideoMoreFragment extends ListFragment {
	private final String TAG = "crackedlite";
	private Context context;
	
	private View mRoot;
	private VideoMoreAdapter adapter;
	private ArticleContentObject content;
	private boolean hasContent = false;
	
	public VideoMoreFragment() {
	}
	
	public VideoMoreFragment(Context context, ArticleContentObject content) {
		this.context = context;
		this.content = content;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 mRoot = inflater.inflate(R.layout.video_tab_list, null);
		 return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (content != null) {
			setFeedContent();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public void setContent(final ArticleContentObject article) {
		content = article;
	}
	
	public void setFeedContent() {
		// Runs only once per instance; a null recommendation list leaves hasContent false, so a
		// later call can try again.
		if (content != null && !hasContent) {
			List<Object> recommended = content.getRecommendedItems(0);
			
			if (recommended != null) {
				hasContent = true;
				adapter = (VideoMoreAdapter) getListAdapter();
						
				final List<HomeListItem> listOfArticles = new ArrayList<HomeListItem>();
				// An existing adapter is emptied and refreshed; otherwise a new one wraps
				// listOfArticles, which the loop below fills.
				if (adapter != null) {
					adapter.clear();
					adapter.notifyDataSetChanged();
				} else {
					adapter = new VideoMoreAdapter(getActivity(), listOfArticles);
				}
					
				// With 8 recommendations the loop takes indexes 0 to 4; with 3 it takes all three.
				int maxRecommended = Math.min(5, recommended.size());
				for (int i = 0; i < maxRecommended; i++) {
					String rtitle = content.getRecommendedTitle(0, i);
					String rthumbnail = content.getRecommendedThumbUrl(0, i);
					// Cuts the URL after its first "jpg": "a/b.jpg?w=300" becomes "a/b.jpg".
					rthumbnail = rthumbnail.split("jpg")[0] + "jpg";
					String rlink = content.getRecommendedURL(0, i);
					String rviews = content.getRecommendedViews(0, i);
					String rContentType = content.getRecommendedContentType(0, i);
					String rContentId = content.getRecommendedId(0, i);
					String rdate = "";
					// A date that cannot be formatted leaves rdate empty instead of failing the
					// whole list.
					try {
						rdate = Utils.getFormattedDateString(content.getRecommendedPubDate(0, i));
					} catch (Exception e) {}
					listOfArticles.add(new HomeListItem("video", rContentType, rContentId, rtitle, rviews, rdate, rthumbnail, "", "TO BE IMPLEMENTED", "N/A", rlink, "", null));
				}
					try {
						// The fragment keeps the adapter and sets it on every list view it
						// creates, so a list rebuilt for the retained instance shows it too.
						setListAdapter(adapter);
					} catch (NullPointerException e) {
						Log.e(TAG, "[VideoMoreFragment] NO LIST: "+e);		
					}		
			}		
		}
	}
}
