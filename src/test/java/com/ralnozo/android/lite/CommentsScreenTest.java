/*
 * Exercises the comments screen against the test server: paging, posting and replying through the
 * input dialog, one vote per comment, and the sort dialog's three orders. Comments are seeded
 * through CKCrackedConnect directly, and login goes through ArticleScreensTest.logIn, so only the
 * screen's own behavior is exercised through the UI. Helpers read the adapter's feedItems and
 * bound rows. Adapter position 0 is a header, so a comment at feedItems index i sits at row i + 1.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnozo.android.CKCrackedConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J8 comments screen (pages, sort, post, reply, vote once) and its rules, against the FeedServer. */
@RunWith(RobolectricTestRunner.class)
public class CommentsScreenTest {

    @Before
    public void setUp() throws Exception {
        ListScreens.startServer();
        Utils.isLoggedIn = false;
        Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    private static Comments open(String type, String id) throws Exception {
        Comments screen = ArticleScreensTest.open(Comments.class,
                a -> Navigator.gotoComments(a, type, id, "http://www.feedsite.example/" + id, "Title " + id, "Author", "12/01/2026"));
        // commentsContent being set marks the first page as loaded.
        assertTrue(ListScreens.idleUntil(() -> screen.commentsContent != null, 10000));
        return screen;
    }

    private static RecyclerView list(Comments screen) {
        return (RecyclerView) screen.findViewById(R.id.commentsRecyclerView);
    }

    private static CommentsRecyclerAdapter adapter(Comments screen) {
        return (CommentsRecyclerAdapter) list(screen).getAdapter();
    }

    private static View row(Comments screen, int position) throws Exception {
        RecyclerView rv = list(screen);
        rv.scrollToPosition(position);
        ListScreens.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void post(String text, int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog's custom view is taken to be its EditText. The text goes in before the
        // given button is clicked.
        EditText input = (EditText) shadowOf(d).getView();
        input.setText(text);
        d.getButton(button).performClick();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void say(String type, String id, String text) throws Exception {
        final boolean[] done = {false};
        // A one-element array lets the handler lambda set the flag. A message with arg1 == 1
        // counts as success, and anything else leaves the poll to time out.
        new CKCrackedConnect(RuntimeEnvironment.getApplication(), new Handler(m -> done[0] = m.arg1 == 1)).addComment(type, id, null, text);
        assertTrue(ListScreens.idleUntil(() -> done[0], 5000));
    }

    @Test
    public void commentsScreenPagesPostsRepliesAndVotesOnce() throws Exception {
        ArticleScreensTest.logIn("testuser", "password1");
        // Eleven comments fill one page of 10 and spill one onto a second page.
        for (int i = 1; i <= 11; i++) say("article", "1004", "Comment number " + i);

        Comments screen = open("article", "1004");
        assertEquals(11, adapter(screen).getItemCount()); // header + the first page of 10
        // Binding row 10, the last row of the first page, is what triggers the request for the
        // next page.
        row(screen, 10); // scrolling to the end asks for the next page
        assertTrue(ListScreens.idleUntil(() -> adapter(screen).feedItems.size() >= 11, 5000));

        // an item nobody has commented on yet: the list stays empty
        Comments other = ArticleScreensTest.open(Comments.class,
                a -> Navigator.gotoComments(a, "article", "1005", "http://www.feedsite.example/1005", "T", "A", "12/01/2026"));
        ListScreens.settle(1500);
        // Only the header row is left when an item has no comments.
        assertEquals(1, adapter(other).getItemCount());
        shadowOf(other).clickMenuItem(R.id.menu_add_comment);
        post("A brand new comment", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ListScreens.idleUntil(() -> !adapter(other).feedItems.isEmpty()
                && adapter(other).feedItems.get(0).getComment().equals("A brand new comment"), 5000));

        // Row 1 is the first comment, and its reply must land at feedItems index 1, marked as a
        // child.
        row(other, 1).findViewById(R.id.bReply).performClick();
        post("A reply to it", DialogInterface.BUTTON_POSITIVE);
        assertTrue(ListScreens.idleUntil(() -> adapter(other).feedItems.size() > 1
                && adapter(other).feedItems.get(1).getComment().equals("A reply to it"), 5000));
        assertTrue(adapter(other).feedItems.get(1).getIsChild());

        String votedId = adapter(other).feedItems.get(1).getId();
        row(other, 2).findViewById(R.id.bVoteUp).performClick();
        // A vote is recorded in the local dbHelper per item and comment id. After that, the button
        // is disabled, the counts show 1 and +1, and a second tap gives the no-more-votes dialog.
        assertTrue(ListScreens.idleUntil(() -> other.dbHelper.getVotes("1005", votedId) != null, 5000));
        assertFalse(row(other, 2).findViewById(R.id.bVoteUp).isEnabled());
        assertEquals("1", ((TextView) row(other, 2).findViewById(R.id.tvVotesUp)).getText().toString());
        assertEquals("+1", ((TextView) row(other, 2).findViewById(R.id.tvScore)).getText().toString());
        row(other, 2).findViewById(R.id.bVoteUp).performClick();
        assertEquals(other.getString(R.string.dialog_no_more_votes), message());
    }

    @Test
    public void votesNeedALoginAndTheServersRefusalIsShown() throws Exception {
        Comments screen = open("article", "1001");
        row(screen, 1).findViewById(R.id.bVoteDown).performClick();
        // Logged out, a vote shows the login prompt instead of sending a request.
        assertEquals(screen.getString(R.string.comments_login_to_vote), message());

        // jane has voted 504 up in the store, but this install holds no record of it
        ArticleScreensTest.logIn("jane", "secret22");
        // Adding 1 turns the feedItems index into an adapter position past the header.
        int position = 1 + indexOf(screen, "504");
        row(screen, position).findViewById(R.id.bVoteUp).performClick();
        assertTrue(ListScreens.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message().equals("You have already voted on this comment."), 5000));
    }

    private static int indexOf(Comments screen, String id) {
        // Throws instead of returning -1, so a missing id fails the test with the id named.
        for (int i = 0; i < adapter(screen).feedItems.size(); i++) if (adapter(screen).feedItems.get(i).getId().equals(id)) return i;
        throw new AssertionError("no comment " + id);
    }

    @Test
    public void sortDialogOrdersByDateVotesAndOwnComments() throws Exception {
        Comments screen = open("article", "1001");
        assertNonIncreasing(screen, false);

        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        // Item 1 of the sort dialog orders by score, with comment 501 expected first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(ListScreens.idleUntil(() -> adapter(screen).feedItems.size() > 0
                && adapter(screen).feedItems.get(0).getId().equals("501"), 5000));
        assertNonIncreasing(screen, true);

        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Item 2 needs a login. Logged out, it shows a prompt and leaves the current order
        // untouched.
        assertEquals(screen.getString(R.string.comments_login_to_sort), message());
        assertEquals("501", adapter(screen).feedItems.get(0).getId());

        ArticleScreensTest.logIn("testuser", "password1");
        shadowOf(screen).clickMenuItem(R.id.menu_sort);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(ListScreens.idleUntil(() -> adapter(screen).feedItems.size() > 0
                && adapter(screen).feedItems.get(0).getId().equals("504"), 5000));
        for (CommentsListItem item : adapter(screen).feedItems) {
            // Sorted by own comments, every top-level comment must belong to the user, while
            // replies under them may be anyone's.
            if (!item.getIsChild()) assertEquals("testuser", item.getUsername());
        }
    }

    /** Top-level comments in date order (newest first) or by score (highest first). */
    private static void assertNonIncreasing(Comments screen, boolean byScore) {
        String last = null;
        for (CommentsListItem item : adapter(screen).feedItems) {
            if (item.getIsChild()) continue;
            // Scores are shifted by 1000 and zero-padded to five digits so string order matches
            // numeric order: scores -3 and 12 become 00997 and 01012. Children are skipped because
            // replies follow their parent, not the sort.
            String key = byScore ? String.format("%05d", 1000 + Integer.parseInt(item.getScore())) : item.getDatePublished();
            assertNotNull(key);
            if (last != null) assertTrue(key + " after " + last, key.compareTo(last) <= 0);
            last = key;
        }
    }
}
