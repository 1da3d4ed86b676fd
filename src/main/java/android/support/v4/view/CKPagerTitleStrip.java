/*
 * The captions pager's title strip: a PagerTitleStrip whose three titles (previous, current,
 * next) can be given one typeface. It sits in PagerTitleStrip's own package because the title
 * views are package-private there.
 */
package android.support.v4.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

public class CKPagerTitleStrip extends PagerTitleStrip {

	public CKPagerTitleStrip(Context context) {
		super(context);
	}

	public CKPagerTitleStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTypeface(Typeface typeface) {
		mPrevText.setTypeface(typeface);
		mCurrText.setTypeface(typeface);
		mNextText.setTypeface(typeface);
	}
}
