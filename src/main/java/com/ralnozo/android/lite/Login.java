/*
 * Hosts a two-page pager (Login and Register) and sends each form's input to CKCrackedConnect,
 * whose results come back as Handler messages on the thread that built the Handler. onCreate
 * builds the pager, tabs and toolbar. If Utils.isLoggedIn is false, it then asks the server
 * whether the stored session is valid. Button clicks route through onClick to userLogin or
 * validateRegistration. A successful login sets the shared Utils.isLoggedIn flag, fetches user
 * info and starts syncFavorites. The progress panels are toggles, so each request shows its panel
 * once before sending and hides it once when the reply arrives.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKDialogManager;
import com.example.android.common.view.SlidingTabLayout;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as its own click and page-change listener. onClick, onCheckboxClicked and the validators
 * look controls up by id on the activity, so they only find controls on pages the pager currently
 * holds.
 */
public class Login extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
    /**
     * Exposes two hooks: callbackCall re-enables Register and finishRegistration closes the
     * activity. It is built in onCreate, so it is null before that runs.
     */
    public DialogCallback callback;

    /** The {@link android.support.v4.view.PagerAdapter} that provides the Login and Register pages. */
    public PagerAdapter mPagerAdapter;
    /** The {@link ViewPager} that will display the pages. */
    public ViewPager mViewPager;
    public SlidingTabLayout mSlidingTabLayout;
    /**
     * Index of the page last reported by onPageScrolled. Starting at 0 makes onCreate open the
     * Login page.
     */
    protected int currentPage = 0;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Where Utils.isKindleFire() is true, the title bar is dropped and the window goes
        // fullscreen. requestWindowFeature has to run before setContentView below.
        if (Utils.isKindleFire()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        Context ctx = this.getApplication();
        // Orientation comes from the saved SCREEN_ORIENTATION preference and falls back to 4 when
        // it is unset. onResume reapplies it, so a change made on another screen takes effect on
        // return.
        int orient = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                this.setRequestedOrientation(orient);
        setContentView(R.layout.login_pager);

        // The adapter keeps this activity as its context, so its password-field listener can cast
        // it back to Login and call userLogin.
        mPagerAdapter = new LoginPagerAdapter(this);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        if (mViewPager != null) {
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.setCurrentItem(currentPage);
            mViewPager.addOnPageChangeListener(this);
        }
        // Give the SlidingTabLayout the ViewPager, this must be done AFTER the ViewPager has had
        // it's PagerAdapter set.
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
        if (mSlidingTabLayout != null) {
            mSlidingTabLayout.setViewPager(mViewPager);
        }
        mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.material_gold_500);
            }
            @Override
            public int getDividerColor(int position) {
                // A divider color of 0 is fully transparent ARGB, so only the gold indicator is
                // drawn.
                return 0;
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);
        // Any exception from setSupportActionBar is swallowed. The null check on
        // getSupportActionBar below then covers a missing bar.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception e) { }
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        callback = new DialogCallback() {
            @Override
            public void callbackCall() {
                enableRegisterButton();
            }

            @Override
            public void finishRegistration() {
                finish();
            }
        };

        validateSession();
    }
    public void onStart() {
        super.onStart();
        Map<String, String> params = new HashMap<>();
        params.put("content type", "Login");
        // Logs a PAGE_VIEW event tagged Login each time the screen becomes visible, not only on
        // first creation.
        Utils.logEvent("PAGE_VIEW", params);

    }
    public void onStop() {
        super.onStop();
    }
    @Override
    public void onResume()
    {
        super.onResume();
        Context ctx = this.getApplication();
        int orient = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                this.setRequestedOrientation(orient);
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return super.onCreateOptionsMenu(menu);
    }
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Home (the up arrow enabled in onCreate) closes the screen and the settings item opens
        // the profile. Any other item goes to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.menu_settings) {
            Navigator.gotoProfile(this);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    /* *************************************************************************************************
     * onClick is the main view click driver.  Any controls registered for onClick events should event
     * through here in order to determine what action to take.  The Login and Register buttons
     * go through this method.
     * Note: because this passes through cracked connect services, it is an async operation
     *
     * @param v is the View that received the onClick event
     */

    @Override
    public void onClick(View v) {

        // Only the two button ids are handled. Any other view id falls through and does nothing.
        switch (v.getId()) {
            case R.id.bLogin:
                // Attempt to perform the user login
                userLogin();
                break;
            case R.id.bRegister:
                validateRegistration();
                break;
        }
    }
    /***
     * onCheckboxClicked handles clicks to TableRows that contain a Checkbox.  This will just switch the
     * value of the Checkbox for the user.
     *
     * @param view the View that received the click
     */
    public void onCheckboxClicked (View view) {
        CheckBox cbWeekly = null, cbDaily = null, cbAwesome = null;

        View weeklyRow = findViewById(R.id.newsletter_weekly);
        View dailyRow = findViewById(R.id.newsletter_daily);
        View awesomeRow = findViewById(R.id.awesome);

        // The clicked view is compared by identity with each row container, and only the matching
        // row's checkbox is flipped. A view matching none leaves every checkbox unchanged.
        if ( view == weeklyRow ) {

            cbWeekly = (CheckBox) findViewById(R.id.cbWeekly);
            if (cbWeekly != null) {

                boolean checked = cbWeekly.isChecked();
                cbWeekly.setChecked(checked ? false : true);
            }
        } else if (view == dailyRow) {

            cbDaily = (CheckBox) findViewById(R.id.cbDaily);
            if (cbDaily != null) {

                boolean checked = cbDaily.isChecked();
                cbDaily.setChecked(checked ? false : true);

            }
        } else if ( view == awesomeRow) {
            cbAwesome = (CheckBox) findViewById(R.id.cbAwesome);
            if (cbAwesome != null) {

                boolean checked = cbAwesome.isChecked();
                cbAwesome.setChecked(checked ? false : true);
            }
        }
    }

    private void userLogin() {
        final Button bLogin = (Button) findViewById(R.id.bLogin);
        if (bLogin != null) {
            // Blocks repeat taps from starting a second login. The button becomes clickable again
            // through showProgress's hide branch or through enableLoginButton on failure.
            bLogin.setClickable(false);
        }
        final Login login = this;
        // show that something is happening
        showProgress();

        // get the login fields
        EditText tvUsername = (EditText) findViewById(R.id.tvUsername);
        // Stays null when the field is not in the current view tree, and is passed to doLogin as
        // null.
        String username = null;
        if (tvUsername != null) {
            username = tvUsername.getText().toString();
        }
        EditText tvPassword = (EditText) findViewById(R.id.tvPassword);
        String password = null;
        if (tvPassword != null) {
            password = tvPassword.getText().toString();
        }

        // This is the callback that receives the handler message from CKConnect and processes the data from it.
        Handler.Callback callback = new Handler.Callback() {
            // arg1 == 1 means success. Any other value is a failure, where obj, if present, is a
            // map whose error_message is appended to the generic failure text.
            public boolean handleMessage(Message message) {

                // This second showProgress call hides the panel shown before the request and makes
                // the Login button clickable again.
                showProgress();
                if (message.arg1 == 1) {
                    // login successful, update user info and sync favorites
                    Utils.isLoggedIn = true;
                    Utils.getUserInfo(login);
                    // The activity stays open here. syncFavorites takes over, and only its failure
                    // path calls endLogin.
                    syncFavorites();
                } else {
                    Utils.isLoggedIn = false;
                    if (message.obj != null) {

                        Map<String, String> params = (HashMap<String, String>) message.obj;
                        showError(getResources().getString(R.string.login_failed) + params.get("error_message"));
                    } else {
                        showError(getResources().getString(R.string.login_failed));
                    }
                    enableLoginButton();
                }
                return true;
            }
        };
        // When already on the UI thread, runOnUiThread runs the toast at once rather than queuing
        // it.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(login, login.getString(R.string.login_progress_signing_in), Toast.LENGTH_LONG).show();
            }
        });

        // new Handler(callback) binds to the calling thread's looper, so replies are handled on
        // the thread that started the login, here the UI thread of the click.
        Handler handler = new Handler(callback);
        CKCrackedConnect conn = new CKCrackedConnect(this.getApplication(), handler);
        conn.doLogin(username, password);
    }
    private void validateRegistration() {
        Button bRegister = (Button) findViewById(R.id.bRegister);
        if (bRegister != null) {
            // Register stays unclickable until showRegistrationProgress hides its panel or
            // enableRegisterButton runs.
            bRegister.setClickable(false);
        }
        hideRegistrationErrorMessage();

        // Every check runs even after a failure, so the dialog lists all problems at once, one per
        // line.
        Boolean hasError = false;
        StringBuilder userErrors = new StringBuilder();
        // get the control data
        EditText tvUsername = (EditText) findViewById(R.id.tvRegUsername);
        EditText tvPassword = (EditText) findViewById(R.id.tvPassword1);
        EditText tvPassword2 = (EditText) findViewById(R.id.tvPassword2);
        EditText tvEmail = (EditText) findViewById(R.id.tvEmail);

        String username = "", password1 = "", password2 ="", email = "";
        if (tvUsername != null) {
            username = tvUsername.getText().toString();
        }
        if (tvPassword != null) {
            password1 = tvPassword.getText().toString();
        }
        if (tvPassword2 != null) {
            password2 = tvPassword2.getText().toString();
        }
        if (tvEmail != null) {
            email = tvEmail.getText().toString();
        }

        // validate the data
        if (username.length() < 1) {

            hasError = true;
            userErrors.append("Invalid username.\n");
        }
        // Both password fields must be non-empty and equal. If either is empty, the short-password
        // message is added instead of the mismatch message. Example: "abc" and "abd" adds the
        // mismatch line, while "" and "abc" adds the length line.
        if (password1.length() > 0 && password2.length() > 0) {
            if (!password1.equals(password2)) {

                hasError = true;
                userErrors.append("Passwords do not match.\n");
            }
        } else {

            hasError = true;
            userErrors.append("Try a longer password.\n");
        }
        if (email.length() < 5) {

            hasError = true;
            userErrors.append("Invalid email address.\n");
        }
        // check that Terms of Service is checked

        CheckBox cbTos = (CheckBox) findViewById(R.id.cbTos);
        // If the terms checkbox is not found, the terms check is skipped rather than failed.
        if (cbTos != null) {
            boolean tosChecked = cbTos.isChecked();
            if (!tosChecked) {

                hasError = true;
                userErrors.append("You must accept the Terms of Service.\n");
            }
        }
        // - if any validation requirement failed, display the error message
        if (!hasError) {
            // start the connection process
            showRegistrationProgress();

            // get the device id
            String deviceId  = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            // In debug builds the ANDROID_ID is replaced by the first 32 decimal digits of a
            // random 130-bit number, so each registration sends a fresh id.
            if (Utils.DEBUG) {
                Log.e("applog", "USING DEBUG VALUE FOR deviceID");
                SecureRandom random = new SecureRandom();
                deviceId = new BigInteger(130, random).toString().substring(0, 32);
            }
            // Newsletter choices are sent as "1" or "0", and stay null if the checkbox is not
            // found. The cbAwesome choice is not sent.
            String weekly = null, daily = null;
            CheckBox cbDaily = (CheckBox) findViewById(R.id.cbDaily);
            if (cbDaily != null) {
                if (cbDaily.isChecked()) {
                    daily = "1";
                } else {
                    daily = "0";
                }
            }
            CheckBox cbWeekly = (CheckBox) findViewById(R.id.cbWeekly);
            if (cbWeekly != null) {
                if (cbWeekly.isChecked()) {
                    weekly = "1";
                } else {
                    weekly = "0";
                }
            }

            Map<String,String> params = new HashMap<>();
            params.put("deviceid", deviceId);
            params.put("username", username);
            params.put("password", password1);
            params.put("repassword", password2);
            params.put("email", email);
            params.put("dailyNewsletter", daily);
            params.put("weeklyNewsletter", weekly);

            final Login login = this;
            Handler.Callback callback = new Handler.Callback() {
                public boolean handleMessage(Message message) {
                    // This second call hides the register panel shown before sending and makes
                    // Register clickable again.
                    showRegistrationProgress();

                    if (Utils.DEBUG) {
                        Log.d("applog", "[Login] registration result: " + message.obj.toString());
                    }

                    try {

                        // obj is treated as raw JSON text. A parse error or a missing key lands in
                        // the catch below, which logs and shows a failure dialog.
                        String replyText = message.obj.toString();
                        JSONObject jObject = new JSONObject(replyText);

                        if (jObject.getBoolean("result")) {
                            // The session id is stored only when the reply text contains it. The
                            // success dialog is shown either way.
                            if (replyText.contains("sessionid")) {

                                String ssid = (String) jObject.get("sessionid");
                                // This instance gets no handler; it is used only to store the
                                // session id.
                                CKCrackedConnect ckCrackedConnect = new CKCrackedConnect(login.getApplication(), null);
                                ckCrackedConnect.setSessionId(ssid);
                                Utils.isLoggedIn = true;
                                Utils.getUserInfo(login);
                            }
                            CKDialogManager.showRegistrationDialog(login, login.getResources().getString(R.string.register_success));
                        } else {

                            // Field errors are chosen by searching the raw reply text for each
                            // quoted key, in the fixed order deviceid, username, password,
                            // repassword, email. A key that is found in the text but missing from
                            // error_messages throws into the catch.
                            JSONObject messages = (JSONObject) jObject.get("error_messages");
                            StringBuilder errors = new StringBuilder("");
                            if (replyText.contains("\"deviceid\"")) {
                                errors.append(messages.getString("deviceid"));
                                errors.append("\n");
                            }
                            if (replyText.contains("\"username\"")) {
                                errors.append(messages.getString("username"));
                                errors.append("\n");
                            }
                            if (replyText.contains("\"password\"")) {
                                errors.append(messages.getString("password"));
                                errors.append("\n");
                            }
                            if (replyText.contains("\"repassword\"")) {
                                errors.append(messages.getString("repassword"));
                                errors.append("\n");
                            }
                            if (replyText.contains("\"email\"")) {
                                errors.append(messages.getString("email"));
                                errors.append("\n");
                            }
                            CKDialogManager.showRegistrationErrorDialog(login, errors.toString());
                        }
                    } catch (Exception ex) {
                        Log.d("applog", "Error parsing server response: " + ex.toString());
                        CKDialogManager.showRegistrationErrorDialog(login, "Registration failed.\n");
                    }
                    return true;
                }
            };

            Handler handler = new Handler(callback);
            CKCrackedConnect conn = new CKCrackedConnect(this.getApplication(), handler);
            conn.register(params);

        } else {
            if (Utils.DEBUG) {
                Log.e("applog", "[Login] registration error(s): " + userErrors.toString());
            }
            // Local validation failures are reported without contacting the server.
            CKDialogManager.showRegistrationErrorDialog(this, userErrors.toString());
        }
    }
    private void hideRegistrationErrorMessage() {

        // Only the password error line is hidden; other feedback comes from dialogs.
        TextView tvPasswordError = (TextView) findViewById(R.id.tvPasswordError);
        if (tvPasswordError != null) {

            tvPasswordError.setVisibility(View.GONE);
        }
    }

    /****************************************************************************************************
     * enableRegisterButton
     * Makes the Register button clickable again.  Called through DialogCallback#callbackCall.
     */
    private void enableRegisterButton() {
        Button bRegister = (Button) findViewById(R.id.bRegister);
        if (bRegister != null) {
            bRegister.setClickable(true);
        }
    }
    private void enableLoginButton() {
        Button bLogin = (Button) findViewById(R.id.bLogin);
        if (bLogin != null) {
            bLogin.setClickable(true);
        }
    }
    private void validateSession() {
        // Does nothing when Utils.isLoggedIn is already true. Otherwise a reply with arg1 == 1
        // marks the user logged in and shows the validate dialog, and any other reply clears the
        // flag.
        if (!Utils.isLoggedIn) {
            Handler.Callback callback = new Handler.Callback() {
                public boolean handleMessage(Message message) {
                    if (message.arg1 == 1) {
                        Utils.isLoggedIn = true;
                        showValidDialog();
                    } else {
                        Utils.isLoggedIn = false;
                    }
                    return true;
                }
            };
            Handler handler = new Handler(callback);
            CKCrackedConnect conn = new CKCrackedConnect(this.getApplication(), handler);
            conn.isValidSession();
        }
    }
    private void showValidDialog() {
        CKDialogManager.showValidateDialog(this);
    }
    private void showProgress() {
        // Toggles login_status. If it is visible, it becomes gone and the Login button clickable
        // again; any other state becomes visible. Calls must therefore come in pairs: one before a
        // request and one in its reply handler.
        ViewGroup vg = (ViewGroup) findViewById(R.id.login_status);
        if (vg != null) {
            if (vg.getVisibility() == View.VISIBLE) {
                vg.setVisibility(View.GONE);
                Button bLogin = (Button) findViewById(R.id.bLogin);
                if (bLogin != null) {
                    bLogin.setClickable(true);
                }
            } else {
                vg.setVisibility(View.VISIBLE);
            }
        }
    }
    private void showRegistrationProgress() {
        // Same toggle as showProgress, for the register_status panel and the Register button.
        ViewGroup vg = (ViewGroup) findViewById(R.id.register_status);
        if (vg != null) {
            if (vg.getVisibility() == View.VISIBLE) {
                vg.setVisibility(View.GONE);
                Button bRegister = (Button) findViewById(R.id.bRegister);
                if (bRegister != null) {
                    bRegister.setClickable(true);
                }
            } else {
                vg.setVisibility(View.VISIBLE);
            }
        }
    }
    private void syncFavorites() {
        // Points BookmarkManager at this activity and calls syncToRemote, then requests the remote
        // list. Success hands the JSON to addRemoteFavorites with source "login". Failure shows an
        // error and closes the activity through endLogin.
        BookmarkManager.context = this;
        BookmarkManager.syncToRemote(this);
        final Login login = this;
        Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message message) {
                if (message.arg1 == 1) {
                    // we got the remote favorites, update the local list
                    BookmarkManager.addRemoteFavorites((JSONObject) message.obj, "login", login);
                } else {
                    if (message.obj != null) {
                        Map<String, String> params = (HashMap<String, String>) message.obj;
                        showError(getResources().getString(R.string.login_favorites_sync_failed) + params.get("error_message"));
                    } else {
                        showError(getResources().getString(R.string.login_favorites_sync_failed));
                    }
                    endLogin();
                }
                return true;
            }
        };
        Handler handler = new Handler(callback);
        CKCrackedConnect conn = new CKCrackedConnect(this.getApplication(), handler);
        conn.getRemoteFavorites();
        final Context cxt = this.getApplicationContext();
        // The toast is posted after the request is sent, so it may appear after a fast reply.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(cxt, cxt.getString(R.string.syncing_favorites), Toast.LENGTH_LONG).show();
            }
        });
    }
    private void showError(String msg) {
        // The toast uses the application context, so it still shows when the activity finishes
        // right after, as on the favorites-failure path.
        final Context context = this.getApplicationContext();
        final String str = msg;
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, str, Toast.LENGTH_LONG).show();
            }
        });

    }
    public void endLogin() {
        finish();

    }
    /**
     * Lets dialogs report back to this screen: callbackCall re-enables Register and
     * finishRegistration closes the activity.
     */
    public interface DialogCallback {
        void callbackCall();
        void finishRegistration();
    }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Updated on every scroll callback, so getCurrentPage reports the leftmost visible page,
        // which is the settled page once scrolling stops.
        currentPage = position;
    }

    @Override
    public void onPageSelected(int page) { }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Builds the two pages and styles their controls. The context is cast to Login in the password
     * listener, so it must be a Login.
     */
    public static class LoginPagerAdapter extends PagerAdapter {

        /**
         * The list order fixes the page positions: 0 is Login and 1 is Register, and getCount is
         * 2.
         */
        ArrayList<String> titles = new ArrayList<>(Arrays.asList("Login", "Register"));
        Context context;

        LoginPagerAdapter(Context c) {
            context = c;
        }

        public CharSequence getPageTitle(int position) {
            return new SpannableString(titles.get(position));
        }
        @Override
        public float getPageWidth(int position) {
            return 1f;
        }
        @Override
        public int getCount() { return titles.size(); }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            LayoutInflater inflater = (LayoutInflater) container.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // Any position other than 0 gets the register layout.
            if (position == 0) {
                view = inflater.inflate(R.layout.login_page_view, null);
            } else {
                view = inflater.inflate(R.layout.register_page_view, null);
            }

            // The font asset is loaded again each time a page is created.
            Typeface tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
            if (position == 0) {
                // login page controls
                EditText tvUsername = (EditText) view.findViewById(R.id.tvUsername);
                tvUsername.setTypeface(tfReg);
                EditText tvPassword = (EditText) view.findViewById(R.id.tvPassword);
                tvPassword.setTypeface(tfReg);
                Button bLogin = (Button) view.findViewById(R.id.bLogin);
                bLogin.setTypeface(tfReg);

                TextView tvStatus =(TextView) view.findViewById(R.id.login_status_message);
                tvStatus.setTypeface(tfReg);

                // enable keyboard done to signal login attempt; like the button, not while a login
                // is pending
                tvPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (bLogin.isClickable()) ((Login)context).userLogin();
                        return false;
                    }
                });
                ImageView ivUsername = (ImageView) view.findViewById(R.id.ivUsername);
                Utils.createSVGDrawable(context, ivUsername, R.raw.avatar);

                ImageView ivPassword = (ImageView) view.findViewById(R.id.ivPassword);
                Utils.createSVGDrawable(context, ivPassword, R.raw.lock);

            } else {

                // defaults - any user can re-set
                CheckBox cbTos = (CheckBox) view.findViewById(R.id.cbTos);
                cbTos.setChecked(false);
                CheckBox cbWeekly = (CheckBox) view.findViewById(R.id.cbWeekly);
                cbWeekly.setChecked(true);
                CheckBox cbDaily = (CheckBox) view.findViewById(R.id.cbDaily);
                cbDaily.setChecked(true);
                CheckBox cbAwesome = (CheckBox) view.findViewById(R.id.cbAwesome);
                cbAwesome.setChecked(false);
                EditText tvUsername = (EditText) view.findViewById(R.id.tvRegUsername);
                tvUsername.setTypeface(tfReg);
                EditText tvPassword = (EditText) view.findViewById(R.id.tvPassword1);
                tvPassword.setTypeface(tfReg);
                EditText tvPassword2 = (EditText) view.findViewById(R.id.tvPassword2);
                tvPassword2.setTypeface(tfReg);
                EditText tvEmail = (EditText) view.findViewById(R.id.tvEmail);
                tvEmail.setTypeface(tfReg);
                TextView tvTos = (TextView) view.findViewById(R.id.tvTos);
                tvTos.setTypeface(tfReg);
                // LinkMovementMethod makes links in the terms text tappable.
                tvTos.setMovementMethod(LinkMovementMethod.getInstance());
                TextView tvWeekly = (TextView) view.findViewById(R.id.tvWeekly);
                tvWeekly.setTypeface(tfReg);
                TextView tvDaily = (TextView) view.findViewById(R.id.tvDaily);
                tvDaily.setTypeface(tfReg);
                TextView tvAwesome = (TextView) view.findViewById(R.id.tvAwesome);
                tvAwesome.setTypeface(tfReg);

                ImageView ivUsername = (ImageView) view.findViewById(R.id.ivUsername);
                Utils.createSVGDrawable(context, ivUsername, R.raw.avatar);
                ImageView ivPassword = (ImageView) view.findViewById(R.id.ivPassword);
                Utils.createSVGDrawable(context, ivPassword, R.raw.lock);
                ImageView ivPassword2 = (ImageView) view.findViewById(R.id.ivPassword2);
                Utils.createSVGDrawable(context, ivPassword2, R.raw.lock);
                ImageView ivEmail = (ImageView) view.findViewById(R.id.ivEmail);
                Utils.createSVGDrawable(context, ivEmail, R.raw.envelope);
            }

            // The view is inflated without a parent and added here. ViewPager matches pages to
            // items through isViewFromObject, which compares by identity.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Parcelable saveState() {
            // Returns null, so no adapter state is saved, and pages are rebuilt with the defaults
            // above.
            return null;
        }
    }
}
