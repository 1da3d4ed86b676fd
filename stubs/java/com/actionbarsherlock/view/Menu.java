/*
 * Stand-in for ActionBarSherlock's Menu (the real library's resources clash with appcompat's):
 * a thin wrapper over the platform android.view.Menu that the Sherlock activities hand on.
 */
package com.actionbarsherlock.view;

public class Menu {
	final android.view.Menu menu;

	public Menu(android.view.Menu menu) {
		this.menu = menu;
	}

	public MenuItem findItem(int id) {
		android.view.MenuItem item = menu.findItem(id);
		return item == null ? null : new MenuItem(item);
	}


}
