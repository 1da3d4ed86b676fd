/*
 * Page number of the photoplasty pager: "n / max" above a bar whose marker shows where the page
 * lies between the first and the last. The page value runs from minPage to maxPage; when the
 * indicator is descending, the page value counts down from maxPage as the user pages forward, so
 * the number shown (and the marker) is counted from the other end: with 5 pages, page 5 shows
 * "1 / 5" and page 1 shows "5 / 5".
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class CKPageNumberIndicator extends View {
	private int page = 1;
	private int minPage = 1;
	private int maxPage = 1;
	private boolean isDescending = false;
	private final Paint onPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint offPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float barHeight;

	public CKPageNumberIndicator(Context context) {
		this(context, null);
	}

	public CKPageNumberIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		onPaint.setColor(Color.WHITE);
		onPaint.setTextAlign(Paint.Align.CENTER);
		onPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
		offPaint.setColor(Color.GRAY);
		barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
	}

	/** Colours of the number and marker (on) and of the bar behind the marker (off). */
	public void setColor(int on, int off) {
		onPaint.setColor(on);
		offPaint.setColor(off);
		invalidate();
	}

	public void setMaxPage(int max) {
		maxPage = max;
		invalidate();
	}

	public int getMaxPage() {
		return maxPage;
	}

	public void setMinPage(int min) {
		minPage = min;
		invalidate();
	}

	public void setIsDescending(boolean descending) {
		isDescending = descending;
		invalidate();
	}

	public void setPage(int page) {
		this.page = page;
		invalidate();
	}

	public int getPage() {
		return page;
	}

	/** The number shown for the current page, counted from the first page the user sees. */
	private int shownPage() {
		return isDescending ? maxPage + minPage - page : page;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = onPaint.getFontMetrics();
		int h = (int) Math.ceil(fm.descent - fm.ascent + 2 * barHeight) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		Paint.FontMetrics fm = onPaint.getFontMetrics();
		float x = getPaddingLeft() + w / 2f;
		canvas.drawText(shownPage() + " / " + maxPage, x, getPaddingTop() - fm.ascent, onPaint);

		int count = Math.max(1, maxPage - minPage + 1);
		float top = getHeight() - getPaddingBottom() - barHeight;
		float segment = w / (float) count;
		float left = getPaddingLeft() + (shownPage() - minPage) * segment;
		canvas.drawRect(getPaddingLeft(), top, getPaddingLeft() + w, top + barHeight, offPaint);
		canvas.drawRect(left, top, left + segment, top + barHeight, onPaint);
	}
}
