/*
 * Drives the favorites screen under Robolectric, seeding the favorites file through
 * FavoritesFeed.createNewFavorites and then checking what the screen and the feed hold. Before
 * building the activity, each test sets the statics it relies on, the login flag and the feed
 * context, because they carry over between tests. The touch, click and swipe helpers act as a
 * finger would: swipe replays a down, ten moves and an up on one row, and click searches the
 * window's view tree for a visible button with a given label. Rows marked by a swipe or by Delete
 * are checked against the feed after the activity is paused, because pausing is when marked rows
 * leave the favorites.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.timroes.android.ui.ABSListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J27: the other version's favorites list (stored file, open, swipe and undo, select all, share, delete). */
@RunWith(RobolectricTestRunner.class)
public class FavoritesListTest {

	/**
	 * Builds the JSON text of one stored article favorite from an id and a title, with one author
	 * and a url that ends in the id. The share check looks for that id-suffixed url in the shared
	 * text.
	 */
	private static String item(String id, String title) {
		return "{\"content_id\":\"" + id + "\",\"content_type\":\"article\",\"title\":\"" + title + "\",\"data\":{"
				+ "\"date_published\":\"12/16/2026\",\"thumbnail\":\"\",\"url_domain\":\"http://www.feedsite.example/a" + id
				+ "\",\"authors\":[{\"author_name\":\"Ivo Brand\",\"user_id\":\"201\"}]}}";
	}

	private static void touch(View list, int action, float x, float y, long time) {
		// Down time and event time are both the given time, so the caller sets the spacing between
		// events; metaState is 0.
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		list.dispatchTouchEvent(e);
		// The event is recycled after dispatch, so each call obtains a fresh one.
		e.recycle();
	}

	/** Clicks the visible view whose text is the given one (an action-mode button). */
	private static boolean click(View v, String text) {
		// The search is depth-first and stops at the first visible TextView whose text matches
		// exactly, so a hidden view with the same label is skipped. The result is whatever
		// performClick returns. contentEquals compares any CharSequence, so styled text also
		// matches.
		if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) return v.performClick();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (click(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	@Test
	public void listsStoredFavoritesSwipeUndoSelectAllShareAndDelete() throws Exception {
		ListScreens.startServer();
		// Utils.isLoggedIn is a static shared by every test, so it is set here rather than
		// inherited from an earlier test.
		Utils.isLoggedIn = false;
		FavoritesFeed.context = RuntimeEnvironment.getApplication();
		FavoritesFeed.createNewFavorites(new ArrayList<String>(Arrays.asList(item("1001", "Bread Throne"),
				item("1002", "Middle Seat"), item("1003", "Chocolate Phone"))));
		FavoritesFeed.favorites = new ArrayList<String>(); // nothing in memory: the stored file is read

		ActivityController<FavoritesList> controller = Robolectric.buildActivity(FavoritesList.class).setup();
		FavoritesList screen = controller.get();
		ABSListView list = (ABSListView) screen.findViewById(android.R.id.list);
		// Waits a fixed 300 ms so the stored file is read and the rows are laid out.
		ListScreens.settle(300);
		assertEquals(3, list.getAdapter().getCount());
		// Rows keep the stored order, so the second stored item is row 1.
		assertEquals("Middle Seat", ((TextView) list.getChildAt(1).findViewById(R.id.tvTitle)).getText().toString());

		// A swipe marks the row and shows its undo row; a tap on the undo row restores it.
		swipe(list, 0);
		ListScreens.settle(500);
		HomeListItem first = (HomeListItem) list.getAdapter().getItem(0);
		// A HomeListItem holds its mark as the string "true" or "false". The swipe sets "true",
		// and a click on that row while its undo view shows sets it back to "false".
		assertEquals("true", first.getData());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.vUndo).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals("false", first.getData());
		// Row 1 is not marked, so a click on it starts the article screen instead of undoing
		// anything.
		list.performItemClick(list.getChildAt(1), 1, 1); // a tap on an item opens it
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(ArticleContentView.class.getName(), open.getComponent().getClassName());

		// A long press starts the action mode; select all and share offer every item.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		View decor = screen.getWindow().getDecorView();
		ListScreens.settle(100);
		// Select all checks all three rows. In action mode a tap on a row toggles its check
		// instead of opening the row, so tapping row 0 leaves 2 checked.
		assertTrue(click(decor, "Select all"));
		assertEquals(3, list.getCheckedItemCount());
		list.performItemClick(list.getChildAt(0), 0, 0); // a tap unchecks a row
		assertEquals(2, list.getCheckedItemCount());
		assertTrue(click(decor, "Share"));
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Share starts a chooser, and the text is in the EXTRA_TEXT of the wrapped intent. Rows 1
		// and 2 are checked, so the text names items 1002 and 1003 but not 1001.
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, !text.contains("Bread Throne") && text.contains("Chocolate Phone")
				&& text.contains("http://www.feedsite.example/a1002"));

		// Delete marks the checked rows (one selected in the earlier mode, one tapped); leaving the
		// screen drops them from the favorites.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		ListScreens.settle(100);
		// The long press checked row 1, and this tap adds row 2, so Delete marks rows 1 and 2.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertTrue(click(decor, "Delete"));
		assertEquals("true", ((HomeListItem) list.getAdapter().getItem(1)).getData());
		assertEquals("true", ((HomeListItem) list.getAdapter().getItem(2)).getData());
		// Pausing drops the marked rows: 3 stored minus 2 marked leaves 1.
		controller.pause();
		assertEquals(1, FavoritesFeed.getFavoritesFeed().size());
		// Reading the file again still gives 1, so the removal was written to storage, not only to
		// memory.
		FavoritesFeed.readFile();
		assertEquals(1, FavoritesFeed.getFavoritesFeed().size());
	}

	/** Swipes a row across, as a finger would. */
	private static void swipe(ABSListView list, int row) {
		// A point 20 px below the row's top falls inside that row.
		float y = list.getChildAt(row).getTop() + 20;
		long t = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, 10, y, t);
		// Ten moves of 25 px each, 16 ms apart, take x from 35 to 260. With the up event this
		// makes a 250 px horizontal drag in 200 ms with no vertical movement.
		for (int i = 1; i <= 10; i++) touch(list, MotionEvent.ACTION_MOVE, 10 + 25 * i, y, t + 16 * i);
		touch(list, MotionEvent.ACTION_UP, 260, y, t + 200);
	}

	/**
	 * A stored entry can wrap several items in a "json" array, and the list shows each item as its
	 * own row. Row index and entry index therefore differ: deleting row 2 must remove entry 1
	 * (item 1003) and keep entry 0, so one entry remains and 1001 is still a favorite.
	 */
	@Test
	public void rowsAfterAnEntryWithTwoItemsAreSwipedSelectedAndDeleted() throws Exception {
		ListScreens.startServer();
		Utils.isLoggedIn = false;
		FavoritesFeed.context = RuntimeEnvironment.getApplication();
		// the first stored entry holds two items, so it yields two rows and the third row is entry 1
		FavoritesFeed.createNewFavorites(new ArrayList<String>(Arrays.asList(
				"{\"json\":[" + item("1001", "Bread Throne") + "," + item("1002", "Middle Seat") + "]}",
				item("1003", "Chocolate Phone"))));
		ActivityController<FavoritesList> controller = Robolectric.buildActivity(FavoritesList.class).setup();
		FavoritesList screen = controller.get();
		ABSListView list = (ABSListView) screen.findViewById(android.R.id.list);
		ListScreens.settle(300);
		assertEquals(3, list.getAdapter().getCount());

		swipe(list, 2);
		ListScreens.settle(500);
		assertEquals("true", ((HomeListItem) list.getAdapter().getItem(2)).getData());
		list.performItemClick(list.getChildAt(2), 2, 2); // undo

		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
		ListScreens.settle(100);
		// The long press checks only the pressed row, so Delete marks that single row.
		assertEquals(1, list.getCheckedItemCount());
		assertTrue(click(screen.getWindow().getDecorView(), "Delete"));
		controller.pause();
		assertEquals(1, FavoritesFeed.getFavoritesFeed().size());
		assertTrue(FavoritesFeed.isFavorite("1001"));
		assertTrue(!FavoritesFeed.isFavorite("1003"));
	}

	/**
	 * The favorites menu item is toggled on caption page 0, which stores one favorite, and again
	 * after moving to page 1. The count falling to 0 shows the second toggle removed the caption
	 * saved from page 0, even though a different page was showing.
	 */
	@Test
	public void aCaptionSavedOnOnePageIsRemovedOnAnother() throws Exception {
		ListScreens.startServer();
		FavoritesFeed.context = RuntimeEnvironment.getApplication();
		FavoritesFeed.createNewFavorites(new ArrayList<String>());
		Craptions craptions = Robolectric.buildActivity(Craptions.class, new Intent().putExtra("current_page", "0")).setup().get();
		// Waits up to 5 s for the pager to get an adapter, so the menu click acts on a loaded
		// page.
		assertTrue(ListScreens.idleUntil(() -> craptions.mViewPager.getAdapter() != null, 5000));
		shadowOf(craptions).clickMenuItem(R.id.menu_favorites);
		assertEquals(1, FavoritesFeed.getFavoritesFeed().size());
		craptions.mViewPager.setCurrentItem(1, false); // the next caption
		ListScreens.settle(100);
		shadowOf(craptions).clickMenuItem(R.id.menu_favorites);
		assertEquals(0, FavoritesFeed.getFavoritesFeed().size());
	}

	/**
	 * The reply gives published_date in two forms, date only and date with time, and both items
	 * must be kept as favorites.
	 */
	@Test
	public void remoteFavoriteWithADateInAnotherFormIsKept() throws Exception {
		Utils.isLoggedIn = true;
		FavoritesFeed.context = RuntimeEnvironment.getApplication();
		FavoritesFeed.createNewFavorites(new ArrayList<String>());
		String remote = "{\"content_id\":\"%s\",\"content_type\":\"article\",\"title\":\"T%s\",\"thumb\":\"\","
				+ "\"author\":[{\"author_name\":\"Ivo Brand\",\"user_id\":\"201\"}],\"published_date\":\"%s\"}";
		org.json.JSONObject reply = new org.json.JSONObject("{\"result\":true,\"data\":["
				+ String.format(remote, "1001", "1001", "2013-04-05") + "," + String.format(remote, "1002", "1002", "2013-04-05 10:00:00") + "]}");
		FavoritesFeed.addRemoteFavorites(reply, "null", RuntimeEnvironment.getApplication());
		// The flag is put back to false before the checks, since the other tests start logged out.
		Utils.isLoggedIn = false;
		assertTrue(FavoritesFeed.isFavorite("1001"));
		assertTrue(FavoritesFeed.isFavorite("1002"));
	}
}
