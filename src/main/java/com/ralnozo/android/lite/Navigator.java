/*
 * Starts the app's screens from static methods: each builds an explicit Intent for a target
 * activity, attaches String extras that the target reads by key, and calls startActivity on the
 * given context. Menu-style entry points first log a MENU analytics event through Utils.logEvent.
 * gotoArticles, gotoFavorites and gotoHome then hand off to gotoListView, which picks CKListView
 * or ColumnistView depending on whether a category is given. Methods that call
 * overridePendingTransition cast the context to Activity and throw ClassCastException for any
 * other context; gotoShare and the short overloads near the end make no cast.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.util.Log;

import com.ralnozo.android.CKBaseFeedItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that start the app's screens. Every method except gotoShare casts the context to
 * Activity after starting, so those callers must pass an activity, not an application or
 * service context.
 */
public class Navigator {
	
	/**
	 * Private constructor, so the class is used only through its static methods.
	 */
	private Navigator() {}
	
	/**
	 * Opens the articles list (category "0") through gotoListView.
	 */
	public static void gotoArticles(Context context) {
		// The MENU event carries a single "selection" key that names the chosen screen.
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Articles");
		Utils.logEvent("MENU", params);
		
		// The non-null category "0" sends gotoListView down its ColumnistView branch, not to
		// CKListView. gotoListView also logs a second MENU event, with selection "Articles".
		gotoListView(context, "Articles", "0");
	}
	
	public static void gotoArticleContent(Context context, String content_type, String content_id, String banner_url) {
		Intent intent = new Intent(context, ArticleContentView.class);
		// CLEAR_TOP removes any activities stacked above an existing ArticleContentView in the
		// task, instead of adding another copy on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("content_type", content_type);
		intent.putExtra("content_id", content_id);
		// banner_url can be null; the three-argument overload always passes null.
		intent.putExtra("banner_url", banner_url);
		// overridePendingTransition has to follow startActivity directly. An exit animation of 0
		// means the current screen leaves without animation while the new one slides in fast.
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(R.anim.fast_slide_in, 0);
	}
	
	public static void gotoCastCrew(Context context, CKBaseFeedItem item) {
		// The item is handed over through a static field rather than an intent extra
		Utils.castCrewList = item;
		
		// Utils.castCrewList holds only one item, so a later call overwrites it whether or not
		// this launch has read it yet.
		Intent castcrewIntent = new Intent(context, VideoCastCrewFragment.class);
		castcrewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(castcrewIntent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}
	
	/**
	 * Launches the ColumnistView activity.
	 */
	public static void gotoColumnists(Context context, String category) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Columnists");
		Utils.logEvent("MENU", params);
		
		// This overload opens ColumnistView with content_type fixed to "Columnists". The
		// one-argument gotoColumnists opens the separate Columnists activity.
		Intent intent = new Intent(context, ColumnistView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("content_type", "Columnists");
		intent.putExtra("category", category);
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}
	
	/**
	 * Each argument is copied into an extra with the matching key. The five-argument overload
	 * fills content_url and pubDate with null.
	 */
	public static void gotoComments(Context context, String content_type, String content_id, String content_url, String title, String author, String pubDate) {
		Intent intent = new Intent(context, Comments.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("content_type", content_type);
		intent.putExtra("content_id", content_id);
		intent.putExtra("content_url", content_url);
		intent.putExtra("title", title);
		intent.putExtra("author", author);
		intent.putExtra("pubDate", pubDate);
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}
	
	/**
	 * Opens the bookmarks list in the CKListView activity.
	 */
	public static void gotoFavorites(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Favorites");
		Utils.logEvent("MENU", params);
		
		// A null category routes gotoListView to CKListView, and gotoListView logs another MENU
		// event with selection "Bookmarks".
		gotoListView(context, "Bookmarks", null);
	}
	
	/**
	 * Opens the home list in the CKListView activity.
	 */
	public static void gotoHome(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Home");
		Utils.logEvent("MENU", params);
		
		// Takes the same null-category path as gotoFavorites, with content_type "Home".
		gotoListView(context, "Home", null);
	}
	
	/**
	 * The target depends only on category. Null gives CKListView with the fast slide animations;
	 * any non-null value, including "0" from gotoArticles, gives ColumnistView with the
	 * bottom-slide animations. Both branches use CLEAR_TOP, so the stack above an existing
	 * instance of the target is cleared.
	 */
	public static void gotoListView(Context context, String content_type, String category) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", content_type);
		Utils.logEvent("MENU", params);
		
		if (category == null) { // regular list view
			Intent intent = new Intent(context, CKListView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("content_type", content_type);
			// category is always null on this branch, so CKListView receives a null category
			// extra.
			intent.putExtra("category", category);
			context.startActivity(intent);
			
			((Activity) context).overridePendingTransition(R.anim.fast_slide_in, R.anim.fast_slide_out);
		} else { // columnist view
			Intent intent = new Intent(context, ColumnistView.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("content_type", content_type);
			intent.putExtra("category", category);
			context.startActivity(intent);
			
			((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
		}
	}
	
	/**
	 * Launches the Login activity.
	 */
	public static void gotoLogin(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Login");
		Utils.logEvent("MENU", params);
		
		Intent intent = new Intent(context, Login.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}
	
	/**
	 * Reuses ArticleContentView with content_type fixed to "photoplasty" and sends the image as
	 * header_image instead of banner_url. The two-argument gotoPhotoplasty opens PhotoplastyPager
	 * instead.
	 */
	public static void gotoPhotoplasty(Context context, String content_id, String headerImage) {
		Intent intent = new Intent(context, ArticleContentView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("content_type", "photoplasty");
		intent.putExtra("content_id", content_id);
		intent.putExtra("header_image", headerImage);
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(R.anim.fast_slide_in, 0);
	}
	
	/**
	 * Identical to the three-argument gotoPhotoplasty except that content_type is "pictofact".
	 */
	public static void gotoPictofact(Context context, String content_id, String headerImage) {
		Intent intent = new Intent(context, ArticleContentView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("content_type", "pictofact");
		intent.putExtra("content_id", content_id);
		intent.putExtra("header_image", headerImage);
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(R.anim.fast_slide_in, 0);
	}
	
	/**
	 * Launches the Profile activity.
	 */
	public static void gotoProfile(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Profile");
		Utils.logEvent("MENU", params);
		
		Intent intent = new Intent(context, Profile.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		((Activity) context).overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
	}
	
	/**
	 * Launches the ArticleContentView activity with a randomly selected article
	 */
	public static void gotoRandom(Context context) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selection", "Random Article");
		Utils.logEvent("MENU", params);
		
		Log.d("dev_tag", "[Navigator] gotoRandom()");
		Intent intent = new Intent(context, ArticleContentView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("content_type", "");
		intent.putExtra("content_id", "");
		// isRandom is stored as the String "true", not a boolean, so the receiver must read it
		// with getStringExtra. getBooleanExtra would find no boolean and return its default.
		intent.putExtra("isRandom", "true");
		context.startActivity(intent);
		
		((Activity) context).overridePendingTransition(R.anim.fast_slide_in, R.anim.fast_slide_out);
	}
	
	/**
	 * Logs a SHARE event with type, id and title, then offers a text/plain send. The title goes to
	 * EXTRA_TITLE, the app_share_body resource string to EXTRA_SUBJECT, and only the url to
	 * EXTRA_TEXT. No Activity cast or transition is made here.
	 */
	public static void gotoShare(Context context, String type, String id, String title, String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("content type", type);
		params.put("content id", id);
		params.put("content title", title);
		Utils.logEvent("SHARE", params);
		
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TITLE, title);
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_share_body));
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // createChooser shows the app picker every time instead of letting a saved default handler
        // take the intent.
        context.startActivity(Intent.createChooser(intent, "Choose application"));
	}

	public static void gotoArticleContent(Context context, String content_type, String content_id) {
		// Passes a null banner_url, so the flags and the fast slide-in are the same as in the
		// four-argument version.
		gotoArticleContent(context, content_type, content_id, null);
	}

	public static void gotoPhotoplasty(Context context, String content_id) {
		// Unlike the earlier methods, this method and the overloads below set no flags and call no
		// transition, so they make no Activity cast.
		Intent intent = new Intent(context, PhotoplastyPager.class);
		intent.putExtra("content_id", content_id);
		context.startActivity(intent);
	}

	public static void gotoPhotoplasties(Context context) {
		context.startActivity(new Intent(context, PhotoPlastyExpandableList.class));
	}

	public static void gotoColumnists(Context context) {
		context.startActivity(new Intent(context, Columnists.class));
	}

	public static void gotoComments(Context context, String content_type, String content_id, String title, String author) {
		gotoComments(context, content_type, content_id, null, title, author, null);
	}

	public static void gotoCraptions(Context context, String current_page) {
		Intent intent = new Intent(context, Craptions.class);
		intent.putExtra("current_page", current_page);
		context.startActivity(intent);
	}

	public static void gotoFlashback(Context context) {
		context.startActivity(new Intent(context, Flashback.class));
	}

	public static void gotoQuickFixes(Context context) {
		context.startActivity(new Intent(context, QuickFixes.class));
	}

	public static void gotoSettings(Context context) {
		context.startActivity(new Intent(context, Settings.class));
	}

	public static void gotoVideos(Context context) {
		context.startActivity(new Intent(context, VideoList.class));
	}

	public static void gotoVideoContent(Context context, String content_type, String content_id, String content_video,
			String title, String author, String pubDate, String url) {
		// Forwards each argument as a String extra under its own key, with no flags and no
		// transition.
		Intent intent = new Intent(context, VideoContentView.class);
		intent.putExtra("content_type", content_type);
		intent.putExtra("content_id", content_id);
		intent.putExtra("content_video", content_video);
		intent.putExtra("title", title);
		intent.putExtra("author", author);
		intent.putExtra("pubDate", pubDate);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}
	
}
