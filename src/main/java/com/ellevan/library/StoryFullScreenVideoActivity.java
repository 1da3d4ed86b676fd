/*
 * Plays the current ad's video full screen in landscape, building its layout in code with no XML.
 * When the current ad has a click-through URL, a round "Visit Us" button sits at the bottom right.
 * Tapping it stops the shared media controller, stores that URL on Story, frees the player and
 * closes the screen. Playback pauses in onPause and restarts on each later onResume. Video
 * completion and Back also release the player and finish.
 */
package com.ellevan.library;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

public class StoryFullScreenVideoActivity extends Activity implements
		ClickBinder.ClickListener, VideoEventListener2 {

	private static final String TAG = "StoryFullScreenVideoActivity";
	static final String EXTRA_CURRENT_POSITION = "currentPos";

	private VideoPlayerView videoView;
	/**
	 * True until the first onResume has run, so only later resumes (after a pause) call play().
	 */
	private boolean firstResume = true;

	/**
	 * Read once in onCreate from the current ad, and handed to Story only when the button is
	 * tapped.
	 */
	private String clickThroughUrl;
	private TextView visitUsTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setContentView(rootLayout);

		videoView = new VideoPlayerView(this);
		rootLayout.addView(videoView);

		LayoutParams videoViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Only a horizontal rule is set, so the player is centered across the screen but placed at
		// the top.
		videoViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		videoView.setLayoutParams(videoViewLayoutParams);

		// Converted once and used for both the right and bottom margins of the button.
		int margin = DisplayUtils.dpToPx(16);
		clickThroughUrl = Story.getImpl().getCurrentAd().getClickThroughUrl();
		// A null or empty URL adds no button, leaving visitUsTextView null.
		if (!TextUtils.isEmpty(clickThroughUrl)) {
			addTextViewVisitButton(rootLayout, margin);
		}

		videoView.setup();
		// Registering the listener routes onCompleted here, which releases the player and closes
		// the activity.
		videoView.setVideoEventListener(this);

		// Two tracking events fire each time the activity is created.
		Story.getImpl().trackEvent(11);
		Story.getImpl().trackEvent(8);
	}

	private void addTextViewVisitButton(RelativeLayout layout, int margin) {
		visitUsTextView = new TextView(this);
		// Added after the video view, so it is drawn on top of the video.
		layout.addView(visitUsTextView);
		LayoutParams visitUsTextViewLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		visitUsTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		visitUsTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		visitUsTextViewLayoutParams.rightMargin = margin;
		visitUsTextViewLayoutParams.bottomMargin = margin;
		visitUsTextView.setLayoutParams(visitUsTextViewLayoutParams);
		visitUsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		visitUsTextView.setTextColor(Color.WHITE);
		visitUsTextView.setText("Visit\nUs");
		visitUsTextView.setGravity(Gravity.CENTER);
		// 35dp of padding on every side leaves room for the oval around the two short lines of
		// text.
		int padding = DisplayUtils.dpToPx(35);
		visitUsTextView.setPadding(padding, padding, padding, padding);
		visitUsTextView.setTypeface(null, Typeface.BOLD);
		GradientDrawable customButtonDrawable = new GradientDrawable();
		customButtonDrawable.setShape(GradientDrawable.OVAL);
		customButtonDrawable.setColor(0xFF7AA202);
		// An oval with a 6dp white border turns the plain text view into a round button.
		customButtonDrawable.setStroke(DisplayUtils.dpToPx(6), Color.WHITE);
		ViewStyler.applyBackground(visitUsTextView,customButtonDrawable);
		// Taps go to onBounce; long presses go to onLongPress, which does nothing.
		ClickBinder.bind(visitUsTextView, this);
	}

	@Override
	public void onCompleted() {
		videoView.release();
		finish();
	}

	@Override
	public void onBackPressed() {
		videoView.release();
		videoView.destroy();
		// Back clears the stored click-through URL, while onBounce stores this ad's URL instead;
		// both release and destroy the player first.
		Story.getImpl().setClickThroughUrl(null);
		Story.getImpl().trackEvent(7);
		super.onBackPressed();
	}

	@Override
	public void onBounce(View view) {
		MediaPlayerController controller = Story.getImpl()
				.getMediaPlayerController();
		// The shared controller may be null, so it is stopped only when present.
		if (controller != null) {
			controller.stop();
		}
		Story.getImpl().setClickThroughUrl(clickThroughUrl);
		videoView.release();
		videoView.destroy();
		this.finish();
	}

	@Override
	public void onLongPress(View view) {}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log(Log.DEBUG, 128, TAG,
				"StoryFullScreenVideoActivity: onResume called");
		// The first call comes right after onCreate and plays nothing; later calls restart the
		// player paused in onPause.
		if (!firstResume) {
			Logger.log(Log.DEBUG, 128, TAG,
					"StoryFullScreenVideoActivity: onResume calling start");
			videoView.play();
		}
		firstResume = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.log(Log.DEBUG, 128, TAG,
				"StoryFullScreenVideoActivity: onPause. Pausing player");
		videoView.pause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys unmute a muted controller, then still pass to super so the normal volume
		// change happens.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			unmuteMediaPlayerIfNeeded();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void unmuteMediaPlayerIfNeeded() {
		MediaPlayerController controller = Story.getImpl()
				.getMediaPlayerController();
		if (controller != null && controller.isMuted())
			controller.unmute();
	}

}
