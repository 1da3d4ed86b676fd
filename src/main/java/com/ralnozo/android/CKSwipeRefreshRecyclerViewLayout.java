/*
 * Swipe-to-refresh container that adds only a public recyclerView field and keeps the base class's
 * refresh and scroll checks.
 */
package com.ralnozo.android;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class CKSwipeRefreshRecyclerViewLayout extends SwipeRefreshLayout {
    public View recyclerView;

    public CKSwipeRefreshRecyclerViewLayout(Context context) {
        super(context);
    }

    public CKSwipeRefreshRecyclerViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
