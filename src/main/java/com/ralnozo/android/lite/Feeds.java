/*
 * Holds the server endpoints as URL templates, plus version settings read from shared preferences.
 * The templates are built once from baseUrl and contain brace placeholders such as {page}, {id} or
 * {content_id}, which must be replaced with real values before a request; nothing here substitutes
 * them. The dev-mode values keep their declared defaults until init runs with a context.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Feeds
{
    public static final String prefix = "https://www.humor-feeds.example/";
    public static final String baseUrl = "https://www.humor-feeds.example/";
    public static final String debugUrl = "http://subscription.staging.humor-feeds.example/";

    public static Boolean useDebugUrl = false;

    /**
     * Reads DEV_MODE, false if absent, and the dev major and minor versions, which fall back to
     * "3" and null. Static field initializers run when the class loads, before any call to init,
     * so the declarations below do not overwrite what is set here.
     */
    public static void init(Context context) {
        SharedPreferences settings = Prefs.get(context);
        useDevVersion = settings.getBoolean("DEV_MODE", false);
        majorVersionDev = settings.getString("MAJOR_VERSION_DEV", defaultMajorVersion);
        minorVersionDev = settings.getString("MINOR_VERSION_DEV", defaultMinorVersion);

        if (Utils.DEBUG) {
            Log.d("devlog", "[Feeds] major = " + defaultMajorVersion + " | minor = " + defaultMinorVersion + " | devmode = " + useDevVersion);
        }
    }

    public static Boolean useDevVersion = false;
    public static String majorVersionDev = null;
    public static String minorVersionDev = null;

    public static final String defaultMajorVersion = "3";
    /**
     * Null, so minorVersionDev stays null when its preference is absent.
     */
    public static final String defaultMinorVersion = null;

    /**
     * Kept as a string so it concatenates into the templates; for example ArticleList contains
     * num=15.
     */
    public static final String itemsPerPage = "15";

    /**
     * The action name is appended directly after action=.
     */
    public static final String ConnectBaseUrl = baseUrl + "connect/?action=";
    public static final String ConnectBaseUrlV2 = baseUrl + "connect/v2/?action=";

    public static final String ArticleList = baseUrl + "feeds/articles/?num=" + itemsPerPage + "&page={page}&format=json&full=false&recommended=false&device=android";
    public static final String Category = baseUrl + "feeds/category/?id={id}&page={page}&format=json&limit=" + itemsPerPage + "&recommended=false&content_type[]=article&content_type[]=blog&content_type[]=photoshop&content_type[]=video&content_type[]=personalexperience&device=android";
    public static final String Columnists = baseUrl + "feeds/columnists/?num=" + itemsPerPage + "&format=json&page={page}&full=false&recommended=false&user_id={user_id}&device=android";
    public static final String Home = baseUrl + "feeds/v2/homenew/?format=json&full=false&recommended=false&num=" + itemsPerPage + "&page={page}&device=android";
    /**
     * Has no {page} placeholder, so this feed asks for a single set of 15 items covering 365 days
     * back.
     */
    public static final String FlashbackList = baseUrl + "feeds/flashback/?format=json&full=false&num=" + itemsPerPage + "&daysback=365&recommended=false&device=android";
    public static final String Content = baseUrl + "feeds/v2/content/?format=json&recommended=true&content_type={content_type}&content_id={content_id}";
    /**
     * Nine placeholders, each to be replaced before use; format is itself a placeholder here
     * rather than fixed to json.
     */
    public static final String Comments = baseUrl + "comment/?action={action}&content_type={content_type}&content_id={content_id}&last_id={last_id}&page={page}&order_by={order_by}&profanity={profanity}&format={format}&device=android";
    /**
     * The {majorVersion} placeholder takes a major version string such as defaultMajorVersion,
     * "3".
     */
    public static final String Template = baseUrl + "feeds/mobile_templates/?device=android&major={majorVersion}";
    public static final String RandomArticles = baseUrl + "feeds/v2/random/?format=json&cache=false&recommended=false&device=android";
    public static final String Pictofacts = baseUrl + "feeds/pictofacts/?format=json&page={page}&full=true&limit=" + itemsPerPage + "&device=android&recommended=false";
    /**
     * The single-item form passes an id and sets full and recommended to true, unlike the paged
     * list above it.
     */
    public static final String Pictofact = baseUrl + "feeds/pictofacts/?format=json&id={content_id}&full=true&recommended=true&device=android";
    public static final String Photoplasties = baseUrl + "feeds/photoplasties/?format=json&page={page}&full=true&limit=" + itemsPerPage + "&device=android&recommended=false";
    public static final String Photoplasty = baseUrl + "feeds/photoplasties/?format=json&id={content_id}&full=true&recommended=true&device=android";
    public static final String BestOf = baseUrl + "feeds/bestofyear/?format=json&full=false&recommended=false&year={year}&device=android";
    /**
     * Uses a fixed page size of 10 instead of itemsPerPage; the int becomes "10" when
     * concatenated.
     */
    public static final String ViralList = baseUrl + "feeds/viral/?page={page}&num=" + 10 + "&format=json&full=false&recommended=false&device=android";
    public static final String VideosList = baseUrl + "feeds/videos/?page={page}&num=" + itemsPerPage + "&format=json&full=false&recommended=false&device=android";
    public static final String PersonalExperience = baseUrl + "feeds/personalexperiences/?limit=" + itemsPerPage + "&page={page}&format=json&full=false&recommended=false&device=android";
}
