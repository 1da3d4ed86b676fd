/*
 * Reads an OverScroller's current velocity on Ice Cream Sandwich and later, and returns 0 on older
 * platforms without calling the scroller at all.
 */
package com.ralnozo.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.OverScroller;

public class OverScrollerCompat {
  private OverScrollerCompat() {
    // Uninstantiatable
  }

  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public static float getCurrVelocity(OverScroller overScroller) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return overScroller.getCurrVelocity();
    }

    return 0;
  }
}
