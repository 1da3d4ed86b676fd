/*
 * Plays a video inside the hosting activity's video_content container. onAttach reads the video
 * URL, content id and type from the activity's intent extras. playVideo is called from onAttach,
 * onResume and the play button; it sets up the CKVideoView on its first successful call and then
 * starts it. When playback completes, the video is rewound and hidden behind a play button added
 * to the container, and tapping that button hides it and plays again. onPrepared hides the button
 * and resizes the video.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.ralnozo.android.CKVideoView;

public class VideoPlayer extends Fragment implements OnCompletionListener, 
													OnErrorListener, 
													OnPreparedListener,
													OnClickListener {
	public String content_video = null;
	public String content_id = null;
	public String content_type = null;
	
	private CKVideoView videoView;
   	private ViewGroup videoContent;
   	protected MediaController mediaController;
   	
   	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
   	
   	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// retrieve bundled intent data
    	Intent sender = getActivity().getIntent();
    	// The activity must be started with extras; getExtras() returns null otherwise and these
    	// lines throw.
    	content_video = sender.getExtras().getString("content_video"); 
		content_id = sender.getExtras().getString("content_id");	
		content_type = sender.getExtras().getString("content_type");	
		
		// setup video player view
		videoContent = (ViewGroup) getActivity().findViewById(R.id.video_content);
    	// Plays here only when the container is already found; otherwise onResume makes the next
    	// playVideo call.
    	if (videoContent != null && content_video != null) {
        	playVideo();
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		playVideo();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.playback_button) {
			showPlaybackButton(false);
			playVideo();
		}	
	}
	
	/**
	 * Looks the button up by id each time and returns with no change if it or the activity is
	 * missing. Showing the button hides the video, and hiding it shows the video.
	 */
	private void showPlaybackButton(Boolean show) {
		ImageButton btn;
		
		try {
			btn = (ImageButton) getActivity().findViewById(R.id.playback_button);
			if (btn == null) {
				return;
			}
		} catch (NullPointerException e) {
			return;
		}
		
		if (show) {
			if (btn != null) {
				btn.setVisibility(View.VISIBLE);
			}
			videoView.setVisibility(View.INVISIBLE);
		} else {
			if (btn != null) {
				btn.setVisibility(View.INVISIBLE);
			}
			videoView.setVisibility(View.VISIBLE);
		}
	}
	
	public void playVideo() {
		if (content_video != null) {
			// A null videoView means setup has not finished; if video_view is not found the method
			// returns and a later call tries again. Once setup succeeds it never runs again, so
			// the listeners and the button are added only once.
			if (videoView == null) {
				mediaController = new MediaController(getActivity(), true);		
				videoView = (CKVideoView) getActivity().findViewById(R.id.video_view);
				
				if (videoView == null) {
					return;
				}
				
				videoView.setMediaController(mediaController);
				videoView.setOnCompletionListener(this);
				videoView.setOnErrorListener(this);
				videoView.setOnPreparedListener(this);
				
				mediaController.setAnchorView(videoContent);
				
				// create unicorn stream URL
				String domainGUID = "YOUR_DOMAIN_GUID";
				String appGUID = "YOUR_APP_GUID";
				
				String urlPrefixConstant = "http://once.unicornmedia.com/now/adaptive/m3u8/" + domainGUID + "/" + appGUID;
				String mediaGUID = content_id;
				String contentString = "content.m3u8";
				String videoPageUrl = getActivity().getIntent().getStringExtra("url");
				String identifier = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
				// The stream URL is prefix/contentId/content.m3u8/ followed by a query that passes
				// the "url" extra as two page parameters and the device's ANDROID_ID.
				String unicornUrl = urlPrefixConstant + "/" + mediaGUID + "/" + contentString 
								+ "/?" + "UMADPARAMss_pageURL=" + videoPageUrl 
								+ "&" + "UMADPARAMss_streamPageURL=" + videoPageUrl 
								+ "&" + "UMADPARAM=" + identifier;

				// API 14 and up plays the built stream URL; older versions play the content_video
				// URL from the intent.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// use this in ICS+
					videoView.setVideoPath(unicornUrl);
					
					Log.d("videoplayer", "UNICORN URL: "+unicornUrl);
					Log.d("videoplayer", "CONTENT_VIDEO URL: "+content_video);
					
				} else {
					// use this in < ICS
					videoView.setVideoPath(content_video);
				}
				
				// setup the playback button
				ImageButton btn = new ImageButton(getActivity());
				// The id lets showPlaybackButton find this button through the activity; it stays
				// GONE until playback completes.
				btn.setId(R.id.playback_button);
				btn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.icn_video_white));
				btn.setBackgroundColor(getResources().getColor(R.color.color_black));
				btn.setVisibility(View.GONE);
				btn.setOnClickListener(this);
				
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				        FrameLayout.LayoutParams.FILL_PARENT,
				        FrameLayout.LayoutParams.WRAP_CONTENT);
				params.gravity = Gravity.CENTER;
				videoContent.addView(btn, params);
				
			}
			// Runs on every call, including each onResume once setup is done.
			videoView.start();			
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			// Rewinds so a button tap plays from the start; after an error there is no player.
			if (mp != null) mp.seekTo(0);
			showPlaybackButton(true);
		} catch (NullPointerException e) {
			return;
		}	
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("videoplayer", "[VideoPlayer] onError: what="+what+" extra="+extra);
		
		if (videoView != null) {
			videoView.stopPlayback();
		}
		
		// Returning false reports the error as not handled by this listener.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		showPlaybackButton(false);
		resizeVideo();
	}
	
	/**
	 * Requires playVideo to have set up both views. Redraws the container now and again 1000 ms
	 * later.
	 */
	public void resizeVideo() {
		videoView.resizeVideo();
		videoContent.requestLayout();
		videoContent.invalidate();
		videoContent.postInvalidateDelayed(1000L);
	}
}
