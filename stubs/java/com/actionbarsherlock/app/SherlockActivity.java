/*
 * Stand-in for ActionBarSherlock's SherlockActivity: a thin layer over the platform Activity (run with a
 * platform theme that has an action bar). The platform menu calls are handed on with the
 * Sherlock Menu/MenuItem types; getSupportActionBar, getSupportMenuInflater and
 * startActionMode(ActionMode.Callback) work on the platform action bar.
 */
package com.actionbarsherlock.app;

import android.app.Activity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class SherlockActivity extends Activity {
	private ActionBar actionBar;

	/** The platform action bar, wrapped; null when the window has none (e.g. FEATURE_NO_TITLE). */
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		if (bar == null) {
			return null;
		}
		if (actionBar == null) {
			actionBar = new ActionBar(bar);
		}
		return actionBar;
	}

	public MenuInflater getSupportMenuInflater() {
		return new MenuInflater(getMenuInflater());
	}

	public ActionMode startActionMode(ActionMode.Callback callback) {
		return ActionMode.start(this, callback);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return onCreateOptionsMenu(new Menu(menu));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		return onPrepareOptionsMenu(new Menu(menu));
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		return onOptionsItemSelected(new MenuItem(item));
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
