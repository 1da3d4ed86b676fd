/*
 * Stand-in for ActionBarSherlock's ActionMode: wraps the platform android.view.ActionMode and
 * hands its callbacks on with the Sherlock types.
 */
package com.actionbarsherlock.view;

import android.app.Activity;

public class ActionMode {

	public interface Callback {
		boolean onCreateActionMode(ActionMode mode, Menu menu);
		boolean onPrepareActionMode(ActionMode mode, Menu menu);
		boolean onActionItemClicked(ActionMode mode, MenuItem item);
		void onDestroyActionMode(ActionMode mode);
	}

	private android.view.ActionMode mode;

	/** Starts a platform action mode on the activity; null when the window offers none. */
	public static ActionMode start(Activity activity, final Callback callback) {
		// ActionBarSherlock's ActionMode has no static start; there an action mode comes from the
		// activity's startActionMode, which the Sherlock activity stubs route to this method.
		final ActionMode wrapper = new ActionMode();
		android.view.ActionMode started = activity.startActionMode(new android.view.ActionMode.Callback() {
			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode, android.view.Menu menu) {
				wrapper.mode = mode;
				return callback.onCreateActionMode(wrapper, new Menu(menu));
			}

			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode, android.view.Menu menu) {
				wrapper.mode = mode;
				return callback.onPrepareActionMode(wrapper, new Menu(menu));
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode, android.view.MenuItem item) {
				return callback.onActionItemClicked(wrapper, new MenuItem(item));
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode) {
				callback.onDestroyActionMode(wrapper);
			}
		});
		if (started == null) {
			return null;
		}
		wrapper.mode = started;
		return wrapper;
	}

	public MenuInflater getMenuInflater() {
		return new MenuInflater(mode.getMenuInflater());
	}


	public void setTitle(CharSequence title) {
		mode.setTitle(title);
	}



	public void finish() {
		mode.finish();
	}

}
