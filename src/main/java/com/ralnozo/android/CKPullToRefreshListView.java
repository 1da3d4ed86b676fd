/*
 * ListView that takes over a touch stream only after the finger has moved more than
 * movementThreshold pixels, and then only when that movement is mostly vertical. Exceptions thrown
 * during layout are logged instead of propagated.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

public class CKPullToRefreshListView extends ListView {
    private Point start = new Point();
    private Point current = new Point();
    private boolean isMoving = false;
    private int movementThreshold = 240;

    public CKPullToRefreshListView(Context context) {
        super(context);
    }

    public CKPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Public so that CKSwipeRefreshLayout can read it, because View declares it protected.
     */
    public float getTopFadingEdgeStrength() {
        return super.getTopFadingEdgeStrength();
    }

    @Override
    protected void layoutChildren() {
        try {
            super.layoutChildren();
        } catch (Exception e) {
            Log.e("ckdebug", "[CKPullToRefreshListView] layoutChildren(): " + e.toString());
        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        boolean ret = super.onInterceptTouchEvent(e);

        int action = MotionEventCompat.getActionMasked(e);
        // These use the position stored by the previous event, so each move is judged one event
        // late. Once isMoving is set, current stops updating and dx and dy stay frozen. Example:
        // down at (100,100), then a move to (110,400); the next move gives dy 300 > 240, which
        // sets isMoving.
        int dx = Math.abs(start.x - current.x);
        int dy = Math.abs(start.y - current.y);

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
            start.x = current.x = (int)e.getX();
            start.y = current.y = (int)e.getY();
            this.isMoving = false;

            return false;
        }

        if (!this.isMoving && action == MotionEvent.ACTION_MOVE) {
            current.x = (int)e.getX();
            current.y = (int)e.getY();

            if (dx > this.movementThreshold || dy > this.movementThreshold) {
                this.isMoving = true;
            }
            return ret;
        } else if (this.isMoving) {

            if (dy > dx) {
                return ret;
            }
        }

        return false;
    }
}
