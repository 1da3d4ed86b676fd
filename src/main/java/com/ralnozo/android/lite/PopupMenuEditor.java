/*
 * Declares a PopupWindow subclass that adds no fields or methods.
 */
package com.ralnozo.android.lite;

import android.widget.PopupWindow;

public class PopupMenuEditor extends PopupWindow {
}
