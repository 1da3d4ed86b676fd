/*
 * Stand-in for the SlidingMenu library (not served): a working left menu behind the activity's
 * content. attachToActivity(SLIDING_CONTENT) moves the content view into this layout; the menu
 * layout (setMenu) lies behind it, and opening slides the content right so that the menu shows,
 * leaving behindOffset pixels of content visible. A drag from the left edge (margin touch mode)
 * or toggle/showMenu opens it; a tap on the visible content, toggle or showContent closes it.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int marginThreshold;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadow;
	private float fadeDegree;
	private boolean showing;
	private final Paint fadePaint = new Paint();

	// drag state
	private float downX;
	private float startTranslation;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		fadePaint.setColor(Color.BLACK);
		setWillNotDraw(false);
	}

	public void setMode(int mode) {
		// Only LEFT is used by the screens.
	}

	public void setTouchmodeMarginThreshold(int threshold) {
		marginThreshold = (int) (threshold * getResources().getDisplayMetrics().density);
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	/** The width of content left showing when the menu is open. */
	public void setBehindOffset(int offset) {
		behindOffset = Math.max(0, offset);
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.rightMargin = behindOffset;
		behind.setLayoutParams(lp);
		if (showing) {
			above.setTranslationX(menuWidth());
		}
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content view into this layout and puts it in its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child, child.getLayoutParams());
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutRes, behind, false));
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view);
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (showing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	public void showMenu(boolean animate) {
		showing = true;
		behind.setVisibility(View.VISIBLE);
		slideTo(menuWidth(), animate);
	}

	public void showContent(boolean animate) {
		showing = false;
		slideTo(0, animate);
	}

	private int menuWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(0, width - behindOffset);
	}

	private void slideTo(final float x, boolean animate) {
		above.animate().cancel();
		if (animate) {
			above.animate().translationX(x).setDuration(250).withEndAction(new Runnable() {
				@Override
				public void run() {
					settle();
				}
			});
		} else {
			above.setTranslationX(x);
			settle();
		}
		invalidate();
	}

	private void settle() {
		if (!showing) {
			behind.setVisibility(View.INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (showing) {
			above.setTranslationX(menuWidth());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
			return dragging;
		}
		dragging = false;
		if (showing) {
			// A touch on the content that is still showing closes the menu.
			dragging = ev.getX() >= above.getTranslationX();
		} else if (touchModeAbove == TOUCHMODE_FULLSCREEN
				|| (touchModeAbove == TOUCHMODE_MARGIN && ev.getX() <= marginThreshold)) {
			dragging = true;
		}
		if (dragging) {
			downX = ev.getX();
			startTranslation = above.getTranslationX();
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!dragging) {
			return super.onTouchEvent(ev);
		}
		int max = menuWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			behind.setVisibility(View.VISIBLE);
			above.setTranslationX(Math.max(0, Math.min(max, startTranslation + ev.getX() - downX)));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			float moved = ev.getX() - downX;
			if (showing && Math.abs(moved) < 10) {
				showContent(true);
			} else if (above.getTranslationX() > max / 2f) {
				showMenu(true);
			} else {
				showContent(true);
			}
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float x = above.getTranslationX();
		int max = menuWidth();
		if (x <= 0 || max <= 0) {
			return;
		}
		// The menu fades in as it opens; the shadow sits at the content's left edge.
		int alpha = (int) (255 * fadeDegree * (1f - Math.min(1f, x / max)));
		if (alpha > 0) {
			fadePaint.setAlpha(alpha);
			canvas.drawRect(0, 0, x, getHeight(), fadePaint);
		}
		if (shadow != null && shadowWidth > 0) {
			shadow.setBounds((int) x - shadowWidth, 0, (int) x, getHeight());
			shadow.draw(canvas);
		}
	}
}
