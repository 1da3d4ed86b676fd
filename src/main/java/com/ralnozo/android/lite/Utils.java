package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKFeedContentObject;
import com.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Shared state and helpers for every screen: login state, ad and comment-vote permissions, the
 * debug flag, the current category/columnist/content type, analytics events, display and
 * drawing helpers, and the session calls that go through CKCrackedConnect.
 */
public class Utils {

	/** Debug logging; Profile's developer section turns it on and off. */
	public static boolean DEBUG = false;

	/** Set once the stored session is valid or a login succeeded; cleared by logout. */
	public static boolean isLoggedIn = false;

	/** Whether the banner, content and list ads are shown. */
	public static boolean app_ad = true;

	/** Whether the user may vote on comments. */
	public static boolean app_vote_comment = true;

	/** Whether Profile's hidden developer section has been unlocked (DEV_OPTIONS). */
	public static boolean devOptionsEnabled = false;

	/** The feed item handed to the cast and crew screen by Navigator.gotoCastCrew. */
	public static CKBaseFeedItem castCrewList;

	private static String category = "";
	private static String columnist = "";
	private static String contentType = "";

	private Utils() {}

	// ------------------------------------------------------------------------------------------
	// current selection
	// ------------------------------------------------------------------------------------------

	public static void setCategory(String cat) {
		category = cat == null ? "" : cat;
	}

	/** The columnist last shown; "" when none. */
	public static void setColumnist(String id) {
		columnist = id == null ? "" : id;
	}

	public static String getColumnist() {
		return columnist;
	}

	public static void setContentType(String type) {
		contentType = type == null ? "" : type;
	}

	// ------------------------------------------------------------------------------------------
	// analytics
	// ------------------------------------------------------------------------------------------

	/** Sends an analytics event with its parameters to Flurry. */
	public static void logEvent(String event, Map<String, String> params) {
		if (DEBUG) {
			Log.d("ckapp", "[Utils] logEvent " + event + " " + params);
		}
		FlurryAgent.logEvent(event, params);
	}

	/** Listener handed to FlurryAgent.Builder; notes when a session starts. */
	public static class flurryListener implements FlurryAgentListener {
		@Override
		public void onSessionStarted() {
			if (DEBUG) {
				Log.d("ckapp", "[Utils] Flurry session started");
			}
		}
	}

	/**
	 * Called after a screen has added its item to, or removed it from, the favorites: records the
	 * change as an analytics event.
	 */
	public static void addRemoveFavorite(Context context, boolean isFavorite, CKFeedContentObject content) {
		Map<String, String> params = new HashMap<String, String>();
		if (content != null && content.getItemCount() > 0) {
			params.put("content type", content.getContentType(0));
			params.put("content id", content.getContentId(0));
			params.put("content title", content.getTitle(0));
		}
		logEvent(isFavorite ? "ADD_FAVORITE" : "REMOVE_FAVORITE", params);
	}

	// ------------------------------------------------------------------------------------------
	// session
	// ------------------------------------------------------------------------------------------

	/**
	 * Asks the server whether the stored session (SSID) is still valid and sets isLoggedIn from
	 * the answer; without a stored session the user is logged out at once.
	 */
	public static void validateSession(Context context) {
		validateSession(context, null);
	}

	/** As above, then runs answered (when given) once isLoggedIn holds the answer. */
	public static void validateSession(Context context, final Runnable answered) {
		if (Prefs.get(context).getString("SSID", null) == null) {
			isLoggedIn = false;
			return;
		}
		Handler handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				isLoggedIn = msg.arg1 == 1;
				if (answered != null) answered.run();
				return true;
			}
		});
		new CKCrackedConnect(context, handler).isValidSession();
	}

	/** Fetches the logged-in user's info (name, avatar) through CKCrackedConnect. */
	public static void getUserInfo(Context context) {
		new CKCrackedConnect(context, null).getUserInfo();
	}

	/** Forgets the session: clears SSID and the login flag. */
	public static void logout(Context context) {
		isLoggedIn = false;
		Prefs.get(context).edit().remove("SSID").apply();
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Logout");
		logEvent("MENU", params);
	}

	/** Unlocks (or locks) Profile's developer section and stores the choice as DEV_OPTIONS. */
	public static void setDevOptions(Context context, boolean enabled) {
		devOptionsEnabled = enabled;
		Prefs.get(context).edit().putBoolean("DEV_OPTIONS", enabled).apply();
	}

	/** Sets the sliding menu's login row to "Logout" while logged in, else "Login". */
	public static void setSlidingMenuLoginText(Activity activity, SlidingMenu menu) {
		View row = menu != null ? menu.findViewById(R.id.menu_login) : activity.findViewById(R.id.menu_login);
		if (row instanceof TextView) {
			((TextView) row).setText(isLoggedIn ? R.string.menu_item_logout : R.string.menu_item_login);
		}
	}

	// ------------------------------------------------------------------------------------------
	// device
	// ------------------------------------------------------------------------------------------

	public static boolean isKindleFire() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null && Build.MODEL.startsWith("KF");
	}

	public static boolean isWiFiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) return false;
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/** No location source is used; ad requests go out without one. */
	public static Location getLastLocation() {
		return null;
	}

	public static boolean isExternalStorageRemovable() {
		return Environment.isExternalStorageRemovable();
	}

	/** The app's external cache directory, or its internal one when there is none. */
	public static File getExternalCacheDir(Context context) {
		File dir = context.getExternalCacheDir();
		return dir != null ? dir : context.getCacheDir();
	}

	// ------------------------------------------------------------------------------------------
	// display and drawing
	// ------------------------------------------------------------------------------------------

	public static Point getDisplaySize(Display display) {
		Point size = new Point();
		display.getSize(size);
		return size;
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}

	public static int convertDp2Px(Context context, int dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/** Shows the raw SVG resource rawId in the ImageView. */
	public static void createSVGDrawable(Context context, ImageView imageView, int rawId) {
		if (imageView == null) return;
		SVG svg = SVGParser.getSVGFromResource(context.getResources(), rawId);
		Bitmap bitmap = pictureDrawable2Bitmap(svg.getPicture());
		imageView.setImageDrawable(new BitmapDrawable(context.getResources(), bitmap));
	}

	/** Draws a Picture into a bitmap of its size. */
	public static Bitmap pictureDrawable2Bitmap(Picture picture) {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(picture.getWidth(), 1), Math.max(picture.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawPicture(picture);
		return bitmap;
	}

	/** A copy of the drawable drawableId with text written in its middle (e.g. a comment count). */
	public static BitmapDrawable writeOnDrawable(Context context, int drawableId, String text) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
		if (bitmap != null) {
			bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			Drawable d = context.getResources().getDrawable(drawableId);
			int w = Math.max(d.getIntrinsicWidth(), convertDp2Px(context, 32));
			int h = Math.max(d.getIntrinsicHeight(), convertDp2Px(context, 32));
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			d.setBounds(0, 0, w, h);
			d.draw(new Canvas(bitmap));
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(bitmap.getHeight() / 3f);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text == null ? "" : text, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f + paint.getTextSize() / 3f, paint);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	// ------------------------------------------------------------------------------------------
	// formatting
	// ------------------------------------------------------------------------------------------

	/** "1234567" becomes "1,234,567"; text that is no number comes back unchanged. */
	public static String getFormattedNumber(String number) {
		try {
			return new DecimalFormat("###,###,###").format(Long.parseLong(number.trim()));
		} catch (Exception e) {
			return number;
		}
	}

	/** A feed date ("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "MM/dd/yyyy") as "MM/dd/yyyy". */
	public static String getFormattedDateString(String date) throws ParseException {
		ParseException failure = null;
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "MM/dd/yyyy" }) {
			try {
				return new SimpleDateFormat("MM/dd/yyyy").format(new SimpleDateFormat(pattern).parse(date));
			} catch (ParseException e) {
				failure = e;
			}
		}
		throw failure;
	}
}
