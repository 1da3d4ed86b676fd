package com.ralnozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CKImageViewTest {

    private static void pinch(CKImageView v, float fromSpan, float toSpan) {
        long t = SystemClock.uptimeMillis();
        float c = 200;
        send(v, t, MotionEvent.ACTION_DOWN, 1, c - fromSpan / 2, c + fromSpan / 2);
        send(v, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - fromSpan / 2, c + fromSpan / 2);
        for (int i = 1; i <= 10; i++) {
            float s = fromSpan + (toSpan - fromSpan) * i / 10;
            send(v, t + 20 * i, MotionEvent.ACTION_MOVE, 2, c - s / 2, c + s / 2);
        }
        send(v, t + 300, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, c - toSpan / 2, c + toSpan / 2);
        send(v, t + 300, MotionEvent.ACTION_UP, 1, c - toSpan / 2, c + toSpan / 2);
    }

    private static void send(CKImageView v, long t, int action, int count, float x0, float x1) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        float[] xs = {x0, x1};
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        v.onTouchEvent(MotionEvent.obtain(t, t, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static RectF shown(CKImageView v) {
        RectF r = new RectF(0, 0, 100, 100);
        new Matrix(v.getImageMatrix()).mapRect(r);
        return r;
    }

    @Test
    public void pinchZoomStaysWithinOneToFourTimesAndInsideTheView() {
        CKImageView v = new CKImageView(RuntimeEnvironment.getApplication());
        v.setImageDrawable(new BitmapDrawable(v.getResources(), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        v.layout(0, 0, 400, 400);
        assertEquals(400, shown(v).width(), 0.5);
        assertFalse(v.canScrollHorizontally(1));

        pinch(v, 200, 2000);
        RectF r = shown(v);
        assertEquals(1600, r.width(), 0.5);
        assertTrue(r.left <= 0 && r.right >= 400 && r.top <= 0 && r.bottom >= 400);
        assertTrue(v.canScrollHorizontally(1) && v.canScrollHorizontally(-1));

        pinch(v, 1000, 200);
        r = shown(v);
        assertEquals(400, r.width(), 0.5);
        assertEquals(0, r.left, 0.5);
        assertFalse(v.canScrollHorizontally(-1));
    }
}
