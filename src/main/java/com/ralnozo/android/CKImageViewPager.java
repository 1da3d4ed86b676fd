/*
 * The photoplasty pager. A pinch on a CKImageView page can lift the pointer ViewPager tracks, and
 * ViewPager then fails on the missing pointer index ("pointerIndex out of range"); such an event
 * is dropped here instead of ending the screen. Paging is left to ViewPager, which asks the image
 * (canScrollHorizontally) whether it still pans before it takes a drag.
 */
package com.ralnozo.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CKImageViewPager extends ViewPager {

	public CKImageViewPager(Context context) {
		super(context);
	}

	public CKImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
