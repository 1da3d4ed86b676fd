/*
 * Drives the login screen, the registration page, the stored session, logout and the profile
 * settings through Robolectric against the local test server started in setUp. Utils.isLoggedIn
 * and the preferences are static or persistent and outlive a single test, so each test starts
 * logged out with a cleared preferences store. The helpers open the Login activity, type into its
 * fields and read the newest alert dialog. Because requests run in the background, tests poll with
 * ListScreens.idleUntil until an effect shows: the screen finishing, a preference being written or
 * a dialog message appearing.
 */
package com.ralnozo.android.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J9 (login, registration, stored session, logout) and J10 (profile) against the FeedServer. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @Before
    public void setUp() throws Exception {
        // The server must be running before any screen or request in a test is created.
        ListScreens.startServer();
        Utils.isLoggedIn = false;
        // commit() writes synchronously, so no session, SSID or setting from an earlier test is
        // still present when the first screen opens.
        Prefs.get(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // A fixed ANDROID_ID gives any code that reads the device id the same value in every run.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "test-device-id");
    }

    private static SharedPreferences prefs() {
        return Prefs.get(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs the activity through create, start and resume, and the settle lets work it
     * posted run before the test types anything.
     */
    private static Login openLogin() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ListScreens.settle(200);
        return login;
    }

    /**
     * The click reads both fields, so they are filled first. The request is asynchronous, so
     * callers must poll for its outcome.
     */
    private static void login(Login screen, String user, String password) {
        ((EditText) screen.findViewById(R.id.tvUsername)).setText(user);
        ((EditText) screen.findViewById(R.id.tvPassword)).setText(password);
        screen.findViewById(R.id.bLogin).performClick();
    }

    /**
     * Null when no alert dialog has been shown yet, so callers can poll with it before the dialog
     * exists.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : shadowOf(d).getMessage().toString();
    }

    /**
     * Page index 1 of the login screen's view pager holds the registration form. The settle lets
     * the page switch finish before its fields are looked up.
     */
    private static Login registerPage() throws Exception {
        Login screen = openLogin();
        screen.mViewPager.setCurrentItem(1);
        ListScreens.settle(100);
        return screen;
    }

    /**
     * Only fills the form and does not submit it. The two passwords are set separately so a test
     * can give unequal ones.
     */
    private static void fillRegistration(Login s, String user, String pw1, String pw2, String email, boolean tos) {
        ((EditText) s.findViewById(R.id.tvRegUsername)).setText(user);
        ((EditText) s.findViewById(R.id.tvPassword1)).setText(pw1);
        ((EditText) s.findViewById(R.id.tvPassword2)).setText(pw2);
        ((EditText) s.findViewById(R.id.tvEmail)).setText(email);
        ((CheckBox) s.findViewById(R.id.cbTos)).setChecked(tos);
    }

    @Test
    public void storeUserLogsInSessionSurvivesAndProfileLogsOut() throws Exception {
        Login screen = openLogin();
        login(screen, "testuser", "password1");
        // success: user info stored, favorites synced, the screen closes itself
        assertTrue(ListScreens.idleUntil(screen::isFinishing, 10000));
        assertTrue(Utils.isLoggedIn);
        assertNotNull(prefs().getString("SSID", null));
        // Item 1003 being a favorite right after login shows that the account's remote favorites
        // were pulled in.
        assertTrue(BookmarkManager.isFavorite("1003"));

        // a new start: the stored session is validated when Login opens
        Utils.isLoggedIn = false;
        Login again = openLogin();
        assertTrue(ListScreens.idleUntil(() -> Utils.isLoggedIn, 5000));
        assertEquals(again.getString(R.string.dialog_validate_message), dialogMessage());
        // The flag is cleared again before the home screen opens, and the test then waits for the
        // drawer header to show the stored username.
        Utils.isLoggedIn = false;
        CKListView home = Robolectric.buildActivity(CKListView.class).setup().get();
        TextView header = (TextView) home.drawerManager.mNavigation.getHeaderView(0).findViewById(R.id.tvUsername);
        assertTrue(header.getText().toString(), ListScreens.idleUntil(() -> header.getText().toString().equals("testuser"), 5000));

        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        assertEquals("testuser", ((TextView) profile.findViewById(R.id.tv_username)).getText().toString());
        Button bLogin = (Button) profile.findViewById(R.id.bLogin);
        // A logged-in profile labels its button Logout. Clicking it asks for confirmation, and
        // only the positive button logs out, which must clear both the flag and the stored SSID.
        assertEquals("Logout", bLogin.getText().toString());
        bLogin.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListScreens.settle(100);
        assertFalse(Utils.isLoggedIn);
        assertNull(prefs().getString("SSID", null));
    }

    @Test
    public void favoritesFeedPullsTheUsersRemoteFavorites() throws Exception {
        Login screen = openLogin();
        login(screen, "testuser", "password1");
        assertTrue(ListScreens.idleUntil(screen::isFinishing, 10000));
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // FavoritesFeed keeps a static context, which is set to a plain activity before the sync
        // call.
        FavoritesFeed.context = activity;
        FavoritesFeed.syncFromRemote(activity, "null");
        assertTrue(ListScreens.idleUntil(() -> FavoritesFeed.isFavorite("1003"), 5000));
        // After a remote pull, SYNC_FROM_REMOTE is expected to hold the string "false".
        assertEquals("false", prefs().getString("SYNC_FROM_REMOTE", null));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Login screen = openLogin();
        login(screen, "testuser", "wrong");
        // The test polls on the prefix first because another toast may be the latest one while the
        // request is pending. It then checks the server's full message.
        assertTrue(ListScreens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Login failed"), 5000));
        assertEquals("Login failed: Invalid username or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isLoggedIn);
        // A failed login leaves the screen open and the button clickable again, so the user can
        // retry.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.bLogin).isClickable());
    }

    @Test
    public void registrationListsEveryLocalProblemAtOnce() throws Exception {
        Login screen = registerPage();
        fillRegistration(screen, "", "abc", "abd", "a@b", false);
        screen.findViewById(R.id.bRegister).performClick();
        // Every local problem is reported in one dialog, one line each with a trailing newline. In
        // this example, an empty name, abc versus abd, "a@b" and an unchecked box give four lines.
        assertEquals("Invalid username.\nPasswords do not match.\nInvalid email address.\n"
                + "You must accept the Terms of Service.\n", dialogMessage());

        // With a valid name, email and checkbox, an empty first password yields only the length
        // message, even though it also differs from the second password.
        fillRegistration(screen, "x", "", "abc", "x@example.com", true);
        screen.findViewById(R.id.bRegister).performClick();
        assertEquals("Try a longer password.\n", dialogMessage());
    }

    @Test
    public void registrationRefusesTakenNameAndAcceptsNewUser() throws Exception {
        Login screen = registerPage();
        fillRegistration(screen, "testuser", "pw12345", "pw12345", "someone@example.com", true);
        screen.findViewById(R.id.bRegister).performClick();
        // The taken-name check comes from the server, so the dialog is polled for. A refusal must
        // not log the user in.
        assertTrue(ListScreens.idleUntil(() -> dialogMessage() != null, 5000));
        assertEquals("That username is already taken.\n", dialogMessage());
        assertFalse(Utils.isLoggedIn);

        // The nanoTime suffix keeps the name unique across runs against the same server, so the
        // name can't already be taken.
        String name = "newuser" + System.nanoTime();
        fillRegistration(screen, name, "pw12345", "pw12345", name + "@example.com", true);
        screen.findViewById(R.id.bRegister).performClick();
        assertTrue(ListScreens.idleUntil(() -> screen.getString(R.string.register_success).equals(dialogMessage()), 5000));
        assertTrue(Utils.isLoggedIn);
        assertNotNull(prefs().getString("SSID", null));
        // USERNAME is polled separately from the SSID because it may be written after the success
        // dialog appears.
        assertTrue(ListScreens.idleUntil(() -> name.equals(prefs().getString("USERNAME", null)), 5000));
    }

    @Test
    public void profileTextSizeScreenLockAndDeveloperSection() throws Exception {
        // Setting the flag directly opens the profile as logged in without any server login.
        Utils.isLoggedIn = true;
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();

        profile.findViewById(R.id.textsize_button).performClick();
        // Picking list item 2 in the text size dialog stores 2 under TEXT_SIZE.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, prefs().getInt("TEXT_SIZE", -1));

        profile.findViewById(R.id.screenlock).performClick();
        // The first toggle stores something other than 4, a fresh Profile shows the checkbox
        // checked, and a second toggle writes 4 back.
        assertTrue(prefs().getInt("SCREEN_ORIENTATION", 4) != 4);
        Profile again = Robolectric.buildActivity(Profile.class).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.screenlock_checkbox)).isChecked());
        again.findViewById(R.id.screenlock).performClick();
        assertEquals(4, prefs().getInt("SCREEN_ORIENTATION", -1));

        View dev = again.findViewById(R.id.dev_options);
        assertEquals(View.GONE, dev.getVisibility());
        // The developer section starts hidden and is shown after nine taps on the user info area.
        for (int i = 0; i < 9; i++) again.findViewById(R.id.profile_userinfo).performClick();
        assertEquals(View.VISIBLE, dev.getVisibility());

        again.findViewById(R.id.bTemplateVersion).performClick();
        ((EditText) again.findViewById(R.id.tvMajor)).setText("4");
        // Setting major version 4 switches the static Feeds fields to the dev template, and cancel
        // switches them back.
        again.findViewById(R.id.bTemplateSet).performClick();
        assertTrue(Feeds.useDevVersion);
        assertEquals("4", Feeds.majorVersionDev);
        again.findViewById(R.id.bTemplateCancel).performClick();
        assertFalse(Feeds.useDevVersion);

        again.findViewById(R.id.bContentLoader).performClick();
        again.findViewById(R.id.rbArticle).performClick();
        ((EditText) again.findViewById(R.id.tvContentId)).setText("1003");
        again.findViewById(R.id.bContentLoad).performClick();
        // The content loader, with the article type and id 1003, is expected to start
        // ArticleContentView with a content_id extra.
        android.content.Intent opened = shadowOf(again).getNextStartedActivity();
        assertEquals(ArticleContentView.class.getName(), opened.getComponent().getClassName());
        assertEquals("1003", opened.getStringExtra("content_id"));
        // The developer flag is static, so it is reset to keep later tests from starting with the
        // section shown.
        Utils.devOptionsEnabled = false;
    }

    @Test
    public void doneTwiceWhileALoginIsPendingLogsInOnce() throws Exception {
        Login screen = openLogin();
        ((EditText) screen.findViewById(R.id.tvUsername)).setText("testuser");
        EditText password = (EditText) screen.findViewById(R.id.tvPassword);
        password.setText("password1");
        // Two Done actions while the request is pending must send one request, which shows as one
        // "Signing in" toast and a visible progress view.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1, ShadowToast.shownToastCount()); // one "Signing in" for one request
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_status).getVisibility());
        assertTrue(ListScreens.idleUntil(screen::isFinishing, 10000));
        assertTrue(Utils.isLoggedIn);
    }

    @Test
    public void theLastBookmarkRemovedWhileLoggedInStaysRemoved() throws Exception {
        // The static bookmark list is cleared so the counts below start from zero.
        BookmarkManager.bookmarks.clear();
        Login screen = openLogin();
        login(screen, "sam_k", "hunter22");
        assertTrue(ListScreens.idleUntil(screen::isFinishing, 10000));
        CKListView home = Robolectric.buildActivity(CKListView.class).setup().get();
        assertTrue(ListScreens.idleUntil(() -> ListScreens.rowCount(home) > 0, 10000));
        // The first tap adds a bookmark and the second removes it. The longer settle after the
        // removal gives any remote sync time to run, and the count must still be zero afterwards.
        ListScreens.row(home, 0).findViewById(R.id.bBookmark).performClick();
        ListScreens.settle(500);
        assertEquals(1, BookmarkManager.bookmarks.size());
        ListScreens.row(home, 0).findViewById(R.id.bBookmark).performClick();
        ListScreens.settle(1000);
        assertEquals(0, BookmarkManager.bookmarks.size());
    }
}
