/*
 * Shows one article, photo set or random item. Content is fetched through CKFeed and rendered with
 * a shared HTML template into a WebView. Comments, votes, favorites and ads are handled around it.
 * onCreate starts both the content fetch and the template setup. downloadListener stores the
 * result, and onTemplateStatusChange renders once the template is READY and content exists. When
 * the page finishes loading, its WebViewClient resets the comment list, fetches the first comments
 * page and requests the in-page ads. The refreshing flag is shared by the comment fetch, the shake
 * handler and the lifecycle methods. The favorite state is kept in two fields that onPause
 * compares.
 */
package com.ralnozo.android.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralnozo.android.ArticleContentObject;
import com.ralnozo.android.CKBannerAdProvider;
import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKContentAdProvider;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKDialogManager;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKSQLiteOpenHelper;
import com.ralnozo.android.CKShakeListener;
import com.ralnozo.android.CKTemplateParserListener;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.flurry.android.FlurryAgent;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for several roles. It receives the content download
 * (downloadListener), template readiness (onTemplateStatusChange), shake gestures (onShake) and
 * every clickable comment or footer control routed through onClick.
 */
public class ArticleContentView extends AppCompatActivity implements CKDownloadListener, CKShakeListener.OnShakeListener, View.OnClickListener, CKTemplateParserListener {
    /**
     * Starts as the "content_id" intent extra and is overwritten with the loaded item's id in
     * downloadListener. Comment, reply and vote requests and the local vote table are keyed on it.
     */
    public String content_id = null;
    public ArticleContentObject content;
    public CKSQLiteOpenHelper dbHelper;
    /**
     * Set from the loaded content's getUrlDomain(0) in downloadListener; nothing in this class
     * reads it after that.
     */
    public String shareUrl = null;

    private String content_type = null;
    /**
     * title, authors and pubDate are filled while the page is rendered and later passed to the
     * full comments screen. Before rendering they are still empty strings.
     */
    private String title = "";
    private String authors = "";
    /**
     * Holds the HTML byline built from the author JSON in setFeedContent, or the plain author text
     * in setPhotoplastyFeedContent.
     */
    private String author = "";
    private String pubDate = "";
    /**
     * The "header_image" intent extra. When it is null or the literal text "null", the renderers
     * fall back to the content's own thumbnails.
     */
    private String thumbnail = "";
    private RecyclerView recyclerView;
    /**
     * The same list instance is handed to the adapter in onCreate, so updates clear and refill it
     * in place; replacing it would leave the adapter showing the old list.
     */
    private List<CommentsListItem> commentsList = new ArrayList<CommentsListItem>();
    private LinearLayoutManager mLayoutManager;
    /**
     * isFavorite is the current toggle state and favoriteInitStatus the state at load time;
     * onPause writes the favorite only when the two differ.
     */
    private Boolean isFavorite, favoriteInitStatus;
    /**
     * The view holder of the last comment whose reply or vote button was tapped; sendReply takes
     * the parent comment id from it, so a reply requires a prior tap on a reply button.
     */
    private ArticleContentRecyclerAdapter.CommentViewHolder holder;
    private ArticleContentRecyclerAdapter adapter;
    public CommentsContentObject commentsContent;
    /**
     * Blocks overlapping comment fetches in refreshFeed and repeated random jumps in onShake. It
     * is set before each request and cleared when a feed arrives or the activity resumes.
     */
    private boolean refreshing = false;
    private CKShakeListener shakeListener;
    /**
     * last_id, currentPage and orderBy are the paging and sort parameters sent with every comments
     * request. resetList returns the first two to "" and page 0.
     */
    private String last_id = "";
    private int currentPage = 0;
    private String orderBy = "date";
    /**
     * The ViewGroup that holds the rendered WebView and the two ad containers. It is assigned by
     * whichever renderer ran last and is used by setTextSize and onDestroy.
     */
    private ViewGroup webViewContainer;
    /**
     * The three recommended* lists are parallel and rebuilt by formatRecommendedItems: index i of
     * each describes the same link. shouldOverrideUrlLoading depends on that alignment.
     */
    private ArrayList<String> recommendedLinks;
    private ArrayList<String> recommendedIds;
    private ArrayList<String> recommendedContentTypes;
    /**
     * Ad slots in display order. The list index is passed to the ad provider as the slot position
     * in showDFPAds.
     */
    private List<RelativeLayout> adContainers = new ArrayList<RelativeLayout>();
    /**
     * Last status reported by TemplateParser. Both renderers do nothing unless it is READY.
     */
    private TemplateParser.TemplateStatus templateStatus;

    /**
     * Handed to the text size dialog so a chosen size reaches setTextSize; nulled in onDestroy.
     */
    public DialogCallback callback;
    public interface DialogCallback {
        void callbackCall(final int textSize);
    }

    /**
     * Sets up the window, toolbar, RecyclerView and adapter, then starts the template setup and
     * the content request whose results arrive through the listener callbacks.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature and fullscreen flags are set before setContentView, because a window
        // feature cannot be requested once content has been set.
        if(Utils.isKindleFire()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        final Context ctx = getApplication();
        SharedPreferences settings = Prefs.get(ctx);
        // A saved orientation preference wins. Without one, the activity follows the sensor.
        int screenOrientation = settings.getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(screenOrientation);

        setContentView(R.layout.article_content);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.abc_arrow);
            setSupportActionBar(toolbar);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(false);
        }

        callback = new DialogCallback() {
            @Override
            public void callbackCall(final int textSize) {
                setTextSize(textSize);
            }
        };

        // The status is read before registering as a listener, and initialization is started only
        // when no status exists yet. A READY notification then reaches onTemplateStatusChange and
        // triggers rendering.
        templateStatus = TemplateParser.getTemplateStatus();
        TemplateParser.addListener(this);
        if (templateStatus == null) TemplateParser.initialize(ctx);

        recyclerView = (RecyclerView) findViewById(R.id.articleRecyclerView);
        mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setBackgroundColor(getResources().getColor(R.color.color_white));

        // The adapter receives commentsList itself, which is why later code mutates that list
        // instead of replacing it.
        adapter = new ArticleContentRecyclerAdapter(ArticleContentView.this,commentsList);
        recyclerView.setAdapter(adapter);

        dbHelper = new CKSQLiteOpenHelper(getApplicationContext());
        // Both favorite fields start false, so onPause writes nothing until downloadListener has
        // set them from the bookmark store.
        isFavorite = favoriteInitStatus = false;
        // Set while the first content request is outstanding; onResume clears it again.
        refreshing = true;

        // Get data from intent and retrieve the desired content via Feed Manager
        Intent sender = getIntent();
        // Only the presence of the "isRandom" extra matters, not its value.
        Boolean isRandom = sender.getExtras().getString("isRandom") != null;
        content_id = sender.getExtras().getString("content_id");
        content_type = sender.getExtras().getString("content_type");
        thumbnail = sender.getExtras().getString("header_image");

        // Chooses the feed by request type. A random item uses the "random" feed with "no-cache".
        // "photoplasty" and "pictofact" send only the id. Every other type sends type, id and
        // device. The result always comes back through downloadListener.
        CKFeed feed = new CKFeed();
        if (isRandom) {
            feed.get(this, this, "random", null, "no-cache");
        } else {
            if (content_type.equals("photoplasty")) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("content_id", content_id);
                feed.get(this, this, "photoplasty", map, null);
            } else if (content_type.equals("pictofact")) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("content_id", content_id);
                feed.get(this, this, "pictofact", map, null);
            } else {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("content_type", content_type);
                map.put("content_id", content_id);
                map.put("device", "android");
                feed.get(this, this, "content", map, null);
            }
        }

        // Clears Fresco's image caches each time this screen is created, before any header or page
        // images load.
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.clearCaches();

        // The ad providers are pointed at this activity before receiving the lifecycle event, and
        // the same pairing repeats in onResume.
        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(this);
            CKBannerAdProvider.getInstance().onEvent("onCreate");
            CKContentAdProvider.getInstance().setContextClass(this);
            CKContentAdProvider.getInstance().onEvent("onCreate");
        }
    }

    /**
     * Starts a Flurry session that continues across screens opened within 5000 ms. It then logs a
     * page view with the type from the intent, which is null for a random request.
     */
    @Override
    public void onStart() {
        super.onStart();
        final String flurryKey = getResources().getString(R.string.flurry_key);
        new FlurryAgent.Builder()
                .withListener(new Utils.flurryListener())
                .withCaptureUncaughtExceptions(false)
                .withLogEnabled(false)
                .withContinueSessionMillis(5000)
                .build(this, flurryKey);

        Map<String, String> params = new HashMap<String, String>();
		params.put("content type", content_type);
        Utils.logEvent("PAGE_VIEW", params);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.validateSession(this);

        // The shake listener is created once and reused; each resume reattaches this activity and
        // restarts sensing, and onPause stops it.
        if(shakeListener == null) {
            shakeListener = new CKShakeListener(this);
        }
        shakeListener.setOnShakeListener(this);
        shakeListener.resume();

        refreshing = false;
        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(this);
            CKBannerAdProvider.getInstance().onEvent("onResume");
            CKContentAdProvider.getInstance().setContextClass(this);
            CKContentAdProvider.getInstance().onEvent("onResume");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the favorite only if it changed since load. For example, a load with false
        // followed by two toggles ends at false again, so nothing is written.
        if (favoriteInitStatus != isFavorite) {
            Utils.addRemoveFavorite(this, isFavorite, content);
        }

        // onResume always runs before onPause, so the listener exists here.
        shakeListener.pause();

        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onPause");
            CKContentAdProvider.getInstance().onEvent("onPause");
        }
    }

    @Override
    public void onStop() {
        // Ends the Flurry session begun in onStart and closes the database helper; onDestroy
        // closes it again.
        FlurryAgent.onEndSession(this);
        dbHelper.close();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregisters from TemplateParser first, so a later status change cannot render into this
        // destroyed activity.
        TemplateParser.removeListener(this);
        callback = null;

        // Detaches and destroys the WebViews created by the renderers, then clears anything left
        // in the container, such as the ad layouts.
        if(webViewContainer != null) {
            int children = webViewContainer.getChildCount();
            for(int i = 0; i < children; i++) {
                final View child = webViewContainer.getChildAt(i);
                if(child != null && child.getClass() == WebView.class) {
                    webViewContainer.removeView(child);
                    ((WebView)child).destroy();
                }
            }
            webViewContainer.removeAllViews();
        }

        dbHelper.close();

        // Drops references to views, content and comment data; the comments list gets a fresh
        // empty instance rather than null.
        recyclerView = null;
        content = null;
        mLayoutManager = null;
        commentsList = new ArrayList<CommentsListItem>();
        holder = null;
        commentsContent = null;

        if(Utils.app_ad) {
            CKBannerAdProvider.getInstance().onEvent("onDestroy");
            CKContentAdProvider.getInstance().onEvent("onDestroy");
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes with any shared element transition and replaces the exit animation with a slide
        // to the right.
        supportFinishAfterTransition();
        overridePendingTransition(0, R.anim.fast_slide_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Applies the slide-out animation. The home branch of onOptionsItemSelected returns false,
        // so AppCompat falls through to this method after finishing has started.
        overridePendingTransition(0, R.anim.fast_slide_out_right);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_article_content, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for handled items. It becomes false only for home, so that AppCompat then
        // calls onSupportNavigateUp.
        boolean success = true;
        if(item != null) {
            if (item.getItemId() == android.R.id.home) {
                supportFinishAfterTransition();
                success = false;
            } else if (item.getItemId() == R.id.menu_share) {
                shareContent();
            } else if (item.getItemId() == R.id.menu_comments) {
                // The comments screen gets the page's url, or "" when the content has no domain
                // URL, along with the title, authors and date set during rendering.
                if (content != null) {
                    String contentUrl = content.getUrlDomain(0) == null ? "" : content.getUrlDomain(0);
                    Navigator.gotoComments(this, content_type, content_id, contentUrl, title, authors, pubDate);
                }
            } else if (item.getItemId() == R.id.menu_favorites) {
                // Toggling is ignored until content has loaded. The icon swaps between a
                // red-tinted filled bookmark and a white empty one, and BookmarkManager is updated
                // to match.
                if (content != null) {
                    if (!isFavorite) {
                        try {
                            Drawable bookmarkIcon = getResources().getDrawable(R.drawable.bookmark_filled_ab);
                            if (bookmarkIcon != null) {
                                bookmarkIcon.setColorFilter(getResources().getColor(R.color.virals_icon_red), PorterDuff.Mode.SRC_ATOP);
                                item.setIcon(bookmarkIcon);
                            }
                            // The catch covers a content object with no first feed item, in which
                            // case the add is skipped but the toggle below still flips the state.
                            BookmarkManager.addToFavorites(content.getFeedItem(0));
                        } catch (NullPointerException e) {
                            // content empty...
                        }
                    } else {
                        Drawable bookmarkIcon = getResources().getDrawable(R.drawable.bookmark_empty_ab);
                        if (bookmarkIcon != null) {
                            bookmarkIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                            item.setIcon(bookmarkIcon);
                        }
                        BookmarkManager.removeFromFavorites(content.getContentId(0));
                    }

                    // The new state is written immediately. favoriteInitStatus still holds the
                    // load-time value, so onPause may write the same state again.
                    isFavorite = !isFavorite;
                    Utils.addRemoveFavorite(this, isFavorite, content);
                }
            } else {
                // Opens the size dialog, whose choice comes back through callback, and still
                // passes the item to super.
                if (item.getItemId() == R.id.menu_textSize) {
                    CKDialogManager.showTextsizeDialog(this);
                }

                success = super.onOptionsItemSelected(item);
            }
        }
        return success;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        MenuItem bookmarkItem = menu.findItem(R.id.menu_favorites);
        MenuItem shareItem = menu.findItem(R.id.menu_share);
        MenuItem commentsItem = menu.findItem(R.id.menu_comments);

        if (isFavorite) {
            Drawable bookmarkIcon = getResources().getDrawable(R.drawable.bookmark_filled_ab);
            if(bookmarkIcon != null) {
                bookmarkIcon.setColorFilter(getResources().getColor(R.color.virals_icon_red), PorterDuff.Mode.SRC_ATOP);
                bookmarkItem.setIcon(bookmarkIcon);
            }
        } else {
            Drawable bookmarkIcon = getResources().getDrawable(R.drawable.bookmark_empty_ab);
            if(bookmarkIcon != null) {
                bookmarkIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                bookmarkItem.setIcon(bookmarkIcon);
            }
        }

        if(shareItem != null) {
            Drawable shareIcon = getResources().getDrawable(R.drawable.share_ab);
            if(shareIcon != null) {
                shareIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                shareItem.setIcon(shareIcon);
            }
        }

        if(commentsItem != null) {
            Drawable commentsIcon = getResources().getDrawable(R.drawable.comments_ab);
            if(commentsIcon != null) {
                commentsIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                commentsItem.setIcon(commentsIcon);
            }
        }

        return true;
    }

    /**
     * Comment buttons carry their CommentViewHolder in the view tag. The vote and reply paths read
     * it from there and keep it in holder.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bReply) {
            holder = (ArticleContentRecyclerAdapter.CommentViewHolder) v.getTag();
            String username = (String) holder.tvUserName.getText();
            showReplyDialog(username);
        } else if(v.getId() == R.id.bVoteUp) {
            // The button is disabled and its icon greyed before the request, so a second tap
            // cannot send another vote. The button stays disabled even if vote refuses or the
            // server rejects the vote.
            v.setEnabled(false);
            ImageView img = (ImageView) v.findViewById(R.id.ivThumbsUp);
            img.setColorFilter(0xFF999999);
            holder = (ArticleContentRecyclerAdapter.CommentViewHolder) v.getTag();
            vote(holder.id,1);
        } else if(v.getId() == R.id.bVoteDown) {
            v.setEnabled(false);
            ImageView img = (ImageView) v.findViewById(R.id.ivThumbsDown);
            img.setColorFilter(0xFF999999);
            holder = (ArticleContentRecyclerAdapter.CommentViewHolder) v.getTag();
            vote(holder.id,-1);
        } else if(v.getId() == R.id.bMoreComments) {
            // Opens the full comments list. Unlike the menu item, this path does not substitute ""
            // for a null URL.
            Navigator.gotoComments(this, content_type, content_id, content.getUrlDomain(0), title, authors, pubDate);
        } else if (v.getId() == R.id.footer_button) {
            // Logged-in users have the footer text sent and the field cleared at once. Others get
            // the login dialog and their text is kept.
            if (Utils.isLoggedIn) {
                EditText tvAddComment = (EditText) findViewById(R.id.footer_comment);
                if (tvAddComment != null) {
                    sendComment(tvAddComment.getText().toString());
                    tvAddComment.setText("");
                }
            } else {
                CKDialogManager.showCommentLoginDialog(this, getString(R.string.comments_login_to_comment));
            }
        } else if (v.getId() == R.id.bContentFAB) {
            showAddCommentDialog();
        } else if (v.getId() == R.id.bHideOverlay) {
            hideAddCommentDialog();
        } else if (v.getId() == R.id.footer_button) {
            EditText editText = (EditText) findViewById(R.id.footer_comment);
            if (editText != null) {
                String comment = editText.getText().toString();
                sendComment(comment);
                editText.clearComposingText();
                hideAddCommentDialog();
            }
        }
    }

    /**
     * Renders as soon as both the template and the content are available. "photoshop" and
     * "pictofact" use the slide renderer and all other types use the article renderer. A missing
     * web view holder or render error is caught and logged.
     */
    @Override
    public void onTemplateStatusChange(TemplateParser.TemplateStatus status) {
        templateStatus = status;
        if (content != null && adapter != null && templateStatus == TemplateParser.TemplateStatus.READY) {
            if (!content.getContentType(0).equals("photoshop") && !content.getContentType(0).equals("pictofact")) {
                try {
                    setFeedContent(adapter.webViewHolder.itemView);
                } catch (Exception e) {
                    Log.e("ckapp", "ERROR: " + e.toString());
                }
            } else {
                try {
                    setPhotoplastyFeedContent(adapter.webViewHolder.itemView);
                } catch (Exception e) {
                    Log.e("ckapp", "ERROR: " + e.toString());
                }
            }
        }
    }

    /**
     * Requests a 300x250 ad for each slot, passing the slot's view id, content url, type and id,
     * its parent layout and its list index. Each call is guarded by its own try/catch, so one
     * failed slot does not stop the rest.
     */
    private void showDFPAds() {
        Log.d("ckapp","AD PERMISSION app_ad = " + Utils.app_ad);
        if(Utils.app_ad) {
            for(int i = 0; i < adContainers.size(); i++) {
                RelativeLayout ad = adContainers.get(i);
                if(ad != null) {
                    try {
                        CKContentAdProvider.getInstance().setContextClass(this);
                        CKContentAdProvider.getInstance().show300x250AdUnit(
                                ad.getId(), content.getUrlDomain(0), content.getContentType(0), content.getContentId(0),
                                (LinearLayout) ad.getParent(), i);
                    } catch (Exception e) {
                        Log.e("ckapp", "[ArticleContentView] showDFPAds() - Ad call failed: " + e.toString());
                    }
                }
            }
        }
    }

    /**
     * Applies a text size to every WebView child tagged "webView" or "webViewLast"; ad layouts
     * carry no such tag and are skipped. Nothing happens, and nothing is saved, when there is no
     * container or no tagged WebView.
     */
    private void setTextSize(int size) {
        if(webViewContainer != null) {
            int children = webViewContainer.getChildCount();
            List<WebView> webViews = new ArrayList<WebView>();

            for(int i=0; i < children; i++) {
                View child = webViewContainer.getChildAt(i);
                if(child.getTag() != null) {
                    if(child.getTag().equals("webView") || child.getTag().equals("webViewLast")) {
                        webViews.add((WebView)child);
                    }
                }
            }

            if(webViews.size() == 0) {
                return;
            }

            int count = webViews.size();
            WebView wv0 = webViews.get(0);
            WebSettings.TextSize newFontSize = wv0.getSettings().getTextSize();
            int newTextZoom = 100;
            // Maps 0, 1 and 2 to zoom 75, 100 and 150 and to the matching legacy TextSize. Any
            // other value keeps zoom 100 and the first WebView's current TextSize. This includes
            // the default 100 that the renderers read when TEXT_SIZE was never saved.
            switch (size) {
                case 0: // SMALL
                    newTextZoom = 75;
                    newFontSize = WebSettings.TextSize.SMALLER;
                    break;
                case 1: // NORMAL
                    newTextZoom = 100;
                    newFontSize = WebSettings.TextSize.NORMAL;
                    break;
                case 2: // LARGE
                    newTextZoom = 150;
                    newFontSize = WebSettings.TextSize.LARGER;
                    break;
            }

            // setTextZoom is used where it exists. On platforms without it the call throws
            // NoSuchMethodError, and the loop below sets the older TextSize on all WebViews
            // instead.
            try {
                for(int i=0;i<count;i++) {
                    WebView wv = webViews.get(i);
                    wv.getSettings().setTextZoom(newTextZoom);
                }
            } catch(NoSuchMethodError e) {
                // Fall back to the older text size setting
                for(int i=0;i<count;i++) {
                    WebView wv = webViews.get(i);
                    wv.getSettings().setTextSize(newFontSize);
                }
            }

            final Context ctx = getApplication();
            SharedPreferences settings = Prefs.get(ctx);
            SharedPreferences.Editor editor = settings.edit();
            // Stores the raw size argument, so an unmapped value such as 100 is saved as it is.
            editor.putInt("TEXT_SIZE", size);
            editor.apply();
        }
    }

    /**
     * Opens the share screen for the loaded item. Any exception, including one from content not
     * being loaded yet, is only logged.
     */
    private void shareContent() {
        try {
            Navigator.gotoShare(this,content.getContentType(0),content.getContentId(0),content.getTitle(0),content.getUrlDomain(0));
        } catch (Exception e) {
            Log.e("ckapp", "Share ERROR: " + e.toString());
        }
    }

    private void showBannerAd() {
        if(Utils.app_ad) {
            // Shows the banner in its container beside the article list, tagged with the content
            // url, type and id.
            CKBannerAdProvider.getInstance().showBanner(R.id.banner_ad_container, R.id.articleRecyclerView, content.getUrlDomain(0), content.getContentType(0), content.getContentId(0));
        }
    }

    /**
     * Receives the main content request. The toasts and the menu refresh are posted with
     * runOnUiThread, so this does not assume it runs on the UI thread.
     */
    @Override
    public void downloadListener(CKFeedContentObject content) {
        // Clearing the flag here lets the comment fetch triggered by onPageFinished go through.
        refreshing = false;
        if(content == null) {
            final Context context = getApplicationContext();
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(context, context.getString(R.string.no_content), Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // The result is cast to ArticleContentObject for every feed type this activity
            // requests, including photoplasty and pictofact.
            this.content = (ArticleContentObject) content;

            if(adapter != null) {
                adapter.notifyContentLoaded();
            }

            // The loaded item replaces the intent's id and type, which matters for random requests
            // where the intent gave no id.
            content_id = this.content.getContentId(0);
            content_type = this.content.getContentType(0);
            shareUrl = this.content.getUrlDomain(0);

            String feedString = this.content.getFeedString();
            // The favorite state is read from the bookmark store only when the content carries a
            // feed string. Otherwise both favorite fields keep their values.
            if (feedString != null) {
                if (BookmarkManager.isFavorite(this.content.getContentId(0))) {
                    isFavorite = true;
                }
                favoriteInitStatus = isFavorite;
            }

            runOnUiThread(new Runnable() {
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Renders a single-page article. It builds the header image, rewrites the body HTML, fills the
     * shared template, loads it into a new WebView and surrounds that WebView with two ad slots.
     * It then applies the saved text size and the banner. It does nothing unless the template is
     * READY.
     */
    public void setFeedContent(View bodyView) {
        Log.d("ckapp","setFeedContent()");
        if(templateStatus == TemplateParser.TemplateStatus.READY) {
            if (content != null) {
                webViewContainer = (ViewGroup) bodyView;
                // Clears any earlier render, so calling this again replaces the page rather than
                // stacking a second WebView.
                webViewContainer.removeAllViews();
                // Groups thousands with commas, e.g. 1234567 becomes "1,234,567".
                NumberFormat formatter = new DecimalFormat("###,###,###");

                SimpleDraweeView ivAppBarImage = (SimpleDraweeView) findViewById(R.id.ivAppBarImage);
                String headerImageUrl = thumbnail;
                // The intent thumbnail wins. Otherwise the "650x316" size is used when present and
                // not the text "null", and after that the generic thumbnail.
                if (headerImageUrl == null || headerImageUrl.equals("null")) {
                    if (content.getThumbnailSize(0).get("650x316") == null || content.getThumbnailSize(0).get("650x316").equals("null")) {
                        headerImageUrl = content.getThumbnail(0);
                    } else {
                        headerImageUrl = content.getThumbnailSize(0).get("650x316");
                    }
                }
                if (ivAppBarImage != null) {
                    ivAppBarImage.setImageURI(Uri.parse(headerImageUrl));
                }

                String[] contents;
                // A literal percent sign in the title is turned into its HTML entity before the
                // title goes into the share fields.
                title = content.getTitle(0).replace("%", "&#37;");
                contents = content.getContent(0);

                WebView webView = new WebView(this);
                webView.setTag("webView");
                webView.setMinimumHeight(500);

                Boolean isFirst = true;
                Boolean isLast = true;
                String conStr = "";

                // Joins the content parts into one string. Image sources starting with "//www" get
                // an explicit http: scheme, because the page is loaded from a string rather than
                // fetched.
                for (int k = 0; k < contents.length; k++) {
                    conStr += contents[k].replace("src=\"//www", "src=\"http://www");
                }

                // Format slideshow content
                Pattern regex = Pattern.compile("<h2 class=\"subheading\">\\s*#([0-9]+)\\.?\\s*(([^<]*(<(i|b|strong|a|em)[^>]*>[^<]*<\\/(i|b|strong|a|em)>)?[^<]*)*)<\\/h2>");
                // Turns numbered headings into span markup. For example, `<h2
                // class="subheading">#3. Foo</h2>` becomes a "subheading clearfix" heading with
                // "3" and "Foo" in separate spans. The matcher scans the original string while
                // conStr is rebuilt, and String.replace rewrites every identical copy.
                Matcher matcher = regex.matcher(conStr);
                while (matcher.find()) {
                    String match = matcher.group();
                    String num = matcher.group(1);
                    String header = matcher.group(2);
                    conStr = conStr.replace(match, "<h2 class=\"subheading clearfix\"><span><span>" + num + "</span></span><span>" + header + "</span></h2>");
                }

                // Moves each iframe's src into a data- attribute and adds class "b-lazy". For
                // example, `<iframe width="5" src="x">` becomes `<iframe width="5" class="b-lazy"
                // data-src="x">`.
                Pattern iframeRegex = Pattern.compile("(<iframe[^>]*\\s)(src=['\"])([^'\"]+)(['\"][^>]*>)");
                Matcher iframeMatcher = iframeRegex.matcher(conStr);
                while (iframeMatcher.find()) {
                    String match = iframeMatcher.group();
                    String prefix = iframeMatcher.group(1);
                    String srcAttr = iframeMatcher.group(2);
                    String srcUrl = iframeMatcher.group(3);
                    String suffix = iframeMatcher.group(4);
                    conStr = conStr.replace(match, prefix + "class=\"b-lazy\" data-" + srcAttr + srcUrl + suffix);
                }

                // Substitute <iframes> dummy tags for all <iframe> tags.
                conStr = conStr.replaceAll("<iframe", "<iframes");
                // Runs after the src rewrite, so the iframe regex above still matched real iframe
                // tags.
                conStr = conStr.replaceAll("</iframe", "</iframes");

                String template = TemplateParser.template;
                WebViewTemplate tplObj = null;

                // Get first slide of slideshow content
                if (isFirst && isLast) {
                    webView.setTag("webViewLast"); // last slide
                    // Deleting `hideX"` leaves the closing quote, so the hide class is removed and
                    // the share, recommended and meta sections show. For example, `class="meta
                    // hideMeta"` becomes `class="meta "`.
                    template = template.replaceAll("hideShareBottom\"", "\""); // if last, show social icons n content
                    template = template.replaceAll("hideRecommended\"", "\"");
                    template = template.replaceAll("hideMeta\"", "\"");
                    template = template.replaceAll("hideShareTop\"", "\"");
                    tplObj = new WebViewTemplate(template);

                    pubDate = content.getPubDate(0);
                    authors = content.getAuthors(0);
                    author = "";

                    String bylineTemplate = "<a><img src={AUTHOR_IMAGE} alt=\"\"/> {AUTHOR_NAME}</a>";
                    // This local JSONArray shadows the authors field that was set just above. The
                    // field keeps the plain author text for the comments screen.
                    JSONArray authors = null;
                    if (content.getFeedItem(0).authorData != null && !content.getFeedItem(0).authorData.equals("")) {
                        try {
                            authors = new JSONArray(content.getFeedItem(0).authorData);
                        } catch (JSONException e) {
                            Log.e("ckapp", "[ArticleContentView] JSON ERROR (authorData): " + e);
                        }
                        if (authors != null) {
                            int len = authors.length();
                            if (len > 0) {
                                // Builds one linked avatar and name per author from "avatars"."45"
                                // and "author_name", appended in order. An element missing either
                                // key is skipped silently.
                                for (int i = 0; i < len; i++) {
                                    String tempString = bylineTemplate;
                                    try {
                                        tempString = tempString.replace("{AUTHOR_IMAGE}", authors.getJSONObject(i).getJSONObject("avatars").getString("45")).replace("{AUTHOR_NAME}", authors.getJSONObject(i).getString("author_name"));
                                        if (i == 0) {
                                            author = tempString;
                                        } else {
                                            author += tempString;
                                        }
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }
                    }

                    tplObj.assign("{TITLE}", "");
                    tplObj.assign("{DATE}", pubDate);
                    tplObj.assign("{BYLINE}", author);
                    // Views must parse as a long; a non-numeric value throws and ends rendering,
                    // and onTemplateStatusChange logs the exception.
                    String contentViews = formatter.format(Long.valueOf(content.getViews(0)));
                    tplObj.assign("{VIEWS}", contentViews);

                    tplObj.assign("{shareTitle}", title);
                    tplObj.assign("{shareURL}", content.getUrlDomain(0));

                    String recLoopString = "{loop:recommended}";
                    // Recommended items fill the template's recommended loop. Without any, the
                    // loop marker is assigned "".
                    List<Object> recommended = content.getRecommendedItems(0);
                    if (recommended != null) {
                        String recommendedString = formatRecommendedItems(recommended);
                        tplObj.assign(recLoopString, recommendedString);
                    } else {
                        tplObj.assign(recLoopString, "");
                    }
                }

                // This renderer always labels the page "article" whatever the real type.
                tplObj.assign("{CONTENT_TYPE}", "article");
                tplObj.assign("{CONTENT}", conStr);

                webSettings(webView);

                // The empty overrides mean page permission requests and full-screen custom view
                // requests get no response; console messages keep the default handling.
                webView.setWebChromeClient(new WebChromeClient() {
                    public void onPermissionRequest(PermissionRequest request) {
                    }

                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        return super.onConsoleMessage(cm);
                    }

                    public void onShowCustomView(View view, int orientation, CustomViewCallback callback) {
                    }

                    public void onHideCustomView() {
                    }

                    public void onShowCustomView(View view, CustomViewCallback callback) {
                    }
                });

                webView.setWebViewClient(new WebViewClient() {
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    }

                    // Each completed page load clears the comments and fetches the first page,
                    // then requests the in-page ads. Comments therefore reload after every render.
                    public void onPageFinished(WebView view, String url) {
                        resetList();
                        refreshFeed();
                        showDFPAds();
                    }


                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A URL that exactly matches a recommended link is logged and opened
                        // in-app when it has a non-empty id. A match without an id stops the
                        // search and falls through to the external handling below.
                        if (recommendedLinks != null) {
                            for (int i = 0; i < recommendedLinks.size(); i++) {
                                if (recommendedLinks.get(i).equals(url)) {
                                    Map<String, String> params = new HashMap<String, String>();
                                    String conType = recommendedContentTypes.get(i);
                                    params.put("content type", conType);
                                    Utils.logEvent("RECOMMENDED_LINK", params);
                                    String id = recommendedIds.get(i);
                                    if (id != null && !id.equals("")) {
                                        openRecommendedLink(conType, id);
                                        return true;
                                    }
                                    break;
                                }
                            }
                        }

                        try {
                            // Any other URL that does not contain "about:" is handed to the system
                            // as a VIEW intent instead of loading inside this WebView. If starting
                            // it throws, the WebView's default handling is used.
                            if (!url.contains("about:")) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                return true;
                            }
                        } catch (Exception e) {
                            // no harm...
                        }

                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });


                String html = tplObj.parse();
                // Loads the HTML with a fixed base URL, so relative links and resources in the
                // template resolve against the site.
                webView.loadDataWithBaseURL("http://www.ralnozo.com", html, "text/html", "utf-8", null);
                webViewContainer.addView(webView);

                if (Utils.DEBUG) {
                    Log.d("ckapp","HTML: " + html);
                }

                if(Utils.app_ad) {

                    boolean showDFP = true;

                    if (showDFP) {
                        // The first ad layout goes at the top of the container and at index 0 of
                        // adContainers. The second is appended below the WebView at index 1. Each
                        // gets its own fixed id, which showDFPAds passes to the ad provider.
                        LinearLayout adContainer = (LinearLayout) LayoutInflater.from(webViewContainer.getContext()).inflate(R.layout.webview_ad_item, webViewContainer, false);
                        if (adContainer != null) {
                            RelativeLayout ad = (RelativeLayout) adContainer.findViewById(R.id.ad_300x250_container);
                            if (ad != null) {
                                ad.setId(100000);
                                webViewContainer.addView(adContainer, 0);
                                adContainers.add(0, ad);
                                Log.d("ckapp","added 300x250 ad at position 0");
                            } else {
                                Log.e("ckapp","ad 0 = null");
                            }
                        } else {
                            Log.e("ckapp","adContainer 0 = null");
                        }
                    }

                    LinearLayout adContainer = (LinearLayout) LayoutInflater.from(webViewContainer.getContext()).inflate(R.layout.webview_ad_item, webViewContainer, false);
                    if (adContainer != null) {
                        RelativeLayout ad = (RelativeLayout) adContainer.findViewById(R.id.ad_300x250_container);
                        if (ad != null) {
                            ad.setId(100001);
                            webViewContainer.addView(adContainer);
                            adContainers.add(1, ad);
                            Log.d("ckapp","added 300x250 ad at position 1");
                        } else {
                            Log.e("ckapp","ad 1 = null");
                        }
                    } else {
                        Log.e("ckapp","adContainer 1 = null");
                    }
                } else {
                    Log.d("ckapp","AD PERMISSION app_ad = " + Utils.app_ad);
                }

                // Logs a page view with the loaded type, id and title, skipped in debug builds.
                if (!Utils.DEBUG) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("content type", content.getContentType(0));
                    params.put("content id", content.getContentId(0));
                    params.put("content title", content.getTitle(0));
                    Utils.logEvent("PAGE_VIEW", params);
                }

                final Context ctx = getApplication();
                SharedPreferences settings = Prefs.get(ctx);
                // An unsaved TEXT_SIZE gives 100, which setTextSize treats as "keep the current
                // size".
                int textSize = settings.getInt("TEXT_SIZE", 100);
                setTextSize(textSize);

                showBannerAd();
            } else {
                final Context context = getApplicationContext();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.no_content), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Renders a numbered image-slide set. It writes the summary, then one card per feed item from
     * the highest index down to index 0, and gives index 0 a winner heading. The result goes into
     * the shared template in an inflated WebView, with the same ad slots, text size, banner and
     * page-view log as the article renderer.
     */
    public void setPhotoplastyFeedContent(View bodyView) {
        if(templateStatus == TemplateParser.TemplateStatus.READY) {
            if (content != null) {
                webViewContainer = (ViewGroup) bodyView;
                webViewContainer.removeAllViews();
                int itemCount = content.getItemCount();
                NumberFormat formatter = new DecimalFormat("###,###,###");

                // `{NUMBER}`, `{IMAGE}` and `{AUTHOR}` are filled per item. The winning variant
                // adds a winner heading naming the author.
                String slide = "<h2 class=\"subheading photoplasty-subheading\">\n" +
                        "    <div class=\"num-wrap\">\n" +
                        "        <span class=\"number\">{NUMBER}</span>\n" +
                        "    </div>\n" +
                        "</h2>\n" +
                        "<div class=\"content-card\"><img src=\"{IMAGE}\" alt=\"\" class=\"content-image\"/>\n" +
                        "    <div class=\"byline clearfix\">\n" +
                        "        <div class=\"author\">By {AUTHOR}</div>\n" +
                        "    </div>\n" +
                        "</div><p></p>";

                String winningSlide = "<h2 class=\"subheading photoplasty-subheading\">\n" +
                        "    <div class=\"num-wrap\">\n" +
                        "        <span class=\"number\">{NUMBER}</span>\n" +
                        "    </div>\n" +
                        "</h2>\n" +
                        "<h2 class=\"heading-final\">{AUTHOR} is the Winner.<span class=\"subheading-final\">Congrats, You win money.</span></h2>\n" +
                        "<div class=\"content-card\"><img src=\"{IMAGE}\" alt=\"\" class=\"content-image\"/>\n" +
                        "    <div class=\"byline clearfix\">\n" +
                        "        <div class=\"author\">By {AUTHOR}</div>\n" +
                        "    </div>\n" +
                        "</div>";

                SimpleDraweeView ivAppBarImage = (SimpleDraweeView) findViewById(R.id.ivAppBarImage);
                String headerImageUrl = thumbnail;
                if (headerImageUrl == null || headerImageUrl.equals("null")) {
                    if (content.getThumbnailSize(0).get("650x316") == null || content.getThumbnailSize(0).get("650x316").equals("null")) {
                        headerImageUrl = content.getThumbnail(0);
                    } else {
                        headerImageUrl = content.getThumbnailSize(0).get("650x316");
                    }
                }

                if (ivAppBarImage != null) {
                    ivAppBarImage.setImageURI(Uri.parse(headerImageUrl));
                }

                // The summary is the page's opening paragraph. The heading regex below is applied
                // to it so that numbered headings inside the summary get the same span markup.
                String conStr = "<p>" + content.getSummary(0) + "</p>";

                Pattern regex = Pattern.compile("<h2 class=\"subheading\">\\s*#([0-9]+)\\.?\\s*(([^<]*(<(i|b|strong|a|em)[^>]*>[^<]*<\\/(i|b|strong|a|em)>)?[^<]*)*)<\\/h2>");
                Matcher matcher = regex.matcher(conStr);
                while (matcher.find()) {
                    String match = matcher.group();
                    String num = matcher.group(1);
                    String header = matcher.group(2);
                    conStr = conStr.replace(match, "<h2 class=\"subheading clearfix\"><span><span>" + num + "</span></span><span>" + header + "</span></h2>");
                }

                StringBuilder stringBuilder = new StringBuilder(conStr);
                String template = TemplateParser.template;
                // Unlike the article renderer, this one always shows the meta, both share rows and
                // the recommended block.
                template = template.replaceAll("hideMeta\"", "\"");
                template = template.replaceAll("hideShareTop\"", "\"");
                template = template.replaceAll("hideShareBottom\"", "\"");
                template = template.replaceAll("hideRecommended\"", "\"");
                WebViewTemplate tplObj = new WebViewTemplate(template);

                // The WebView is inflated from a layout rather than constructed, and it is tagged
                // only "webView". setTextSize still finds it through that tag.
                WebView webView = (WebView) LayoutInflater.from(webViewContainer.getContext()).inflate(R.layout.webview_container, webViewContainer, false);
                webView.setTag("webView");
                webSettings(webView);

                webView.setWebChromeClient(new WebChromeClient() {
                    public void onPermissionRequest(PermissionRequest request) {
                    }

                    public boolean onConsoleMessage(ConsoleMessage cm) {
                        return super.onConsoleMessage(cm);
                    }
                });

                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(WebView view, String url) {
                        resetList();
                        refreshFeed();
                        showDFPAds();
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (recommendedLinks != null) {
                            for (int i = 0; i < recommendedLinks.size(); i++) {
                                if (recommendedLinks.get(i).equals(url)) {
                                    Map<String, String> params = new HashMap<String, String>();
                                    String conType = recommendedContentTypes.get(i);
                                    params.put("content type", conType);
                                    Utils.logEvent("RECOMMENDED_LINK", params);
                                    String id = recommendedIds.get(i);
                                    if (id != null && !id.equals("")) {
                                        openRecommendedLink(conType, id);
                                        return true;
                                    }
                                    break;
                                }
                            }
                        }

                        try {
                            if (!url.contains("about:")) {
                                Uri uri = Uri.parse(url);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                                return true;
                            }
                        } catch (Exception e) {
                            // no harm...
                        }

                        return super.shouldOverrideUrlLoading(view, url);
                    }
                });

                // Walks items from last to first. With 3 items, k=2 is rendered as slide 3 and
                // fills the page meta, k=1 as slide 2, and k=0 as the winning slide numbered "1"
                // with the recommended loop. With a single item, k=0 takes the isFirst branch, so
                // no winning slide or recommended loop is produced.
                for (int k = itemCount - 1; k >= 0; k--) {
                    CKBaseFeedItem item = content.getFeedItem(k);
                    Boolean isFirst = k == itemCount - 1;
                    Boolean isLast = k == 0;
                    if (isFirst) {
                        String tempString = slide;
                        tempString = tempString.replace("{NUMBER}", Integer.toString(k+1));
                        tempString = tempString.replace("{IMAGE}", item.media);
                        tempString = tempString.replace("{AUTHOR}", item.authors);
                        stringBuilder.append(tempString);

                        title = content.getTitle(0).replace("%", "&#37;");
                        author = content.getAuthors(0);
                        // The byline shown for these pages is this fixed readers label, while
                        // author keeps the content's own author text.
                        authors = "CRACKED Readers";
                        pubDate = content.getPubDate(0);

                        tplObj.assign("{TITLE}", "");
                        tplObj.assign("{DATE}", content.getPubDate(0));
                        tplObj.assign("{BYLINE}", authors);
                        String contentViews = formatter.format(Long.valueOf(content.getViews(0)));
                        tplObj.assign("{VIEWS}", contentViews);
                        tplObj.assign("{CONTENT_TYPE}", content_type);
                        tplObj.assign("{shareTitle}", title);
                        tplObj.assign("{shareURL}", content.getUrlDomain(0));
                    } else if (isLast) {
                        // winningSlide is rewritten in place. This is only safe because exactly
                        // one item, k=0, reaches this branch.
                        winningSlide = winningSlide.replace("{NUMBER}", "1");
                        winningSlide = winningSlide.replace("{IMAGE}", item.media);
                        winningSlide = winningSlide.replace("{TITLE}", item.title);
                        winningSlide = winningSlide.replace("{AUTHOR}", item.authors);
                        winningSlide = winningSlide.replace("{AUTHOR2}", item.authors);
                        stringBuilder.append(winningSlide);

                        List<Object> recommended = content.getRecommendedItems(0);
                        String recLoopString = "{loop:recommended}";
                        Log.d("ckapp", "RECOMMENDED: " + recLoopString);
                        if (recommended != null) {
                            String recommendedString = formatRecommendedItems(recommended);
                            tplObj.assign(recLoopString, recommendedString);
                        } else {
                            tplObj.assign(recLoopString, "");
                        }
                    } else {
                        String tempString = slide;
                        tempString = tempString.replace("{NUMBER}", Integer.toString(k+1));
                        tempString = tempString.replace("{IMAGE}", item.media);
                        tempString = tempString.replace("{AUTHOR}", item.authors);
                        stringBuilder.append(tempString);
                    }
                }

                tplObj.assign("{CONTENT}", stringBuilder.toString());
                String html = tplObj.parse();
                webView.loadDataWithBaseURL("http://www.ralnozo.com", html, "text/html", "utf-8", null);
                webViewContainer.addView(webView);

                if(Utils.app_ad) {

                    boolean showDFP = true;

                    if (showDFP) {
                        LinearLayout adContainer = (LinearLayout) LayoutInflater.from(webViewContainer.getContext()).inflate(R.layout.webview_ad_item, webViewContainer, false);
                        if (adContainer != null) {
                            RelativeLayout ad = (RelativeLayout) adContainer.findViewById(R.id.ad_300x250_container);
                            if (ad != null) {
                                ad.setId(100000);
                                webViewContainer.addView(adContainer, 0);
                                adContainers.add(0, ad);
                            }
                        }
                    }

                    LinearLayout adContainer = (LinearLayout) LayoutInflater.from(webViewContainer.getContext()).inflate(R.layout.webview_ad_item, webViewContainer, false);
                    if (adContainer != null) {
                        RelativeLayout ad = (RelativeLayout) adContainer.findViewById(R.id.ad_300x250_container);
                        if (ad != null) {
                            ad.setId(100001);
                            webViewContainer.addView(adContainer);
                            adContainers.add(1, ad);
                        }
                    }
                }

                final Context ctx = getApplication();
                SharedPreferences settings = Prefs.get(ctx);
                // Same default as the article renderer: an unsaved size of 100 keeps the current
                // text size.
                int textSize = settings.getInt("TEXT_SIZE", 100);
                setTextSize(textSize);

                showBannerAd();

                // Unlike the article renderer, the page view here is logged even in debug builds.
                Map<String, String> params = new HashMap<String, String>();
                params.put("content type", content.getContentType(0));
                params.put("content id", content.getContentId(0));
                params.put("content title", content.getTitle(0));
                Utils.logEvent("PAGE_VIEW", params);
            } else {
                final Context context = getApplicationContext();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.no_content), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @SuppressLint("NewApi")
    private void webSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(false);
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            webSettings.setOffscreenPreRaster(true);
        }
    }

    /**
     * Builds the HTML for up to four recommended entries from the "recommended" loop template and
     * rebuilds the parallel link, id and type lists. It returns "" when no loop template is
     * available.
     */
    private String formatRecommendedItems(List recommended) {
        String recThumbnail, recLink, recTitle, recString;

        NumberFormat formatter = new DecimalFormat("###,###,###");
        StringBuilder htmlString = new StringBuilder();
        String recommendedTemplate = TemplateParser.getLoopableTemplateFromKey("recommended");

        if (recommendedTemplate == null) {
            return "";
        }

        int maxRecommended = Math.min(4, recommended.size());
        // The lists are recreated on each call, so they always describe the page rendered last.
        recommendedLinks = new ArrayList<String>();
        recommendedIds = new ArrayList<String>();
        recommendedContentTypes = new ArrayList<String>();

        for (int i = 0; i < maxRecommended; i++) {
            recTitle = content.getRecommendedTitle(0, i);
            String rviews = "";
            try {
                // A missing or non-numeric view count leaves rviews empty instead of failing the
                // entry.
                rviews = formatter.format(Long.valueOf(content.getRecommendedViews(0, i)));
            } catch (Exception e) {
                // meh
            }
            // Cuts the thumbnail URL after its first "jpg". For example, "a/b.jpg?w=1" becomes
            // "a/b.jpg".
            recThumbnail = content.getRecommendedThumbUrl(0,i).split("jpg")[0] + "jpg";
            recLink = content.getRecommendedURL(0, i);
            String rId = content.getRecommendedId(0, i);
            String rContentType = content.getRecommendedContentType(0, i);

            // An entry is clickable in-app only if its link, id and type all exist. A null link
            // becomes the text "null" so the equals check below cannot throw.
            if (recLink != null && rId != null && rContentType != null) {
                recommendedLinks.add(recLink);
                recommendedIds.add(rId);
                recommendedContentTypes.add(rContentType);
            } else if (recLink == null) {
                recLink = "null";
            }

            // Entries without a usable title or link are not rendered, and the limit grows by one
            // while more items remain. With 6 items and one untitled entry, the loop runs 5 times.
            if (recTitle != null && !recTitle.equals("null") && !recLink.equals("null")) {
                recString = recommendedTemplate;
                recString = recString.replace("{URL}", recLink).replace("{TITLE}", recTitle).replace("{THUMBNAIL}", recThumbnail).replace("{VIEWS}", rviews);
                htmlString.append(recString);
            } else if (maxRecommended < recommended.size()) {
                maxRecommended++; // to increase loop number
            }
        }

        return htmlString.toString();
    }

    private void openRecommendedLink(String type, String id) {
        // "photoshop" and "photoplasty" open the same slide screen. Any type not listed opens
        // another article screen.
        switch (type) {
            case "photoshop":
            case "photoplasty":
                Navigator.gotoPhotoplasty(this, id, null);
                break;
            case "pictofact":
                Navigator.gotoPictofact(this, id, null);
                break;
            default:
                Navigator.gotoArticleContent(this, type, id, "");
                break;
        }
    }

    /**
     * Shows at most four top-level comments, each followed directly by its replies as child rows,
     * in the shared list. last_id becomes the id of the last top-level comment shown. A null
     * result is ignored.
     */
    private void setCommentsFeedContent(CommentsContentObject content) {
        if(content == null) return;
        int itemCount = Math.min(4,content.getItemCount());
        if(itemCount > 0) {
            commentsContent = content;
            List<CommentsListItem> listOfComments = new ArrayList<CommentsListItem>();
            for(int i=0; i<itemCount; i++){
                listOfComments.add(new CommentsListItem(content.getCommentId(i), content.getAuthor(i), content.getThumbUrl(i), content.getPublishDate(i), content.getComment(i), content.getVotesUp(i), content.getVotesDown(i), content.getScore(i), content.getChildren(i), content.getHasChildren(i), content.getIsChild(i), content.getContentType(i),true));
                if(content.getHasChildren(i)) {
                    int numChildren = content.getChildren(i).size();
                    for(int c=0;c < numChildren;c++) {
                        HashMap<String,String> child = content.getChildParams(i,c);
                        // Replies are added as flat rows marked as children, with no nested
                        // children of their own.
                        listOfComments.add(new CommentsListItem(child.get("commentId"), child.get("author"), child.get("thumbUrl"), child.get("publishDate"), child.get("comment"), child.get("votesUp"), child.get("votesDown"), child.get("score"), new ArrayList<HashMap<String,String>>(), false, true, child.get("contentType"),false));
                    }
                }

                if(i == itemCount - 1) {
                    last_id = String.valueOf(content.getCommentId(i));
                }
            }

            try {
                if (commentsList == null) {
                    commentsList = new ArrayList<CommentsListItem>();
                }
                // Refills the list the adapter already holds, then tells the adapter the whole
                // data set changed.
                commentsList.clear();
                commentsList.addAll(listOfComments);
            } catch (Exception e) {
                Log.e("ckapp", "ERROR - setCommentsFeedContent(): " + e.toString());
            }

            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            // An empty result shows a different message when sorting by the user's own comments.
            if(orderBy.equals("user")) {
                runOnUiThread(new Runnable(){ public void run() { showMessage(getString(R.string.comments_no_content_you)); }});
            } else {
                runOnUiThread(new Runnable() { public void run() { showMessage(getString(R.string.no_content)); }});
            }
        }
    }

    /**
     * Checks login, then the comment-vote permission flag, then the local vote table. A vote is
     * sent only if that direction is not yet recorded for this comment. For example, a recorded up
     * vote blocks a second up vote but allows a down vote.
     */
    private void vote(String comment_id, int vote) {
        if(!Utils.isLoggedIn) {
            CKDialogManager.showCommentLoginDialog(this, getString(R.string.comments_login_to_vote));
        } else if(!Utils.app_vote_comment) {
            CKDialogManager.showCommentSubscribeDialog(this, getString(R.string.comments_login_to_vote));
        } else {
            Map votes = dbHelper.getVotes(content_id,comment_id);
            Boolean submitVote = true;
            if(votes != null) {
                int voteUp = votes.get("voteUp") == null ? 0 : (int) votes.get("voteUp");
                int voteDown = votes.get("voteDown") == null ? 0 : (int) votes.get("voteDown");
                if( (vote == 1 && voteUp == 0) || (vote == -1 && voteDown == 0) ) {
                    submitVote = true;
                } else {
                    submitVote = false;
                }
            }

            if(submitVote) {
                sendVote(comment_id,vote);
            } else {
                showNoVoteDialog();
            }
        }
    }

    /**
     * Posts a top-level comment; an empty string sends nothing. The Handler is created on the
     * calling thread, so the result callback runs there.
     */
    public void sendComment(String comment) {
        if(comment.length() != 0) {
            Handler.Callback callback = new Handler.Callback() {
                public boolean handleMessage(Message message) {
                    // arg1 == 1 means success, which switches sorting to date and reloads the
                    // comments from page 0. Otherwise the error_message from the JSON in obj is
                    // shown, or a generic message when obj is null.
                    if(message.arg1 == 1) {
                        orderBy = "date";
                        resetList();
                        refreshFeed();
                        showMessage(getResources().getString(R.string.comments_success));
                    } else if(message.obj != null) {
                        try {
                            JSONObject json = new JSONObject(message.obj.toString());
                            showCommentFailureDialog(json.get("error_message").toString());
                        } catch(Exception e) {
                            Log.e("ckapp", "handleMessage Exception: " + e.toString());
                        }
                    } else {
                        showCommentFailureDialog("Server Error.");
                    }

                    return true;
                }
            };
            Handler handler = new Handler(callback);
            new CKCrackedConnect(getApplication(),handler).addComment(content_type, content_id, null, comment);
        }

    }

    /**
     * Same flow as sendComment, but the parent id comes from the holder saved when a reply button
     * was tapped.
     */
    public void sendReply(String reply) {
        if(reply.equals("") || reply.length() == 0) {
            return;
        } else {
            Handler.Callback callback = new Handler.Callback() {
                public boolean handleMessage(Message message) {
                    if(message.arg1 == 1) {
                        orderBy = "date";
                        resetList();
                        refreshFeed();
                        showMessage(getResources().getString(R.string.comments_reply_success));
                    } else if(message.obj != null) {
                        try {
                            JSONObject json = new JSONObject(message.obj.toString());
                            showCommentFailureDialog(json.get("error_message").toString());
                        } catch(Exception e) {
                            Log.e("ckapp", "handleMessage Exception: " + e.toString());
                        }
                    } else {
                        showCommentFailureDialog("Server Error.");
                    }

                    return true;
                }
            };
            String parentId = holder.id;

            Handler handler = new Handler(callback);
            CKCrackedConnect conn = new CKCrackedConnect(getApplication(),handler);
            conn.addComment(content_type, content_id, parentId, reply);
        }
    }

    /**
     * Sends a vote on a comment. Every outcome, including a failure with its error message, goes
     * to updateVoteDB.
     */
    private void sendVote(String comment_id, int vote) {
        String comment_type = "comment";
        final String commentId = comment_id;
        final int userVote = vote;
        Handler.Callback callback = new Handler.Callback() {
            public boolean handleMessage(Message message) {
                if(message.arg1 == 1) {
                    updateVoteDB(commentId, userVote, message.arg1, "");
                } else if(message.obj != null) {
                    try {
                        JSONObject json = new JSONObject(message.obj.toString());
                        updateVoteDB(commentId, userVote, message.arg1, json.get("error_message").toString());
                    } catch(Exception e) {
                        Log.e("ckapp", "[ArticleContentView.sendVote()] ERROR: " + e.toString());
                    }
                } else {
                    updateVoteDB(commentId, userVote, message.arg1, "Server Error.");
                }

                return true;
            }
        };

        Handler handler = new Handler(callback);
        CKCrackedConnect conn = new CKCrackedConnect(getApplication(), handler);
        conn.addVote(content_type, content_id, comment_type, comment_id, vote);
    }

    /**
     * On failure, only the error dialog is shown. On success, the direction is recorded locally,
     * either by setting it to 1 on an existing row or by inserting a new row. The matching
     * comment's count is then raised by one in the list and its row is refreshed.
     */
    private void updateVoteDB(String comment_id, int vote, int result, String msg) {
        Boolean updated = false;
        if(result != 1) {
            showVoteErrorDialog(msg);
        } else {
            Map votes = dbHelper.getVotes(content_id,comment_id);
            if(votes != null) {
                int voteUp = votes.get("voteUp") == null ? 0 : (int) votes.get("voteUp");
                int voteDown = votes.get("voteDown") == null ? 0 : (int) votes.get("voteDown");
                if(vote == 1 && voteUp == 0) {
                    dbHelper.update(content_id,comment_id,1,voteDown);
                    updated = true;
                } else if(vote == -1 && voteDown == 0) {
                    dbHelper.update(content_id,comment_id,voteUp,1);
                    updated = true;
                }
            } else {
                if(vote == 1) {
                    dbHelper.insert(content_id,comment_id,1,0);
                    updated = true;
                } else if(vote == -1) {
                    dbHelper.insert(content_id,comment_id,0,1);
                    updated = true;
                }
            }

            // The success toast is shown even when the local table already had this direction
            // recorded.
            showMessage(getResources().getString(R.string.comments_vote_success));

            if(updated) {
                int size = commentsList.size();
                int i = 0;
                CommentsListItem item = null;
                // After the loop, i is the matching index or size when nothing matched; the check
                // below turns the no-match case into null.
                for(i=0;i<size;i++) {
                    item = commentsList.get(i);
                    if(item.getId().equals(comment_id)) {
                        break;
                    }
                }
                // No matching comment in the list
                if(i == size) {
                    item = null;
                }

                if(item != null) {
                    if(vote == 1) {
                        // The counts are stored as strings, so they are parsed, incremented and
                        // stored back; a non-numeric count would throw here.
                        item.setVotesUp(String.valueOf(Integer.parseInt(item.getVotesUp()) + 1));
                    } else {
                        item.setVotesDown(String.valueOf(Integer.parseInt(item.getVotesDown()) + 1));
                    }

                    // The list index is shifted by 3 to get the adapter position that is
                    // refreshed.
                    adapter.notifyItemChanged(i + 3, item);
                }
            }
        }
    }

    /**
     * Requests one page of comments unless a request is already running or the type is not yet
     * known. CommentsDownloadListener clears the flag and applies the result.
     */
    private void refreshFeed() {
        if(!refreshing && content_type != null) {
            refreshing = true;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("action", "get");
            map.put("content_type", content_type);
            map.put("content_id", content_id);
            map.put("page", String.valueOf(currentPage));
            map.put("order_by", orderBy);
            map.put("last_id", last_id);
            map.put("profanity", "false");
            map.put("format", "json");
            try {
                CKFeed commentsFeed = new CKFeed();
                commentsFeed.get(this, new CommentsDownloadListener(this), "comments", map, "no-cache");
            } catch (Exception e) {
                Log.e("ckapp", "ERROR - loading comments: " + e.toString());
            }
        }
    }

    /**
     * Returns paging to the first page and empties the shared list before a fresh fetch.
     */
    private void resetList() {
        currentPage = 0;
        last_id = "";
        if(commentsList != null) {
            commentsList.clear();
        }
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only logged-in users get the reply dialog; everyone else is asked to log in.
     */
    private void showReplyDialog(String username) {
        if(Utils.isLoggedIn) {
            CKDialogManager.showReplyDialog(this, username);
        } else {
            CKDialogManager.showCommentLoginDialog(this, getString(R.string.comments_login_to_comment));
        }
    }

    /**
     * The comment overlay and the floating button are mutually exclusive: showing one hides the
     * other, and hideAddCommentDialog reverses both.
     */
    private void showAddCommentDialog() {
        if(Utils.isLoggedIn) {
            LinearLayout overlay = (LinearLayout) findViewById(R.id.comment_overlay);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }

            FloatingActionButton button = (FloatingActionButton) findViewById(R.id.bContentFAB);
            if (button != null) {
                button.hide();
            }
        } else {
            CKDialogManager.showCommentLoginDialog(this, getString(R.string.comments_login_to_comment));
        }
    }

    private void hideAddCommentDialog() {
        LinearLayout overlay = (LinearLayout) findViewById(R.id.comment_overlay);
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }

        FloatingActionButton button = (FloatingActionButton) findViewById(R.id.bContentFAB);
        if (button != null) {
            button.show();
        }
    }

    private void showNoVoteDialog() {
        CKDialogManager.showNoMoreVotesDialog(this);
    }

    private void showVoteErrorDialog(String msg) {
        CKDialogManager.showVoteErrorDialog(this, msg);
    }

    private void showCommentFailureDialog(String msg) {
        CKDialogManager.showCommentFailureDialog(this, msg);
    }

    /**
     * Posts the toast to the UI thread, so it can be called from handler callbacks or download
     * threads.
     */
    private void showMessage(String msg) {
        final String str = msg;
        final Context context = getApplicationContext();
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, str, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The refreshing guard stops a burst of shakes from opening several random screens; onResume
     * clears it when this screen returns.
     */
    public void onShake() {
        if(!refreshing) {
            refreshing = true;
            Navigator.gotoRandom(this);
        }
    }

    /**
     * Delivers the comments feed back to the activity. It casts the stored context, clears
     * refreshing and passes the result to setCommentsFeedContent.
     */
    private class CommentsDownloadListener implements CKDownloadListener {
        Context context;
        CommentsDownloadListener(Context ctx){
            context = ctx;
        }
        public void downloadListener(CKFeedContentObject content){
            ((ArticleContentView)context).refreshing = false;
            ((ArticleContentView)context).setCommentsFeedContent((CommentsContentObject)content);
        }
    }

    /**
     * Compares two content lists for DiffUtil using equals both for item identity and for content
     * equality, and supplies no change payload.
     */
    private class DiffUtilCallback extends DiffUtil.Callback {
        List<ArticleContentObject> newList;
        List<ArticleContentObject> oldList;

        public DiffUtilCallback(List<ArticleContentObject> newList,List<ArticleContentObject> oldList){
            this.newList = newList;
            this.oldList = oldList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
}
