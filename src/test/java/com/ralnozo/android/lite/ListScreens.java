package com.ralnozo.android.lite;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ralnozo.server.FeedServer;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared by StartApp and the list screen tests: the in-process content site (started once per
 * JVM, since CKVolley keeps its queue for the whole process) and helpers that run the main looper
 * and read what a list screen shows.
 */
final class ListScreens {
    private static FeedServer server;

    private ListScreens() {}

    static synchronized void startServer() throws Exception {
        if (server == null) {
            server = FeedServer.start(0, Paths.get("stubs/server/data"));
        }
        System.setProperty("feeds.url", server.baseUrl());
    }

    /** A content site whose store holds the given items (the other data files as they are); feeds.url points at it. */
    static FeedServer serve(String items) throws Exception {
        Path dir = Files.createTempDirectory("feeds");
        try (DirectoryStream<Path> data = Files.newDirectoryStream(Paths.get("stubs/server/data"))) {
            for (Path f : data) if (!f.endsWith("content.json")) Files.copy(f, dir.resolve(f.getFileName()));
        }
        Files.write(dir.resolve("content.json"), ("{\"items\":[" + items + "]}").getBytes("UTF-8"));
        FeedServer site = FeedServer.start(0, dir);
        System.setProperty("feeds.url", site.baseUrl());
        return site;
    }

    /** Runs the main looper (and its frames) until done() holds or timeoutMs passes. */
    static boolean idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** Lets pending requests answer and the screen settle (a fixed time of real waiting). */
    static void settle(long ms) throws InterruptedException {
        idleUntil(() -> false, ms);
    }

    static RecyclerView list(android.app.Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerView);
    }

    static int rowCount(android.app.Activity screen) {
        RecyclerView rv = list(screen);
        return rv == null || rv.getAdapter() == null ? 0 : rv.getAdapter().getItemCount();
    }

    /** Titles of the list's items in order. */
    static List<String> titles(android.app.Activity screen) {
        List<String> out = new ArrayList<String>();
        RecyclerAdapter a = (RecyclerAdapter) list(screen).getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) out.add(a.feedItems.getFeedItem(i).title);
        return out;
    }

    /** The row view of a position, scrolled into view and laid out. */
    static View row(android.app.Activity screen, int position) throws InterruptedException {
        RecyclerView rv = list(screen);
        rv.scrollToPosition(position);
        idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null, 2000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        View v = row.findViewById(id);
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }

    /** Titles of the drawer's visible entries. */
    static List<String> drawerEntries(CKListView screen) {
        List<String> out = new ArrayList<String>();
        Menu menu = screen.drawerManager.mNavigation.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) out.add(menu.getItem(i).getTitle().toString());
        }
        return out;
    }
}
