/*
 * Stand-in for the ABSListView library (not served; a ListView with the platform's
 * multi-choice action mode for ActionBarSherlock): with CHOICE_MODE_MULTIPLE and a
 * MultiChoiceModeListener, a long press starts the contextual action mode (on the platform
 * action bar, through the Sherlock ActionMode stand-in) and checks the row; while the mode is on,
 * a tap checks or unchecks a row and reports onItemCheckedStateChanged, and the mode ends when no
 * row is checked. Outside the mode a tap only clicks the row. Ending the mode clears the checks.
 */
package de.timroes.android.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class ABSListView extends ListView {

	public interface MultiChoiceModeListener extends ActionMode.Callback {
		void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked);
	}

	private MultiChoiceModeListener multiChoiceListener;
	private ActionMode actionMode;

	public ABSListView(Context context) {
		super(context);
	}

	public ABSListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ABSListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setMultiChoiceModeListener(MultiChoiceModeListener listener) {
		multiChoiceListener = listener;
		super.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (multiChoiceListener == null || getChoiceMode() != CHOICE_MODE_MULTIPLE) {
					return false;
				}
				if (actionMode == null) {
					actionMode = ActionMode.start((Activity) getContext(), new ModeCallback());
					if (actionMode == null) {
						return false;
					}
				}
				toggle(position, id);
				return true;
			}
		});
	}

	@Override
	public boolean performItemClick(View view, int position, long id) {
		if (multiChoiceListener != null && getChoiceMode() == CHOICE_MODE_MULTIPLE) {
			if (actionMode != null) {
				toggle(position, id);
				return true;
			}
			OnItemClickListener l = getOnItemClickListener();
			if (l == null) {
				return false;
			}
			playSoundEffect(SoundEffectConstants.CLICK);
			l.onItemClick(this, view, position, id);
			return true;
		}
		return super.performItemClick(view, position, id);
	}

	private void toggle(int position, long id) {
		boolean checked = !isItemChecked(position);
		setItemChecked(position, checked);
		ActionMode mode = actionMode;
		multiChoiceListener.onItemCheckedStateChanged(mode, position, id, checked);
		if (actionMode != null && getCheckedItemCount() == 0) {
			actionMode.finish();
		}
	}

	/** Hands the mode's calls on to the listener; on its end the checks are cleared first. */
	private class ModeCallback implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return multiChoiceListener.onCreateActionMode(mode, menu);
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return multiChoiceListener.onPrepareActionMode(mode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return multiChoiceListener.onActionItemClicked(mode, item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			actionMode = null;
			clearChoices();
			multiChoiceListener.onDestroyActionMode(mode);
			requestLayout();
		}
	}
}
