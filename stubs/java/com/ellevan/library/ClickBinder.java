/*
 * Stand-in for the story ad library's ClickBinder (in-feed video ad library, not served): binds a
 * view's tap to onBounce and its long press to onLongPress.
 */
package com.ellevan.library;

import android.view.View;

public class ClickBinder {

	public interface ClickListener {
		void onBounce(View view);
		void onLongPress(View view);
	}

	public static void bind(View view, final ClickListener listener) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onBounce(v);
			}
		});
		view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.onLongPress(v);
				return true;
			}
		});
	}
}
