/*
 * Extends the pager so it takes over gestures whose first move is more horizontal than vertical,
 * and turns a short tap on the feature page into navigation to the current feature item.
 * onInterceptTouchEvent keeps start and current for the direction test, while onTouchEvent keeps
 * its own tStart and tCurrent pair for taps. The tap path casts the stored context to Home, so the
 * pager must live in that activity.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralnozo.android.lite.Home;
import com.ralnozo.android.lite.HomeListItem;
import com.ralnozo.android.lite.Navigator;
import com.ralnozo.android.lite.R;

import java.util.List;

/**
 * This class allows us to position a ViewPager without adjacent view swipin'
 * butting heads
 */
public class CKViewPager extends ViewPager {
	@SuppressWarnings("unused")
	private final String TAG = "crackedlite";

	Context context;
	Point start = new Point();
	Point current = new Point();
	Point tStart = new Point();
	Point tCurrent = new Point();
	int tapThreshold = 10;
	boolean isMoving = false;

	public CKViewPager(Context context) {
		super(context);
		this.context = context;
	}

	public CKViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = super.onInterceptTouchEvent(ev);

		int action = MotionEventCompat.getActionMasked(ev);

		switch (action) {
		case MotionEvent.ACTION_MOVE:
			// Only the first move after a down or up is stored, so direction is judged by the
			// gesture's opening step; a first move from (100,100) to (130,110) gives dx 30 and dy
			// 10 and is intercepted.
			if (!isMoving) {
				current.x = (int) ev.getX();
				current.y = (int) ev.getY();
				isMoving = true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			// Down and up put both points at the same spot, so dx and dy are zero and only the
			// base pager's answer counts until a move arrives.
			current.x = start.x = (int) ev.getX();
			current.y = start.y = (int) ev.getY();
			isMoving = false;
			break;
		}

		 int dx = Math.abs(start.x - current.x);
		 int dy = Math.abs(start.y - current.y);

		// Intercept mostly horizontal movement so the pager handles it
		if (dy < dx) {
			ret = true;
		}

		return ret;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = MotionEventCompat.getActionMasked(ev);
		if (action == MotionEvent.ACTION_DOWN) {
			tCurrent.x = tStart.x = (int) ev.getX();
			tCurrent.y = tStart.y = (int) ev.getY();
		}
		if (action == MotionEvent.ACTION_UP) {
			tCurrent.x = (int) ev.getX();
			tCurrent.y = (int) ev.getY();
			int dx = Math.abs(tStart.x - tCurrent.x);
			int dy = Math.abs(tStart.y - tCurrent.y);
			// A tap needs less than tapThreshold pixels on both axes, so a 9-pixel drift counts
			// and a 10-pixel one does not.
			if (dx < tapThreshold && dy < tapThreshold) {
				View v = findViewById(R.id.feature_page);
				if (v != null) {
					List<HomeListItem> pages = ((Home) context)
							.getFeaturePages();
					int page = ((Home) context).getCurrentPage();
					HomeListItem item = pages.get(page);
					String content_type = item.getContentType();
					String content_id = item.getContentId();

					if (content_type.equals("photoshop")) {
						Navigator.gotoPhotoplasty(context, content_id);
					} else if (content_type.equals("video")) {
						Navigator.gotoVideoContent(context, content_type,
								content_id, null, item.getTitle(),
								item.getAuthor(), item.getPubDate(),
								item.getUrlDomain());
					} else {
						Navigator.gotoArticleContent(context, content_type,
								content_id);
					}
				}
			}
		}

		boolean ret = true;
		// An IllegalArgumentException from the base pager is dropped and the event is still
		// reported as handled.
		try {
			ret = super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
		  
		}

		return ret;
	}
}
