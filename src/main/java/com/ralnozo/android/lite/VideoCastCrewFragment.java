/*
 * Activity that shows a cast-and-crew list under a "Cast & Crew" action bar with up navigation.
 * onCreate takes the item from the shared Utils.castCrewList. onResume reapplies the saved
 * orientation and calls setFeedContent, which binds the list only once per instance after dropping
 * entries with an empty cast_name. Up and home both close the screen, with a slide-out-bottom exit
 * animation.
 */
package com.ralnozo.android.lite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKTypefaceSpan;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")

public class VideoCastCrewFragment extends AppCompatActivity {

    /**
     * Set by the first successful setFeedContent so later resumes don't filter or rebind again.
     */
    private boolean hasContent = false;
    private VideoCastAdapter adapter;
    private CKBaseFeedItem content;

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = VideoCastCrewFragment.this.getApplication();
        // Falls back to sensor-driven orientation when no SCREEN_ORIENTATION preference is stored.
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);

        setContentView(R.layout.video_cast_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);
        try {
            // Any failure is ignored, and the null check below then skips the action bar setup.
            setSupportActionBar(toolbar);
        } catch (Exception e) { }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);

            // set actionbar title w/ roboto font
            String titleString = "Cast & Crew";
            SpannableString s = new SpannableString(titleString);
            // Applies the font across the whole title, from index 0 to its length.
            s.setSpan(new CKTypefaceSpan(this, "Roboto-Medium"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionbar.setTitle(s);
        }
        // May be null, in which case setFeedContent does nothing.
        content = Utils.castCrewList;

    }

    @Override
    public void onResume() {
        super.onResume();

        Context ctx = VideoCastCrewFragment.this.getApplication();
        int orientation = Prefs.get(ctx).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        setRequestedOrientation(orientation);
        // Called on every resume, but only the first call with non-null content takes effect.
        setFeedContent(content);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Sets no enter animation and a slide-out-bottom exit, then reports the event as handled.
        overridePendingTransition(0, R.anim.slide_out_bottom);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) return true;

        switch (item.getItemId()) {
        case android.R.id.home:
            // The home button closes the activity with its transition.
            supportFinishAfterTransition();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Filters content.castAndCrew in place, so the shared list loses the removed entries too.
     * After a removal i is decremented so the element shifted into slot i is checked. For [A(""),
     * B("x")], A is removed, i goes from -1 back to 0, and B is kept.
     */
    public void setFeedContent(CKBaseFeedItem content) {
        if ((content != null) && !hasContent) {
            hasContent = true;
            List<Object> crew = content.castAndCrew;
            for (int i = 0; i < crew.size(); i++) {
                Map<String, String> member = (HashMap<String, String>) crew.get(i);
                if (member.get("cast_name").length() == 0) {
                    Log.d("dev", "removing cast member: " + member);
                    crew.remove(i);
                    --i;
                }
            }
            if (adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
            } else {
                adapter = new VideoCastAdapter(this, crew);
            }
            ListView list = (ListView) findViewById(R.id.list);
            // Binding is skipped if the layout has no list view.
            if (list != null) list.setAdapter(adapter);
        }
    }
}
