package com.ralnozo.android;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class CKRecyclerView extends RecyclerView {
    public CKRecyclerView(Context context) {
        super(context);
    }

    public CKRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CKRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the upward check (direction < 1) is changed; downward checks come straight from the
     * superclass.
     */
    public boolean canScrollVertically(int direction) {
        boolean result = false;

        if (direction < 1) {
            result = super.canScrollVertically(direction);
            if (!result && this.getChildAt(0) != null && this.getChildAt(0).getTop() < 0) {
                // trust the super() method first; if it says no but the first child is still
                // partly above the top edge, the list can still scroll up, so pull-to-refresh
                // must not fire yet.
                return true;
            }
        } else {
            result = super.canScrollVertically(direction);
        }

        return result;
    }
}
