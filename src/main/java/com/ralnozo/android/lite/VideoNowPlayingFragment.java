/*
 * Shows the title, author and publish date of the playing video, read from fields of the hosting
 * activity, which must be a VideoContentView. Any of the three text views missing from the layout
 * is skipped.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class VideoNowPlayingFragment extends Fragment {
	private Context context;
	private View mRoot;
	
	public VideoNowPlayingFragment() {
	}
	
	public VideoNowPlayingFragment(Context context) {
		this.context = context;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Keeps context on the current activity, so onCreateView reads the fields of the activity
		// this fragment is attached to.
		context = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 mRoot = inflater.inflate(R.layout.video_nowplaying, null);
		
		 // set title
		 TextView tvTitle = (TextView) mRoot.findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			// The cast fails unless the host is a VideoContentView.
			tvTitle.setText(((VideoContentView) context).title);
		}
		
		// set author
		TextView tvAuthor = (TextView) mRoot.findViewById(R.id.tvAuthor);
		if (tvAuthor != null) {
			tvAuthor.setText(((VideoContentView) context).author);
		}
				
		// set pubDate
		TextView tvPubDate = (TextView) mRoot.findViewById(R.id.tvPubDate);
		if (tvPubDate != null) {
			tvPubDate.setText(((VideoContentView) context).pubDate);
		}
		
		 return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps it across configuration changes; onAttach then points
		// context at the new activity.
		setRetainInstance(true);
	}
}
