/*
 * The photoplasty pager. Paging is left to ViewPager, which asks the image (canScrollHorizontally)
 * whether it still pans before it takes a drag.
 */
package com.ralnozo.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CKImageViewPager extends ViewPager {

	public CKImageViewPager(Context context) {
		super(context);
	}

	public CKImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
