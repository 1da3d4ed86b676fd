/*
 * Stand-in for the story ad library's StoryAdView (in-feed video ad library, not served): plain,
 * it has no ad to show. update() leaves the bound row's title and "served by" text empty and
 * getView() returns the bound row, so the list keeps an empty ad row.
 */
package com.ellevan.library;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class StoryAdView {
	private StoryAdViewBinder binder;

	public StoryAdView(Context context) {
	}

	public void bind(StoryAdViewBinder binder) {
		this.binder = binder;
	}

	public void update() {
		if (binder == null) {
			return;
		}
		clear(binder.titleViewId);
		clear(binder.servedByViewId);
	}

	private void clear(int id) {
		View v = binder.container.findViewById(id);
		if (v instanceof TextView) {
			((TextView) v).setText("");
		}
	}

	public View getView() {
		return binder == null ? null : binder.container;
	}
}
