/*
 * Refresh layout that lets a pull start only while listView's top fading edge strength is at most
 * 0.5; listView must be set first.
 */
package com.ralnozo.android;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class CKSwipeRefreshLayout extends SwipeRefreshLayout {
    public CKPullToRefreshListView listView;

    public CKSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CKSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean canChildScrollUp() {
        return listView.getTopFadingEdgeStrength() > 0.5d;
    }
}
