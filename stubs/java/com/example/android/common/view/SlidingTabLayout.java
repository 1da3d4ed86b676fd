/*
 * Stand-in for the sample SlidingTabLayout tab strip: a small working replacement written from
 * its caller (Login). One text tab per ViewPager page, taken from the adapter's page titles; a tap
 * selects the page, and the selected tab is underlined in the TabColorizer's indicator colour.
 */
package com.example.android.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the sample strip, which sits in a HorizontalScrollView and scrolls to the selected tab,
 * this one is a plain LinearLayout that gives every tab an equal width share.
 */
public class SlidingTabLayout extends LinearLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);
        int getDividerColor(int position);
    }

    private ViewPager viewPager;
    private TabColorizer colorizer;
    private int selected;
    private final Paint paint = new Paint();

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        colorizer = tabColorizer;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        removeAllViews();
        viewPager = pager;
        if (pager == null) return;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter != null ? adapter.getCount() : 0;
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, pad, pad, pad);
            tab.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        select(pager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(selected);
        if (tab == null) return;
        int height = (int) (3 * getResources().getDisplayMetrics().density);
        // getDividerColor is never called, so no dividers are drawn between tabs as the sample
        // draws them.
        paint.setColor(colorizer != null ? colorizer.getIndicatorColor(selected) : 0xFFFFC107);
        canvas.drawRect(tab.getLeft(), getHeight() - height, tab.getRight(), getHeight(), paint);
    }
}
