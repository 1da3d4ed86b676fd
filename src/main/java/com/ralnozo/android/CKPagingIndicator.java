/*
 * Row of dots under a paged strip (the featured items of the home list): one dot per page, the
 * current page's dot in the "on" colour and the others in the "off" colour. Pages count from 0.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CKPagingIndicator extends View {
	private int maxPages = 0;
	private int page = 0;
	private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;

	public CKPagingIndicator(Context context) {
		this(context, null);
	}

	public CKPagingIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		onPaint.setColor(Color.WHITE);
		offPaint.setColor(Color.GRAY);
		radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
	}

	public void setMaxPages(int maxPages) {
		this.maxPages = maxPages;
		invalidate();
	}

	public void setColor(int on, int off) {
		onPaint.setColor(on);
		offPaint.setColor(off);
		invalidate();
	}

	public void setPage(int page) {
		this.page = page;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int h = (int) Math.ceil(4 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float step = 4 * radius;
		float x = (getWidth() - (maxPages - 1) * step) / 2f;
		float y = getHeight() / 2f;
		for (int i = 0; i < maxPages; i++) {
			canvas.drawCircle(x + i * step, y, radius, i == page ? onPaint : offPaint);
		}
	}
}
