package com.ralnozo.android.lite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The start: runs the content-site replacement in-process, points the app at it (feeds.url),
 * launches the manifest's MAIN/LAUNCHER activity under Robolectric, runs the main looper until
 * the feed has come in, and prints what the screen shows. Not a test (plain `mvn test` skips it):
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi") // a common phone screen (1080 px wide)
public class StartApp {

    @Test
    public void start() throws Exception {
        ListScreens.startServer();
        System.out.println("Content site: " + System.getProperty("feeds.url"));

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        String launcher = found.get(0).activityInfo.name;
        launch.setClassName(app, launcher);
        System.out.println("Launcher: " + launcher);

        Activity screen = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
        boolean fed = ListScreens.idleUntil(() -> ListScreens.rowCount(screen) > 0, 15000);
        ListScreens.settle(300);

        System.out.println();
        System.out.println("=== " + screen.getTitle() + " ===" + (fed ? "" : "   (no feed came in)"));
        // Scrolling through the rows as a reader would: near the end the list asks for the next page.
        int rows = ListScreens.rowCount(screen);
        for (int i = 0; i < rows; i++) {
            View row = ListScreens.row(screen, i);
            String views = ListScreens.text(row, R.id.tvAltViews);
            String badge = ListScreens.text(row, R.id.tvCategory);
            System.out.printf("%2d. %s%n    %s | %s%s%s%n", i + 1, ListScreens.text(row, R.id.tvTitle),
                    ListScreens.text(row, R.id.tvAuthor), ListScreens.text(row, R.id.tvPubDate),
                    views.isEmpty() ? "" : " | " + views, badge.isEmpty() ? "" : " | [" + badge + "]");
            if (i == rows - 1) {
                ListScreens.settle(1000);
                if (ListScreens.rowCount(screen) > rows) {
                    System.out.println("    --- next page came in while scrolling ---");
                    rows = ListScreens.rowCount(screen);
                }
            }
        }
        if (screen instanceof CKListView) {
            CKListView home = (CKListView) screen;
            TextView header = (TextView) home.drawerManager.mNavigation.getHeaderView(0).findViewById(R.id.tvUsername);
            System.out.println();
            System.out.println("Drawer (header: " + header.getText() + "):");
            for (String entry : ListScreens.drawerEntries(home)) {
                System.out.println("  - " + entry);
            }
        }
        System.out.println();
    }
}
