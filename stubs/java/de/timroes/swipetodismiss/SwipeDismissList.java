/*
 * Stand-in for the SwipeToDismiss library's SwipeDismissList (not served): swiping a row of a
 * ListView sideways past a third of its width (or flinging it) slides it out and calls
 * OnDismissCallback.onDismiss(list, position); a shorter swipe slides it back. When onDismiss
 * returns an Undoable, an "Undo" bar shows for a few seconds at the list's foot: tapping it
 * undoes (the last dismiss, or every pending one in MULTI_UNDO and COLLAPSED_UNDO); when it goes
 * away the pending Undoables are discarded.
 */
package de.timroes.swipetodismiss;

import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * Installs itself as the ListView's touch listener and keeps the gesture state in fields:
 * ACTION_DOWN records the row under the finger and a VelocityTracker, ACTION_MOVE turns a mostly
 * horizontal drag beyond the touch slop into a swipe that moves and fades that row, and ACTION_UP
 * or ACTION_CANCEL animates the row out or back and clears that state. A finished dismiss goes
 * through dismissed, which queues the Undoable in pending and calls showUndo. Each showUndo
 * restarts the hideRunnable timer, and hideUndo discards whatever is still pending.
 */
public class SwipeDismissList implements View.OnTouchListener {
	private static final long UNDO_MILLIS = 5000;

	public enum UndoMode {
		SINGLE_UNDO, MULTI_UNDO, COLLAPSED_UNDO
	}

	public interface OnDismissCallback {
		Undoable onDismiss(ListView listView, int position);
	}

	public abstract static class Undoable {
		public abstract void undo();

		public void discard() {
		}
	}

	private final ListView listView;
	private final OnDismissCallback callback;
	private final UndoMode mode;
	private final int slop;
	private final int minFling;
	private final List<Undoable> pending = new ArrayList<Undoable>();
	private PopupWindow undoPopup;

	private float downX;
	private float downY;
	private View downView;
	private int downPosition = ListView.INVALID_POSITION;
	private boolean swiping;
	private VelocityTracker velocity;

	public SwipeDismissList(ListView listView, OnDismissCallback callback, UndoMode mode) {
		this.listView = listView;
		this.callback = callback;
		this.mode = mode;
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		slop = vc.getScaledTouchSlop();
		minFling = vc.getScaledMinimumFlingVelocity() * 16;
		listView.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN: {
			downView = null;
			swiping = false;
			int position = listView.pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != ListView.INVALID_POSITION) {
				downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				downPosition = position;
				downX = ev.getRawX();
				downY = ev.getRawY();
				velocity = VelocityTracker.obtain();
				velocity.addMovement(ev);
			}
			return false;
		}
		case MotionEvent.ACTION_MOVE: {
			if (downView == null) {
				return false;
			}
			velocity.addMovement(ev);
			float dx = ev.getRawX() - downX;
			float dy = ev.getRawY() - downY;
			if (!swiping && Math.abs(dx) > slop && Math.abs(dy) < Math.abs(dx) / 2) {
				swiping = true;
				listView.requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				listView.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (swiping) {
				downView.setTranslationX(dx);
				downView.setAlpha(Math.max(0f, 1f - Math.abs(dx) / Math.max(1, downView.getWidth())));
				return true;
			}
			return false;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: {
			if (downView == null) {
				return false;
			}
			boolean wasSwiping = swiping;
			final View view = downView;
			final int position = downPosition;
			float dx = ev.getRawX() - downX;
			boolean dismiss = false;
			if (swiping && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				velocity.addMovement(ev);
				velocity.computeCurrentVelocity(1000);
				float vx = velocity.getXVelocity();
				dismiss = Math.abs(dx) > view.getWidth() / 3f
						|| (Math.abs(vx) > minFling && Math.signum(vx) == Math.signum(dx));
			}
			if (dismiss) {
				view.animate().translationX(dx > 0 ? view.getWidth() : -view.getWidth()).alpha(0f)
						.setDuration(200).withEndAction(new Runnable() {
							@Override
							public void run() {
								view.setTranslationX(0f);
								view.setAlpha(1f);
								dismissed(position);
							}
						});
			} else if (wasSwiping) {
				view.animate().translationX(0f).alpha(1f).setDuration(200);
			}
			velocity.recycle();
			velocity = null;
			downView = null;
			swiping = false;
			return wasSwiping;
		}
		}
		return false;
	}

	private void dismissed(int position) {
		Undoable undoable = callback.onDismiss(listView, position);
		if (undoable == null) {
			return;
		}
		if (mode == UndoMode.SINGLE_UNDO) {
			discardPending();
		}
		pending.add(undoable);
		showUndo();
	}

	private void showUndo() {
		if (undoPopup == null) {
			Button undo = new Button(listView.getContext());
			undo.setText("Undo");
			undo.setTextColor(Color.WHITE);
			undo.setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
			undo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (int i = pending.size() - 1; i >= 0; i--) {
						pending.remove(i).undo();
						if (mode == UndoMode.SINGLE_UNDO) {
							break;
						}
					}
					hideUndo();
				}
			});
			undoPopup = new PopupWindow(undo, listView.getWidth(), ListView.LayoutParams.WRAP_CONTENT);
		}
		if (!undoPopup.isShowing() && listView.getWindowToken() != null) {
			undoPopup.showAtLocation(listView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		}
		listView.removeCallbacks(hideRunnable);
		listView.postDelayed(hideRunnable, UNDO_MILLIS);
	}

	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hideUndo();
		}
	};

	private void hideUndo() {
		discardPending();
		if (undoPopup != null && undoPopup.isShowing()) {
			undoPopup.dismiss();
		}
	}

	private void discardPending() {
		for (Undoable u : pending) {
			u.discard();
		}
		pending.clear();
	}
}
