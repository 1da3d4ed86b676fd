/*
 * Settings screen that restores the saved screen orientation, styles the toolbar and labels, shows
 * the signed-in user's name and avatar, and handles login/logout, text size, clearing the cache
 * and the screen-lock toggle. A hidden developer section is unlocked by tapping the user-info
 * block repeatedly within a two-second window. That section can override the template version and
 * open any content item by id. The fields clicks and countDownTimer form the tap counter, and
 * contentType carries the radio-button choice to the load button. verifyDevOptions must run before
 * any tap, because it creates the timer the tap handler starts.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebStorage;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKDialogManager;
import com.ralnozo.android.CKTypefaceSpan;
import com.ralnozo.android.CKVolley;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The tap counter fields are only used while developer options are off. The DialogCallback field
 * turns a dialog's integer result into a stored text size.
 */
public class Profile extends AppCompatActivity implements View.OnClickListener {

    public ArticleContentView.DialogCallback callback;

    protected static final int MAX_CLICKS = 10;
    protected CountDownTimer countDownTimer;
    protected int clicks;
    protected String contentType = "";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Utils.isKindleFire()) {
            // hide the title bar and go fullscreen on Kindle Fire
            requestWindowFeature(Window .FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        // A missing preference defaults to 4, the same value setScreenLock writes when unlocking,
        // so a fresh install follows the sensor.
        int orientation = settings.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);

        settings.getInt("ENABLE_SHAKE", 0);

        setContentView(R.layout.profile);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);
        // Any failure installing the toolbar is swallowed; the null check on getSupportActionBar
        // below then skips the title setup instead of crashing.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) {

        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            SpannableString s = new SpannableString("Settings");
            // The span covers the whole title, 0 to length, so every character of "Settings" uses
            // the custom typeface.
            s.setSpan(new CKTypefaceSpan(this, "Roboto-Medium"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionbar.setTitle(s);
        }

        // Routes an integer result into setTextSize, which stores it under TEXT_SIZE; nothing in
        // this class invokes it directly.
        callback = new ArticleContentView.DialogCallback() {
            public void callbackCall(int result) {
                setTextSize(result);
            }
        };

        CheckBox checkBox = (CheckBox)findViewById(R.id.screenlock_checkbox);
        if (checkBox != null) {
            // Any saved value other than 4, such as 6 or 7 from setScreenLock, means a lock is
            // active, so the box starts checked.
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
                checkBox.setChecked(true);
            else
                checkBox.setChecked(false);
        }

        // All three fonts are loaded from assets on every onCreate; each view below is styled only
        // if the layout contains it.
        Typeface tfLight = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface tfRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface tfBold = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");

        TextView more_header = (TextView)findViewById(R.id.settings_header);
        if (more_header != null) {
            more_header.setTypeface(tfBold);
        }

        Button bLogin = (Button)findViewById(R.id.bLogin);
        if (bLogin != null) bLogin.setTypeface(tfRegular);

        TextView tvLock = (TextView)findViewById(R.id.screenlock_text);
        if (tvLock != null) tvLock.setTypeface(tfRegular);

        TextView tvUsername = (TextView)findViewById(R.id.tv_username);
        if (tvUsername != null) tvUsername.setTypeface(tfLight);

        TextView textsize_title = (TextView)findViewById(R.id.textsize_title);
        if (textsize_title != null) textsize_title.setTypeface(tfRegular);

        TextView tvDevMode = (TextView)findViewById(R.id.tvDevMode);
        if (tvDevMode != null) tvDevMode.setTypeface(tfRegular);

        TextView tvVersion = (TextView)findViewById(R.id.tvVersion);
        if (tvVersion != null) tvVersion.setTypeface(tfRegular);

        TextView tvTemplateVersion = (TextView)findViewById(R.id.tvTemplateVersion);
        if (tvTemplateVersion != null) tvTemplateVersion.setTypeface(tfRegular);

        TextView tvTermsAndConditions = (TextView)findViewById(R.id.tvTermsAndConditions);
        // LinkMovementMethod makes links in the terms text respond to taps.
        if (tvTermsAndConditions != null) tvTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());

        // *** retrieve user info ***
        Handler handler = new Handler();
        CKCrackedConnect ckCrackedConnect = new CKCrackedConnect(
                getApplication(),
                handler);
        // User info comes back as a string map; the keys read here are "username" and "avatar".
        Map<String, String> userInfo = ckCrackedConnect.getUserInfo();

        if (tvUsername != null) tvUsername.setText(userInfo.get("username"));

        SimpleDraweeView ivAvatar = (SimpleDraweeView)findViewById(R.id.iv_avatar);
        String avatarUrl = userInfo.get("avatar");
        // The avatar is skipped when the value is absent, empty or the literal text "null",
        // leaving the view's default image.
        if (avatarUrl != null && !avatarUrl.equals("null") && !avatarUrl.equals("") && ivAvatar != null)
            ivAvatar.setImageURI(Uri.parse(avatarUrl));

        // Either builds the tap timer and hides the developer section, or shows it with the saved
        // debug state.
        verifyDevOptions();
    }

    public void onStart() {
        super.onStart();

        // Runs on every start, so the user block and button label are refreshed when returning
        // from the login screen.
        checkLoginStatus();

        Map<String, String> params = new HashMap<String, String>();
        params.put("content type", "Profile");
        // Each visit is logged as a PAGE_VIEW event whose content type is "Profile".
        Utils.logEvent("PAGE_VIEW", params);
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctx = getApplication();
        // Orientation is re-read on every resume so a saved lock is applied again.
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);
        // Cancelling the old timer first matters: verifyDevOptions may replace countDownTimer, and
        // any half-finished tap run restarts from zero.
        resetTimer();
        verifyDevOptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) { // inflate menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    // handle selection on menu options
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home menu item navigates home, the toolbar up arrow closes this screen, and anything
        // else goes to the superclass; true means the item was handled.
        boolean returnVal = true;
        if (item.getItemId() == R.id.menu_home) {
            Navigator.gotoHome(this);
        } else {
            switch (item.getItemId()) {
                case android.R.id.home:
                    this.finish();
                    break;
                default:
                    returnVal = super.onOptionsItemSelected(item);
            }
        }
        return returnVal;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bLogin:
                // One button serves both roles: when logged in it opens the logout dialog,
                // otherwise it opens the login screen.
                if (Utils.isLoggedIn) {
                    CKDialogManager.showLogoutDialog(this);
                } else {
                    Navigator.gotoLogin(this);
                }
                break;
            case R.id.profile_userinfo:
                // Do not perform onClick if Developer Options are already enabled
                if (Utils.devOptionsEnabled == false) {
                    // The first tap sets clicks to 1, starts the two-second timer and then
                    // increments to 2. Each further tap adds one, so clicks reaches MAX_CLICKS
                    // (10) on the ninth tap. If the timer finishes first, onFinish resets clicks
                    // to 0 and the run starts over.
                    if (clicks == 0) {
                        clicks = 1;
                        countDownTimer.start();
                    }
                    clicks++;

                    if (clicks == MAX_CLICKS) {
                        countDownTimer.cancel();
                        enableDeveloperOptions();
                    }
                }
                break;
            case R.id.textsize_button:
                CKDialogManager.showTextsizeDialog(this);
                break;
            case R.id.bClearCache:
                clearCache();
                break;
            case R.id.bTemplateVersion: {
                showTemplateView(true);
                break;
            }
            case R.id.bTemplateCancel: {
                // "default" is the sentinel setTemplateVersion uses to drop the custom major/minor
                // override.
                setTemplateVersion("default","");
                showTemplateView(false);
                break;
            }
            case R.id.bTemplateSet: {
                String major = "";
                String minor = "";
                EditText tvMajor = (EditText)findViewById(R.id.tvMajor);
                major = (tvMajor != null) ? tvMajor.getText().toString() : "";
                EditText tvMinor = (EditText)findViewById(R.id.tvMinor);
                minor = (tvMinor != null) ? tvMinor.getText().toString() : "";
                // An empty field leaves the matching Feeds value as it was; setTemplateVersion
                // skips empty strings when updating Feeds.
                setTemplateVersion(major, minor);
                showTemplateView(false);
                break;
            }
            case R.id.bContentLoader:
                showContentLoader(true);
                break;
            case R.id.bContentLoad: {
                String contentId = "";
                EditText tvContentId = (EditText)findViewById(R.id.tvContentId);
                contentId = (tvContentId != null) ? tvContentId.getText().toString() : "";
                // Both a radio choice and an id are required; otherwise a snackbar is shown and
                // nothing navigates. After a successful load, contentType keeps its value for the
                // next load.
                if (contentType.isEmpty() || contentId.isEmpty()) {
                    ScrollView sv = (ScrollView)findViewById(R.id.profile_scrollview);
                    if (sv != null) {
                        Snackbar sb = Snackbar.make(
                                sv, "Select a content type and enter a valid contentId", Snackbar.LENGTH_LONG);
                        sb.show();
                    }
                } else {
                    Navigator.gotoArticleContent(this, contentType, contentId, null);
                    if (tvContentId != null) tvContentId.setText("");
                    showContentLoader(false);
                }
                break;
            }
        }
    }

    /**
     * Maps each radio button to the content type string passed to Navigator.gotoArticleContent by
     * the load button. Other ids leave contentType unchanged.
     */
    public void onRadioButtonClicked(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.rbArticle:
                contentType = "article";
                break;
            case R.id.rbColumnist:
                contentType = "blog";
                break;
            case R.id.rbPersonalExperience:
                contentType = "personalexperience";
                break;
            case R.id.rbPhotoplasty:
                contentType = "photoplasty";
                break;
        }
    }

    public void onCheckboxClicked(View view) {
        // Toggle the checkbox belonging to the clicked row
        View screenLockRow = findViewById(R.id.screenlock);
        View devModeRow = findViewById(R.id.enable_dev_mode);
        boolean checked = false;
        // Rows act as toggles: the clicked row flips its own checkbox and then stores the new
        // state. If the checkbox is missing, checked stays false, which unlocks the orientation or
        // turns dev mode off.
        if (view == screenLockRow) { // screen lock view
            CheckBox checkBox = (CheckBox)findViewById(R.id.screenlock_checkbox);
            if (checkBox != null) {
                checked = (checkBox.isChecked() == false);
                checkBox.setChecked(checked);
            }
            setScreenLock(checked);

        } else if (view == devModeRow) { // enable dev mode
            CheckBox devCheckBox = (CheckBox)findViewById(R.id.cbDevMode);
            if (devCheckBox != null) {
                checked = (devCheckBox.isChecked() == false);
                devCheckBox.setChecked(checked);
            }
            enableDevMode(checked);

        }
    }

    /**
     * Clears three stores in turn: the network cache, web storage and the app cache directory.
     * Errors while deleting the directory are ignored, so the confirmation still appears.
     */
    private void clearCache() {
        // clears the volley cache
        CKVolley.getInstance(this).clearCache();
        // clears the web view cache
        WebStorage.getInstance().deleteAllData();
        try {
            File dir = getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {}
        ScrollView sv = (ScrollView)findViewById(R.id.profile_scrollview);
        if (sv != null) {
            Snackbar sb = Snackbar.make(sv, "Cache Cleared", Snackbar.LENGTH_LONG);
            sb.show();
        }
    }

    /**
     * Deletes depth first and stops at the first child that fails, returning false without
     * removing the parent. A directory is deleted only after all of its children are gone; for a
     * cache dir holding files a and b, it removes a, then b, then the directory. Null or missing
     * paths return false. A null listing from dir.list() would throw, and clearCache's catch
     * absorbs that.
     */
    private boolean deleteDir(File dir) {
        boolean result = false;
        if (dir!= null && dir.isDirectory())
        {
            String[] children = dir.list();
            int size = children.length;
            for (int i = 0; i < size; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return result;
                }
            }
            return dir.delete();
        }
        else if(dir!= null && dir.isFile())
        {
            result = dir.delete();
        }
        return result;
    }

    /**
     * The user-info block, which is also the tap target for developer options, is shown only while
     * logged in.
     */
    private void checkLoginStatus() {
        ViewGroup vgProfile = (ViewGroup)findViewById(R.id.profile_userinfo);
        if (vgProfile != null) {
            if (Utils.isLoggedIn == false) vgProfile.setVisibility(View.GONE);
            else vgProfile.setVisibility(View.VISIBLE);
        }
        setLoginMessage(Utils.isLoggedIn);
    }

    /**
     * Besides setting the label, this registers the activity as the click listener for
     * login_button on every call.
     */
    private void setLoginMessage(Boolean result) {
        View loginButton = findViewById(R.id.login_button);
        if (loginButton != null) loginButton.setOnClickListener(this);
        Button bLogin = (Button) findViewById(R.id.bLogin);
        if (bLogin != null) {
            if (result) bLogin.setText(R.string.about_logout_title);
            else bLogin.setText(R.string.about_login_title);
        }
    }

    /**
     * Locking keeps the orientation the device is in now. For example, holding landscape saves 6,
     * holding portrait saves 7, and unlocking saves 4. The value is stored for later onCreate and
     * onResume calls and is also applied immediately.
     */
    private void setScreenLock(Boolean lock) {
        int orientation = 0;
        int currentOrientation = this.getResources().getConfiguration().orientation;

        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();

        if (lock) {
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            }
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
        editor.putInt("SCREEN_ORIENTATION", orientation);
        editor.apply();
        setRequestedOrientation(orientation);
    }

    private void setShakeEnabled(Boolean enabled) {
        int shakeValue = (enabled == true) ? 1 : 0;
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("ENABLE_SHAKE", shakeValue);
        editor.apply();
    }

    private void setUpdatesEnabled(Boolean enable) {
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("ALLOW_UPDATES", enable);
        editor.apply();
    }

    /**
     * Stores the size reported through the DialogCallback field.
     */
    private void setTextSize(int size) {
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("TEXT_SIZE", size);
        editor.apply();
    }

    /**
     * The timer exists only when developer options were off at the last verifyDevOptions call,
     * hence the null check; clicks is zeroed either way.
     */
    private void resetTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        clicks = 0;
    }

    /**
     * The DEV_MODE flag is written before showDeveloperOptions reads it back.
     * SharedPreferences.apply updates the in-memory values at once, so the checkbox and
     * Utils.DEBUG come up true.
     */
    private void enableDeveloperOptions() {
        Utils.setDevOptions(this, true);
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DEV_MODE", true);
        editor.apply();
        showDeveloperOptions(true);
    }

    /**
     * Showing the section also syncs its checkbox and Utils.DEBUG with the stored DEV_MODE flag;
     * hiding it leaves Utils.DEBUG unchanged.
     */
    private void showDeveloperOptions(boolean show) {
        Context ctx = getApplication();
        Boolean devModeEnabled = Prefs.get(ctx).getBoolean("DEV_MODE", false);
        ViewGroup vg = (ViewGroup)findViewById(R.id.dev_options);
        if (vg != null) {
            if (show) {
                vg.setVisibility(View.VISIBLE);
                CheckBox cbDevMode = (CheckBox)findViewById(R.id.cbDevMode);
                if (cbDevMode != null) {
                    cbDevMode.setChecked(devModeEnabled);
                    Utils.DEBUG = devModeEnabled;
                }
            } else vg.setVisibility(View.GONE);
        }
    }

    private void verifyDevOptions() {
        // Get developer options from preferences
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        // DEV_OPTIONS decides whether the hidden section is unlocked, while DEV_MODE is the debug
        // toggle inside it.
        Utils.devOptionsEnabled = settings.getBoolean("DEV_OPTIONS", false);
        Boolean devModeEnabled = settings.getBoolean("DEV_MODE", false);
        if (Utils.devOptionsEnabled == false) {
            showDeveloperOptions(false);
            // The interval equals the total duration, so the timer effectively just waits two
            // seconds and then clears the tap count through onFinish.
            countDownTimer = new CountDownTimer(2000L, 2000L) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    resetTimer();
                }
            };
            resetTimer();
        } else {
            showDeveloperOptions(true);
            // Re-applies the stored debug flag so Utils.DEBUG matches preferences whenever the
            // screen is created or resumed.
            enableDevMode(devModeEnabled);
        }
    }

    /**
     * Persists the debug choice and mirrors it into Utils.DEBUG in one step.
     */
    private void enableDevMode(Boolean enable) {
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("DEV_MODE", enable);
        editor.apply();
        Utils.DEBUG = enable;
    }

    private void showTemplateView(Boolean show) {
        ViewGroup vg = (ViewGroup)findViewById(R.id.template_version);
        if (vg != null) {
            if (show) {
                vg.setVisibility(View.VISIBLE);
                TextView tvNote;
                String note;
                // The note shows which template version is active: a fixed major of 3 with
                // Feeds.defaultMinorVersion, or the custom major and minor values.
                if (Feeds.useDevVersion == false) {
                    tvNote = (TextView) findViewById(R.id.tvTemplateNote);
                    if (tvNote != null) {
                        note = "Currently using default settings: major=3" +
                                " minor=" + Feeds.defaultMinorVersion;
                        tvNote.setText(note);
                    }
                } else {
                    tvNote = (TextView) findViewById(R.id.tvTemplateNote);
                    if (tvNote != null) {
                        note = "Currently using custom settings: major=" + Feeds.majorVersionDev +
                                " minor=" + Feeds.minorVersionDev;
                        tvNote.setText(note);
                    }
                }
            } else {
                vg.setVisibility(View.GONE);
            }
        }
    }

    /**
     * "default" clears the override and nulls both custom values. Any other input turns the
     * override on and updates only the non-empty parts. The raw strings, including "default" and
     * empty values, are saved to preferences as given, and TemplateParser.initialize runs only
     * after the Feeds fields and preferences have been updated.
     */
    private void setTemplateVersion(String major, String minor) {
        if (major.equals("default")) {
            Feeds.useDevVersion = false;
            Feeds.majorVersionDev = null;
            Feeds.minorVersionDev = null;
        } else {
            Feeds.useDevVersion = true;
            if (!major.isEmpty()) Feeds.majorVersionDev = major;
            if (!minor.isEmpty()) Feeds.minorVersionDev = minor;
        }
        // Store values in SharedPrefs
        Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("MAJOR_VERSION_DEV", major);
        editor.putString("MINOR_VERSION_DEV", minor);
        editor.apply();
        // Reinitialize the template parser
        TemplateParser.initialize(getApplication());
    }

    /**
     * Shows or hides the content-loader panel; a missing panel is ignored.
     */
    private void showContentLoader(Boolean show) {
        ViewGroup vg = (ViewGroup)findViewById(R.id.set_content);
        if (vg != null) {
            if (show) {
                vg.setVisibility(View.VISIBLE);
            } else {
                vg.setVisibility(View.GONE);
            }
        }
    }
}
