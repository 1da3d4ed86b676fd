/*
 * VideoView that always measures itself as wide as the display, with a 16:9 height, and ignores
 * the parent's measure specs. The context must be an Activity, since the display size comes from
 * its window manager. resizeVideo recomputes the size and asks for a new layout, for example after
 * the display changes.
 */
package com.ralnozo.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.ralnozo.android.lite.Utils;

public class CKVideoView extends VideoView {
    private int _overrideWidth, _overrideHeight;
    private Context context;

    public CKVideoView(Context context) {
        super(context);
        this.context = context;
        Point size = Utils.getDisplaySize(((Activity) context).getWindowManager().getDefaultDisplay());

        _overrideWidth = size.x;
        // The integer division happens first, so a width of 1080 gives 1080/16 = 67 and then 603,
        // not 607.
        _overrideHeight = size.x / 16 * 9;
    }

    public CKVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        Point size = Utils.getDisplaySize(((Activity) context).getWindowManager().getDefaultDisplay());

        _overrideWidth = size.x;
        _overrideHeight = size.x / 16 * 9;
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public void resizeVideo() {
        Point size = Utils.getDisplaySize(((Activity) context).getWindowManager().getDefaultDisplay());
        _overrideWidth = size.x;
        _overrideHeight = (_overrideWidth / 16 * 9);
        // requestLayout makes onMeasure run again with the new size.
        this.requestLayout();
        this.invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(_overrideWidth, _overrideHeight);
    }


}
