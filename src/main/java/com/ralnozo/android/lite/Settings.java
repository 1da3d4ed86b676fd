/*
 * Builds the About screen: it applies the saved screen orientation, styles the action bar and
 * text, and attaches a left sliding navigation menu. onCreate wires the six bottom buttons to
 * onClick, which either opens an external screen (email chooser, policy documents, store listings)
 * or, for sliding-menu ids, closes the menu and hands navigation to Navigator. The SlidingMenu
 * field is shared by onCreate, onStart, onOptionsItemSelected and onClick, so it must be built in
 * onCreate before any of the others run. onStart and onStop pair the Flurry session around each
 * visible period.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ralnozo.android.CKTypefaceSpan;
import com.flurry.android.FlurryAgent;
import com.slidingmenu.lib.SlidingMenu;

import java.util.HashMap;
import java.util.Map;

public class Settings extends SherlockActivity implements View.OnClickListener{
	private final String TAG = "crackedlite";
	private SlidingMenu menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, so the Kindle Fire title and
		// fullscreen setup stays ahead of the layout inflation below.
		if(Utils.isKindleFire()){requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	      WindowManager.LayoutParams.FLAG_FULLSCREEN);}

		Context ctx = getApplication();
		SharedPreferences settings = Prefs.get(ctx);

		// Falls back to sensor-driven rotation when no orientation has been saved under
		// SCREEN_ORIENTATION.
		int orientation = settings.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		this.setRequestedOrientation(orientation);
		setContentView(R.layout.settings);
		ActionBar actionbar = this.getSupportActionBar();
		if(actionbar != null){
			SpannableString title = new SpannableString("About");
			// The span covers the whole title, from 0 to its length, so every character of "About"
			// uses the Arvo-Regular face.
			title.setSpan(new CKTypefaceSpan(this, "Arvo-Regular"), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setTitle(title);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setLogo(R.drawable.ab_logo);
			actionbar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.ab_background));
		}
		//create sliding menu
		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		// With TOUCHMODE_MARGIN, a swipe opens the menu only when it starts within this threshold
		// of the left edge, so horizontal gestures elsewhere on the page stay with the content.
		menu.setTouchmodeMarginThreshold(6);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setShadowWidth(4);
		menu.setShadowDrawable(R.drawable.menu_shadow);
		// The behind offset is the part of the content left visible when the menu is open, so the
		// menu width equals the value from Utils.convertDp2Px(this, 200); for example, a 1080 px
		// display and a converted value of 600 give an offset of 480.
		menu.setBehindOffset(Utils.getDisplaySize(getWindowManager().getDefaultDisplay()).x - Utils.convertDp2Px(this, 200));
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_sliding_left);

		//Setup listeners
		View bestOfV1Button = findViewById(R.id.bestofcrackedv1_button);
		// Every bottom button shares this activity as its listener, and onClick tells them apart
		// by view id.
		bestOfV1Button.setOnClickListener(this);
		View bestOfV2Button = findViewById(R.id.bestofcrackedv2_button);
		bestOfV2Button.setOnClickListener(this);
		View asstrologyButton = findViewById(R.id.asstrology_button);
		asstrologyButton.setOnClickListener(this);
		View feedback = findViewById(R.id.feedback_button);
		feedback.setOnClickListener(this);
		View terms = findViewById(R.id.terms_button);
		terms.setOnClickListener(this);
		View privacy = findViewById(R.id.privacy_button);
		privacy.setOnClickListener(this);

		//Set font styles
		Typeface tfLite = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
		Typeface tfReg = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		
		TextView about_header = (TextView) findViewById(R.id.about_header);
		about_header.setTypeface(tfLite);
		TextView about_text = (TextView) findViewById(R.id.about_text);
		about_text.setTypeface(tfReg);
		
		TextView apps_header = (TextView) findViewById(R.id.apps_header);
		apps_header.setTypeface(tfLite);
		

		TextView more_header = (TextView) findViewById(R.id.more_header);
		more_header.setTypeface(tfLite);

		TextView feedback_title = (TextView) findViewById(R.id.feedback_title);
		feedback_title.setTypeface(tfReg);
		TextView feedback_text = (TextView) findViewById(R.id.feedback_text);
		feedback_text.setTypeface(tfReg);

		TextView terms_title = (TextView) findViewById(R.id.terms_title);
		terms_title.setTypeface(tfReg);


		TextView privacy_title = (TextView) findViewById(R.id.privacy_title);
		privacy_title.setTypeface(tfReg);

		TextView version_title = (TextView) findViewById(R.id.version_title);
		version_title.setTypeface(tfReg);
		TextView version_text = (TextView) findViewById(R.id.version_text);
		version_text.setTypeface(tfLite);
				
		TextView bestof_title = (TextView) findViewById(R.id.bestof_v1_title);
		bestof_title.setTypeface(tfReg);
		TextView bestof_text = (TextView) findViewById(R.id.bestof_v1_text);
		bestof_text.setTypeface(tfReg);

		TextView bestof_title2 = (TextView) findViewById(R.id.bestof_v2_title);
		bestof_title2.setTypeface(tfReg);
		TextView bestof_text2 = (TextView) findViewById(R.id.bestof_v2_text);
		bestof_text2.setTypeface(tfReg);
		
		TextView asstrology_title = (TextView) findViewById(R.id.asstrology_title);
		asstrology_title.setTypeface(tfReg);
		TextView asstrology_text = (TextView) findViewById(R.id.asstrology_text);
		asstrology_text.setTypeface(tfReg);
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Each onStartSession here is matched by onEndSession in onStop.
	  FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  Map<String, String> params = new HashMap<String, String>();
	  params.put("content type", "About");
	  Utils.logEvent("PAGE_VIEW", params);
		// This refreshes the menu's login entry every time the screen becomes visible, so a login
		// or logout made in another screen shows up on return.
		Utils.setSlidingMenuLoginText(this, menu);
	  
	}

	@Override
	public void onStop() {
	  super.onStop();
	  FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.menu_settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isProcessed = false;

		// The home/up button toggles the sliding menu with animation, not back navigation; other
		// items go to the superclass.
		if (item.getItemId() == android.R.id.home) {
			isProcessed = true;
			menu.toggle(true);
		} else isProcessed = super.onOptionsItemSelected(item);

		return isProcessed;
	}

	@Override
	public void onClick(View v) {
		// The named cases are the bottom buttons set up in onCreate; any other id drops to the
		// default branch and is matched against the sliding menu's item ids.
		switch (v.getId()){
		//Bottom buttons
		case R.id.bestofcrackedv1_button: getBestOfVol1(); break;
		case R.id.bestofcrackedv2_button: getBestOfVol2(); break;
		case R.id.asstrology_button: getAsstrology(); break;
		case R.id.feedback_button: feedback(); break;
		case R.id.terms_button: termsOfService(); break;
		case R.id.privacy_button: privacyPolicy(); break;
		
		//Menu buttons
		default: 
			if (v.getId() == R.id.menu_articles) {
				// Each menu item closes the menu without animation before navigating away.
				menu.toggle(false);
				Navigator.gotoArticles(this);
			} else if (v.getId() == R.id.menu_columnists) {
				menu.toggle(false);
				Navigator.gotoColumnists(this);
			} else if (v.getId() == R.id.menu_quickfixes) {
				menu.toggle(false);
				Navigator.gotoQuickFixes(this);
			} else if (v.getId() == R.id.menu_photoplasty) {
				menu.toggle(false);
				Navigator.gotoPhotoplasties(this);
			} else if (v.getId() == R.id.menu_craptions) {
				menu.toggle(false);
				// Craptions is the only destination that takes an extra argument, the string "0".
				Navigator.gotoCraptions(this, "0");
			} else if (v.getId() == R.id.menu_video) {
				menu.toggle(false);
				Navigator.gotoVideos(this);
			} else if (v.getId() == R.id.menu_flashback) {
				menu.toggle(false);
				Navigator.gotoFlashback(this);
			} else if (v.getId() == R.id.menu_favorites) {
				menu.toggle(false);
				Navigator.gotoFavorites(this);
			} else if (v.getId() == R.id.menu_home) {
				menu.toggle(false);
				Navigator.gotoHome(this);
			} else if (v.getId() == R.id.menu_login) {
				menu.toggle(false);
				// The single menu_login entry leads to login or to the profile, depending on
				// Utils.isLoggedIn at click time.
				if(!Utils.isLoggedIn)
				Navigator.gotoLogin(this);
				else
					Navigator.gotoProfile(this);
			} else if (v.getId() == R.id.menu_about) {
				// This screen is already About, so the item only closes the menu.
				menu.toggle(false);
			}
			break;
		}
	}
	
	public void feedback(){

		Intent intent = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type narrows the chooser to apps that handle email rather than all
		// share targets.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_support_address)});
		// The subject is the support subject string followed by " v" and the app_version string,
		// so replies show which build sent them.
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support_subject) + " v" + getString(R.string.app_version));
		intent.putExtra(Intent.EXTRA_TEXT, "Please describe your issue.");
		startActivity(Intent.createChooser(intent, "Select email application"));
	}
	public void termsOfService(){
		// ACTION_VIEW with an http URI opens the terms document in whichever app handles that
		// link.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String documentURL = "http://www.publisher.example/legal/mobiletos_5613.pdf";
		intent.setData(Uri.parse(documentURL));
		startActivity(intent);
	}
	public void privacyPolicy(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String documentURL = "http://www.publisher.example/legal/mobileprivpol_5613.pdf";
		intent.setData(Uri.parse(documentURL));
		startActivity(intent);
	}
	public void getAsstrology(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The market scheme asks a store app to open the listing for the package id given after
		// id=.
		String marketURL = "market://details?id=com.ralnozo.asstrology";
		intent.setData(Uri.parse(marketURL));
		startActivity(intent);
	}
	public void getBestOfVol1(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Same store-listing pattern as getAsstrology, just with a different package id.
		String marketURL = "market://details?id=com.ralnozo.android.lite.bestof2011";
		intent.setData(Uri.parse(marketURL));
		startActivity(intent);
	}
	public void getBestOfVol2(){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String marketURL = "market://details?id=com.ralnozo.android.lite.bestof2012";
		intent.setData(Uri.parse(marketURL));
		startActivity(intent);
	}
}
