/*
 * Image view of one photoplasty page with pinch zoom. The image is fitted into the view, and a
 * pinch scales it between 1x and MAX_SCALE around the fingers; while zoomed, a drag or fling pans
 * it, never past its edges. The view tells its PhotoplastyPager when it leaves 1x (onZoomIn) and
 * when it is back at 1x (onZoomOut). While it can still pan in a direction it reports
 * canScrollHorizontally, so the ViewPager around it leaves the drag to the image and pages only
 * once the image edge is reached.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.OverScroller;

import com.ralnozo.android.lite.PhotoplastyPager;

public class CKImageView extends ImageView {
	public static final float MAX_SCALE = 4f;

	/** Fits the drawable into the view (centre, whole image visible). */
	private Matrix base;
	/** The user's zoom and pan, applied after base. */
	private Matrix zoom;
	private float scale = 1f;
	private float lastSpan;
	private int lastFlingX, lastFlingY;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private OverScroller scroller;
	private PhotoplastyPager pager;

	public CKImageView(Context context) {
		super(context);
		init(context);
	}

	public CKImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CKImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		base = new Matrix();
		zoom = new Matrix();
		scroller = new OverScroller(context);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				lastSpan = span(detector);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float span = span(detector);
				if (lastSpan > 0) zoomBy(span / lastSpan, detector.getFocusX(), detector.getFocusY());
				lastSpan = span;
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (scale > 1f) panBy(-dx, -dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				if (scale > 1f) {
					RectF r = displayRect();
					int minX = (int) Math.min(0, getWidth() - r.right), maxX = (int) Math.max(0, -r.left);
					int minY = (int) Math.min(0, getHeight() - r.bottom), maxY = (int) Math.max(0, -r.top);
					lastFlingX = 0;
					lastFlingY = 0;
					scroller.fling(0, 0, (int) vx, (int) vy, minX, maxX, minY, maxY);
					postInvalidateOnAnimation();
				}
				return true;
			}
		});
		applyMatrix();
	}

	/**
	 * The hosting pager, told when the image leaves or comes back to its fitted size.
	 */
	public void setPager(PhotoplastyPager pager) {
		this.pager = pager;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// A new image starts fitted; the super constructor calls this before init.
		if (zoom != null) {
			scale = 1f;
			zoom.reset();
			applyMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The pager changes its margins on zoom, so the zoom is kept and only refitted.
		applyMatrix();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A second finger means a pinch: the pager must not take it as a swipe.
		if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) gestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (scale <= 1f) return false;
		RectF r = displayRect();
		return direction > 0 ? r.right > getWidth() + 0.5f : r.left < -0.5f;
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			int x = scroller.getCurrX(), y = scroller.getCurrY();
			boolean moved = panBy(x - lastFlingX, y - lastFlingY);
			lastFlingX = x;
			lastFlingY = y;
			if (!moved || OverScrollerCompat.getCurrVelocity(scroller) < 1f) {
				scroller.forceFinished(true);
			} else {
				postInvalidateOnAnimation();
			}
		}
	}

	private static float span(ScaleGestureDetector detector) {
		return (float) Math.hypot(ScaleGestureDetectorCompat.getCurrentSpanX(detector),
				ScaleGestureDetectorCompat.getCurrentSpanY(detector));
	}

	/** Scales by factor around (fx, fy), keeping the scale within 1..MAX_SCALE. */
	private void zoomBy(float factor, float fx, float fy) {
		float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
		if (target == scale) return;
		zoom.postScale(target / scale, target / scale, fx, fy);
		scale = target;
		applyMatrix();
		if (pager != null) {
			if (scale > 1f) pager.onZoomIn();
			else pager.onZoomOut();
		}
	}

	/** Pans by (dx, dy) within the image edges; true when the image moved. */
	private boolean panBy(float dx, float dy) {
		RectF before = displayRect();
		zoom.postTranslate(dx, dy);
		applyMatrix();
		RectF after = displayRect();
		return before.left != after.left || before.top != after.top;
	}

	/** The drawable's bounds in view coordinates under base and zoom. */
	private RectF displayRect() {
		Drawable d = getDrawable();
		float dw = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getWidth();
		float dh = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : getHeight();
		RectF r = new RectF(0, 0, dw, dh);
		Matrix m = new Matrix(base);
		m.postConcat(zoom);
		m.mapRect(r);
		return r;
	}

	/**
	 * Refits base to the view, moves the zoomed image back within the view (centred on an axis
	 * where it is smaller than the view, edge to edge where it is larger) and shows the result.
	 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		base.reset();
		if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
		}
		RectF r = displayRect();
		float dx = 0, dy = 0;
		if (r.width() <= w) dx = (w - r.width()) / 2 - r.left;
		else if (r.left > 0) dx = -r.left;
		else if (r.right < w) dx = w - r.right;
		if (r.height() <= h) dy = (h - r.height()) / 2 - r.top;
		else if (r.top > 0) dy = -r.top;
		else if (r.bottom < h) dy = h - r.bottom;
		zoom.postTranslate(dx, dy);
		Matrix m = new Matrix(base);
		m.postConcat(zoom);
		setImageMatrix(m);
	}
}
