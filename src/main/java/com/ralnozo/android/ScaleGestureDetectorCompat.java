/*
 * Gives per-axis pinch spans on Honeycomb and later; on older platforms getCurrentSpanX and
 * getCurrentSpanY both fall back to the single overall span, so callers there get the same value
 * for X and Y and should not rely on them differing.
 */
package com.ralnozo.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.ScaleGestureDetector;

public class ScaleGestureDetectorCompat {
  private ScaleGestureDetectorCompat() {
    // Uninstantiatable
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static float getCurrentSpanX(ScaleGestureDetector scaleGestureDetector) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return scaleGestureDetector.getCurrentSpanX();
    }

    return scaleGestureDetector.getCurrentSpan();
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static float getCurrentSpanY(ScaleGestureDetector scaleGestureDetector) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      return scaleGestureDetector.getCurrentSpanY();
    }

    return scaleGestureDetector.getCurrentSpan();
  }
}
