/*
 * Static helpers each build and show one AlertDialog on the given Activity; the class keeps no
 * state between calls. Answers go back either by calling a public method chosen by the activity's
 * runtime type (Comments or ArticleContentView) or through a screen's callback field. Every
 * callback is null-checked, so a screen without one simply closes the dialog. Four of the notices
 * share showMessage, which shows a message with OK and an optional title.
 */
package com.ralnozo.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralnozo.android.lite.ArticleContentView;
import com.ralnozo.android.lite.Comments;
import com.ralnozo.android.lite.Login;
import com.ralnozo.android.lite.Navigator;
import com.ralnozo.android.lite.Prefs;
import com.ralnozo.android.lite.Profile;
import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;

/**
 * The app's dialogs. Each one is a plain AlertDialog that reports back to its screen through the
 * screen's DialogCallback or public methods.
 */
public class CKDialogManager {

    /**
     * Every dialog is bound to the activity passed in, so it is themed by and lives with that
     * screen.
     */
    private static AlertDialog.Builder builder(Activity activity) {
        return new AlertDialog.Builder(activity);
    }

    /** Logs out on confirmation and rebuilds the screen so it shows the logged-out state. */
    public static void showLogoutDialog(final Activity activity) {
        builder(activity)
                .setTitle(R.string.about_logout_title)
                .setMessage(R.string.dialog_logout_message)
                .setPositiveButton(R.string.about_logout_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Logout runs before recreate, so the rebuilt screen reads the logged-out
                        // state.
                        Utils.logout(activity);
                        activity.recreate();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Registration succeeded: OK closes the Login screen. */
    public static void showRegistrationDialog(final Login login, String message) {
        // Not cancelable: back cannot close it, so OK, and with it finishRegistration, is the only
        // way out.
        builder(login)
                .setTitle(R.string.dialog_register_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (login.callback != null) login.callback.finishRegistration();
                    }
                })
                .show();
    }

    /** Lists the registration errors; closing it makes Register clickable again. */
    public static void showRegistrationErrorDialog(final Login login, String errors) {
        AlertDialog dialog = builder(login)
                .setTitle(R.string.dialog_register_error_title)
                .setMessage(errors)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // Hooked on dismiss rather than on OK, so closing with back or an outside touch also makes
        // Register clickable again.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                if (login.callback != null) login.callback.callbackCall();
            }
        });
        dialog.show();
    }

    /** The stored session is valid: OK closes the Login screen. */
    public static void showValidateDialog(final Login login) {
        // Also not cancelable, and it ends the same way as registration, through
        // finishRegistration.
        builder(login)
                .setTitle(R.string.dialog_validate_title)
                .setMessage(R.string.dialog_validate_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (login.callback != null) login.callback.finishRegistration();
                    }
                })
                .show();
    }

    /**
     * Small, Normal, Large (0, 1, 2, as ArticleContentView.setTextSize takes them); the choice goes
     * to the screen's callback.
     */
    public static void showTextsizeDialog(final Activity activity) {
        // TEXT_SIZE defaults to 1, Normal.
        int current = Prefs.get(activity).getInt("TEXT_SIZE", 1);
        // A stored value outside 0..2, for example 5 or -1, falls back to 1, so the list always
        // has a valid item checked.
        if (current < 0 || current > 2) current = 1;
        builder(activity)
                .setTitle(R.string.dialog_textsize_title)
                .setSingleChoiceItems(R.array.text_sizes, current, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Profile is checked first. For any other activity the callback stays
                        // null: the choice is dropped, but the dialog still closes.
                        ArticleContentView.DialogCallback callback = null;
                        if (activity instanceof Profile) callback = ((Profile) activity).callback;
                        else if (activity instanceof ArticleContentView) callback = ((ArticleContentView) activity).callback;
                        // which is the 0-based row in text_sizes, the same 0..2 range setTextSize
                        // takes.
                        if (callback != null) callback.callbackCall(which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showCommentDialog(final Comments comments) {
        final EditText input = new EditText(comments);
        input.setHint(R.string.dialog_comment_hint);
        builder(comments)
                .setTitle(R.string.dialog_comment_title)
                .setView(input)
                .setPositiveButton(R.string.dialog_post, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is passed as typed; an empty field reaches sendComment as an
                        // empty string, since nothing here checks it.
                        comments.sendComment(input.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The reply goes to sendReply of the Comments or ArticleContentView screen. */
    public static void showReplyDialog(final Activity activity, String username) {
        final EditText input = new EditText(activity);
        input.setHint(R.string.dialog_comment_hint);
        builder(activity)
                .setTitle(activity.getString(R.string.dialog_reply_title) + " " + username)
                .setView(input)
                .setPositiveButton(R.string.dialog_post, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String reply = input.getText().toString();
                        // An activity that is neither Comments nor ArticleContentView drops the
                        // reply silently.
                        if (activity instanceof Comments) ((Comments) activity).sendReply(reply);
                        else if (activity instanceof ArticleContentView) ((ArticleContentView) activity).sendReply(reply);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Offers the Login screen. */
    public static void showCommentLoginDialog(final Activity activity, String message) {
        builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.about_login_title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button acts; Cancel just closes the dialog.
                        Navigator.gotoLogin(activity);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showCommentSubscribeDialog(Activity activity, String message) {
        // A null title leaves the dialog without a title.
        showMessage(activity, null, message);
    }

    public static void showCommentFailureDialog(Activity activity, String message) {
        showMessage(activity, activity.getString(R.string.dialog_comment_failure_title), message);
    }

    public static void showNoMoreVotesDialog(Activity activity) {
        showMessage(activity, null, activity.getString(R.string.dialog_no_more_votes));
    }

    public static void showVoteErrorDialog(Activity activity, String message) {
        showMessage(activity, activity.getString(R.string.dialog_vote_error_title), message);
    }

    /** Date, Votes, Mine (0, 1, 2); the choice goes to Comments.callback. */
    public static void showSortDialog(final Comments comments, int selected) {
        // selected is the row checked on open, in the 0..2 range of comment_sort_orders.
        builder(comments)
                .setTitle(R.string.dialog_sort_title)
                .setSingleChoiceItems(R.array.comment_sort_orders, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the dialog closes before the callback runs, the reverse of the
                        // text-size dialog's order.
                        dialog.dismiss();
                        if (comments.callback != null) comments.callback.callbackCall(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private static void showMessage(Activity activity, String title, String message) {
        AlertDialog.Builder b = builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null);
        // setTitle is skipped for null, so the message-only dialogs show no title row.
        if (title != null) b.setTitle(title);
        b.show();
    }
}
