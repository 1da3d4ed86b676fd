/*
 * Stand-in for ActionBarSherlock's ActionBar: hands the calls the screens make on to the
 * platform android.app.ActionBar (list navigation included).
 */
package com.actionbarsherlock.app;

import android.graphics.drawable.Drawable;
import android.widget.SpinnerAdapter;

/**
 * A concrete wrapper in this stub, while ActionBarSherlock's ActionBar is an abstract class; here
 * each setter only forwards to the platform bar.
 */
public class ActionBar {
	public static final int NAVIGATION_MODE_LIST = android.app.ActionBar.NAVIGATION_MODE_LIST;

	public interface OnNavigationListener {
		boolean onNavigationItemSelected(int itemPosition, long itemId);
	}

	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayUseLogoEnabled(boolean useLogo) {
		bar.setDisplayUseLogoEnabled(useLogo);
	}

	public void setDisplayShowHomeEnabled(boolean showHome) {
		bar.setDisplayShowHomeEnabled(showHome);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setNavigationMode(int mode) {
		bar.setNavigationMode(mode);
	}

	public void setLogo(int resId) {
		bar.setLogo(resId);
	}

	public void setBackgroundDrawable(Drawable d) {
		bar.setBackgroundDrawable(d);
	}

	public void setTitle(CharSequence title) {
		bar.setTitle(title);
	}

	public void setListNavigationCallbacks(SpinnerAdapter adapter, final OnNavigationListener callback) {
		bar.setListNavigationCallbacks(adapter, new android.app.ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				return callback.onNavigationItemSelected(itemPosition, itemId);
			}
		});
	}

	public void setSelectedNavigationItem(int position) {
		bar.setSelectedNavigationItem(position);
	}

	public void show() {
		bar.show();
	}

	public void hide() {
		bar.hide();
	}
}
