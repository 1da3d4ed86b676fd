/*
 * Stand-in for the story ad library's VideoPlayerView (in-feed video ad library, not served):
 * plays the stand-in clip, a Story.CLIP_MILLIS long test picture (dark panel, "Test ad" and a
 * progress bar) timed on the main looper. setup() prepares and starts it, pause()/play() stop and
 * go on, and at the end the VideoEventListener2 hears onCompleted().
 */
package com.ellevan.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

public class VideoPlayerView extends View {
	private static final long TICK = 100;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private VideoEventListener2 listener;
	private long position;
	private long startedAt = -1;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (getPosition() >= Story.CLIP_MILLIS) {
				position = Story.CLIP_MILLIS;
				startedAt = -1;
				invalidate();
				if (listener != null) {
					listener.onCompleted();
				}
			} else {
				invalidate();
				handler.postDelayed(this, TICK);
			}
		}
	};

	public VideoPlayerView(Context context) {
		super(context);
	}

	public void setVideoEventListener(VideoEventListener2 listener) {
		this.listener = listener;
	}

	/** Prepares the clip from its start and plays it. */
	public void setup() {
		position = 0;
		play();
	}

	public void play() {
		if (startedAt < 0 && position < Story.CLIP_MILLIS) {
			startedAt = SystemClock.uptimeMillis();
			handler.postDelayed(tick, TICK);
		}
	}

	public void pause() {
		if (startedAt >= 0) {
			position = getPosition();
			startedAt = -1;
			handler.removeCallbacks(tick);
		}
	}

	private long getPosition() {
		return startedAt < 0 ? position : position + SystemClock.uptimeMillis() - startedAt;
	}

	public void release() {
		pause();
	}

	public void destroy() {
		handler.removeCallbacksAndMessages(null);
		listener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 16:9 inside what the parent offers.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (h > 0 && w * 9 / 16 > h) {
			w = h * 16 / 9;
		}
		setMeasuredDimension(w, w * 9 / 16);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0x20, 0x20, 0x30));
		paint.setColor(Color.WHITE);
		paint.setTextSize(getHeight() / 8f);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Test ad", getWidth() / 2f, getHeight() / 2f, paint);
		float done = Math.min(1f, getPosition() / (float) Story.CLIP_MILLIS);
		paint.setColor(Color.rgb(0x7A, 0xA2, 0x02));
		canvas.drawRect(0, getHeight() - getHeight() / 20f, getWidth() * done, getHeight(), paint);
	}
}
