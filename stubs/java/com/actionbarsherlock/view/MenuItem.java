/*
 * Stand-in for ActionBarSherlock's MenuItem: a thin wrapper over the platform
 * android.view.MenuItem.
 */
package com.actionbarsherlock.view;

import android.graphics.drawable.Drawable;

public class MenuItem {
	final android.view.MenuItem item;

	public MenuItem(android.view.MenuItem item) {
		this.item = item;
	}

	public int getItemId() {
		return item.getItemId();
	}


	public MenuItem setTitle(int title) {
		item.setTitle(title);
		return this;
	}

	public MenuItem setIcon(Drawable icon) {
		item.setIcon(icon);
		return this;
	}

}
