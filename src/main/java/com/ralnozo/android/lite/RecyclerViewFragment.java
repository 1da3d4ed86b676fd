package com.ralnozo.android.lite;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralnozo.android.ArticleContentObject;
import com.ralnozo.android.CKBannerAdProvider;
import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKRecyclerView;
import com.ralnozo.android.CKSwipeRefreshRecyclerViewLayout;
import com.ralnozo.android.CKVideoView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One feed list: a CKRecyclerView with RecyclerAdapter inside CKSwipeRefreshRecyclerViewLayout.
 * The index chosen by the host picks the feed: an entry of FEED_NAMES (CKListView), 99 for the
 * host ColumnistView's columnist, 100 for the host ColumnistView's content type and category.
 * Pages come through CKFeed; pulling down reloads page 1, RecyclerAdapter asks for the next page
 * near the end of the list, and the bookmarks list reads BookmarkManager instead of a feed.
 */
public class RecyclerViewFragment extends Fragment implements CKDownloadListener, SwipeRefreshLayout.OnRefreshListener {

    /** Feed names that CKListView indexes; "bookmarks" is read from BookmarkManager. */
    public static final String[] FEED_NAMES = {"home", "articles", "videos", "viral", "flashback",
            "photoplasties", "pictofacts", "personalexperience", "bookmarks"};
    public static final int NAV_INDEX_COLUMNIST = 99;
    public static final int NAV_INDEX_OTHER = 100;
    private static final String ARG_INDEX = "index";

    private int index;
    private String feedName;
    private String category;
    private int page = 1;
    private boolean loading = false;
    private boolean refreshing = false;
    private boolean lastPageReached = false;

    private CKFeed feed;
    private CKRecyclerView mRecyclerView;
    private CKSwipeRefreshRecyclerViewLayout mSwipeLayout;
    private RecyclerAdapter adapter;

    private VideoPlayer videoPlayer;
    private ViewGroup videoContainer;

    public static RecyclerViewFragment newInstance(int index) {
        RecyclerViewFragment fragment = new RecyclerViewFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    /** The FEED_NAMES index for a list content type such as "Home" or "Bookmarks" (0, home, when unknown). */
    public static int getIndexFromContentType(String contentType) {
        int i = Arrays.asList(FEED_NAMES).indexOf(getFeedNameFromContentType(contentType));
        return i < 0 ? 0 : i;
    }

    private static String getFeedNameFromContentType(String contentType) {
        if (contentType == null) return "home";
        String name = contentType.toLowerCase();
        if (name.equals("favorites")) name = "bookmarks";
        return name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        index = getArguments() != null ? getArguments().getInt(ARG_INDEX, 0) : 0;

        Activity host = getActivity();
        if (index == NAV_INDEX_COLUMNIST) {
            feedName = "columnists";
            category = ((ColumnistView) host).getCategory();
        } else if (index == NAV_INDEX_OTHER) {
            ColumnistView cv = (ColumnistView) host;
            category = cv.getCategory();
            if (cv.getContentType().equals("Articles")) {
                // category "0" is every article, any other id one category
                feedName = (category == null || category.equals("0")) ? "articles" : "category";
            } else {
                feedName = getFeedNameFromContentType(cv.getContentType());
            }
        } else {
            feedName = FEED_NAMES[index >= 0 && index < FEED_NAMES.length ? index : 0];
        }
        feed = new CKFeed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler_list, container, false);
        mSwipeLayout = (CKSwipeRefreshRecyclerViewLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (CKRecyclerView) rootView.findViewById(R.id.recyclerView);
        mSwipeLayout.recyclerView = mRecyclerView;
        mSwipeLayout.setOnRefreshListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new RecyclerAdapter(getActivity(), null, feedName);
        mRecyclerView.setAdapter(adapter);

        if (feedName.equals("bookmarks")) {
            readFeedContent(BookmarkManager.getFavoritesFeed(), null);
        } else {
            loadPage();
        }
        return rootView;
    }

    public String getFeedNameIndex() {
        return feedName;
    }

    /** Pull to refresh: page 1 again, replacing the rows when it comes in. */
    @Override
    public void onRefresh() {
        page = 1;
        lastPageReached = false;
        if (feedName.equals("bookmarks")) {
            readFeedContent(BookmarkManager.getFavoritesFeed(), null);
            mSwipeLayout.setRefreshing(false);
        } else {
            refreshing = true;
            loading = false;
            loadPage();
        }
    }

    /** The next page; RecyclerAdapter calls this near the end of the list. */
    public void reloadFeed() {
        if (loading || lastPageReached || feedName.equals("bookmarks")) return;
        page++;
        loadPage();
    }

    /** The next page of the remote bookmarks, when logged in and pages remain. */
    public void reloadBookmarkFeed() {
        if (loading || !Utils.isLoggedIn || BookmarkManager.getBookmarkPage() > BookmarkManager.getMaxBookmarkPage()) return;
        loading = true;
        BookmarkManager.syncFromRemote(getActivity(), "favorites");
    }

    private void loadPage() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("page", String.valueOf(page));
        map.put("id", category == null ? "" : category);
        map.put("user_id", category == null ? "" : category);
        loading = true;
        feed.get(getActivity(), this, feedName, map, null);
    }

    @Override
    public void downloadListener(CKFeedContentObject content) {
        loading = false;
        if (mSwipeLayout != null) mSwipeLayout.setRefreshing(false);
        if (adapter == null || getActivity() == null) return;

        if (content == null) {
            if (Utils.DEBUG) Log.d("feedlog", "[RecyclerViewFragment] no content for " + feedName + " page " + page);
            // past the last page (or no answer): stay on the page we have
            if (page > 1 && !refreshing) {
                page--;
                lastPageReached = true;
            }
            refreshing = false;
            return;
        }

        if (refreshing) {
            adapter.clear();
            refreshing = false;
        }
        adapter.addContent(content);
        adapter.notifyDataSetChanged();

        if (page == 1 && Utils.app_ad) {
            CKBannerAdProvider.getInstance().setContextClass(getActivity());
            CKBannerAdProvider.getInstance().showListBanner(R.id.banner_ad_container, R.id.frameLayout,
                    content.getUrlDomain(0), feedName);
        }
    }

    /**
     * Shows the given items (the bookmarks); removedIndex, when given, is the row that was just
     * removed.
     */
    public void readFeedContent(List<CKBaseFeedItem> items, Integer removedIndex) {
        loading = false;
        if (adapter == null) return;
        ArticleContentObject content = new ArticleContentObject(null, null);
        if (items != null) {
            for (CKBaseFeedItem item : items) {
                if (item != null) content.addFeedItem(item);
            }
        }
        adapter.clear();
        adapter.addContent(content);
        if (removedIndex != null) {
            adapter.notifyItemRemoved(removedIndex);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void refreshList() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Plays the item's video inline, in the player frame of its expanded row: a VideoPlayer
     * reading the item's video URL and id from the host's intent, with its video_content/video_view views placed in
     * that row (any earlier inline player is removed first).
     */
    public void loadVideoFragment(CKBaseFeedItem item) {
        int position = -1;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.feedItems.getFeedItem(i) == item) {
                position = i;
                break;
            }
        }
        RecyclerView.ViewHolder holder = position < 0 ? null : mRecyclerView.findViewHolderForAdapterPosition(position);
        ViewGroup frame = holder == null ? null : (ViewGroup) holder.itemView.findViewById(R.id.videoFrame);
        if (frame == null) return;

        removeVideoFragment();

        videoContainer = new FrameLayout(getActivity());
        videoContainer.setId(R.id.video_content);
        CKVideoView videoView = new CKVideoView(getActivity());
        videoView.setId(R.id.video_view);
        videoContainer.addView(videoView);
        frame.addView(videoContainer);

        getActivity().getIntent().putExtra("content_video", item.media);
        getActivity().getIntent().putExtra("content_id", item.contentId);
        getActivity().getIntent().putExtra("url", item.urlDomain);

        videoPlayer = new VideoPlayer();
        getChildFragmentManager().beginTransaction().add(videoPlayer, "video").commitNow();
    }

    private void removeVideoFragment() {
        if (videoPlayer != null) {
            getChildFragmentManager().beginTransaction().remove(videoPlayer).commitNow();
            videoPlayer = null;
        }
        if (videoContainer != null && videoContainer.getParent() != null) {
            ((ViewGroup) videoContainer.getParent()).removeView(videoContainer);
        }
        videoContainer = null;
    }

    @Override
    public void onDestroyView() {
        removeVideoFragment();
        super.onDestroyView();
    }
}
