/*
 * Builds and drives the navigation drawer of an AppCompatActivity. It wires the drawer toggle,
 * fills the header with SVG-rendered avatar and settings icons, and routes header clicks and menu
 * selections to Navigator screens. editSubMenus rebuilds the category entries from preferences
 * stored under "category_" plus each category name, so which entries appear depends on saved
 * switches. Selecting the category heading opens a full-screen popup of labelled switches. Its
 * bClose button writes them back with saveMenuSettings, which then rebuilds the menu, and the
 * popup window is kept in a field because both the close handler and the save step read it.
 */
package com.ralnozo.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.ralnozo.android.lite.Navigator;
import com.ralnozo.android.lite.Prefs;
import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

public class CKDrawerManager implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    /**
     * Used as a Context for resources and preferences and, through casts, as the hosting
     * AppCompatActivity, so the constructor's argument must be one.
     */
    private Context context;
    private DrawerLayout mDrawerLayout;
    public NavigationView mNavigation;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * Names read from string-array resources; position 0 is treated as a heading and gets no
     * switch, while positions 1 and up pair with the views named tv1, switch1 and so on.
     */
    private String[] categories;
    /**
     * Read only by the columnist branch of the popup editor and by saveMenuSettings; editSubMenus
     * does not use it.
     */
    private String[] columnists;
    /**
     * Replaced each time the editor is shown; the close handler and saveMenuSettings read
     * whichever window was created last.
     */
    private PopupWindow mPopupMenu;

    public CKDrawerManager(Context ctx) {
        context = ctx;
        // The layout must contain drawer_layout and navigation views; the header, icon and submenu
        // steps below use the navigation view without a further check.
        mDrawerLayout = (DrawerLayout) ((AppCompatActivity) ctx).findViewById(R.id.drawer_layout);
        mNavigation = (NavigationView) ((AppCompatActivity) ctx).findViewById(R.id.navigation);
        if (mNavigation != null) {
            mNavigation.setNavigationItemSelectedListener(this);
        }
        categories = context.getResources().getStringArray(R.array.article_action_list);
        columnists = context.getResources().getStringArray(R.array.columnists_action_list);
        // syncState and addDrawerListener below keep the action bar indicator in step with the
        // drawer's open or closed state.
        mDrawerToggle = new ActionBarDrawerToggle((AppCompatActivity) ctx, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        View headerView = mNavigation.inflateHeaderView(R.layout.navigation_header);
        // onClick uses this tag to tell a header click from a settings-icon click.
        headerView.setTag("headerView");
        BitmapDrawable icon = createSVGDrawable(R.raw.user);
        icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // setHeaderIcon also tags ivSettings "settings" and attaches this listener, so the gear
        // image set next is clickable.
        setHeaderIcon(icon, true);
ImageView ivSettings = (ImageView)mNavigation.getHeaderView(0).findViewById(R.id.ivSettings);
        BitmapDrawable gear = createSVGDrawable(R.raw.settings);
        gear.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        ivSettings.setImageDrawable(gear);

        setHeaderText("Login");
        headerView.setOnClickListener(this);

        mDrawerToggle.syncState();
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Category items are added before setMenuIcons runs, so the icon loop works on the rebuilt
        // menu.
        editSubMenus();
        setMenuIcons();
    }

    @Override
    public void onClick(View v) {
        // Only the header view and the settings icon register this listener, and both carry a tag,
        // so getTag() has a value here.
        if (v.getTag().equals("headerView")) {
            if (!Utils.isLoggedIn) {
                Navigator.gotoLogin(context);
            } else {
                Navigator.gotoProfile(context);
            }
        }
        else if (v.getTag().equals("settings")) {
            Navigator.gotoProfile(context);
        }

}
    /**
     * Looks up tvUsername in the header the constructor inflated; the constructor sets it to
     * "Login" until a caller changes it.
     */
    public void setHeaderText(String txt) {
        TextView tvUsername = (TextView)mNavigation.getHeaderView(0).findViewById(R.id.tvUsername);
        tvUsername.setText(txt);
    }

    /**
     * When filtered is true, the passed drawable itself is tinted white with SRC_ATOP; pass false
     * to keep its own colours.
     */
    public void setHeaderIcon(Drawable drawable, Boolean filtered) {
        ImageView ivAvatar = (ImageView)mNavigation.getHeaderView(0).findViewById(R.id.ivAvatar);
        ImageView ivSettings = (ImageView)mNavigation.getHeaderView(0).findViewById(R.id.ivSettings);
        ivSettings.setVisibility(View.VISIBLE);
        ivSettings.setTag("settings");
        ivSettings.setOnClickListener(this);
        if (filtered) {
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }
        ivAvatar.setImageDrawable(drawable);
    }

    /**
     * Acts only on the start-edge drawer: a closed drawer opens and an open one closes, so each
     * menu case below closes the drawer the item was chosen from.
     */
    public void toggle() {
        if(!mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.openDrawer(GravityCompat.START);
        } else {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        menuItem.setChecked(false);
        int id = menuItem.getItemId();
        // This local array comes from category_action_list and shadows the categories field, so
        // category_subheading_N selects position N of that resource; category_subheading_3, for
        // example, opens the Articles list for its fourth entry.
        String[] categories = context.getResources().getStringArray(R.array.category_action_list);

        switch (id) {
            case R.id.nav_login:
                toggle();
                if (!Utils.isLoggedIn) {
                    Navigator.gotoLogin(context);
                }else {
                    Navigator.gotoProfile(context);
                }
                break;
            case R.id.nav_home:
                toggle();
                Navigator.gotoHome(context);
                break;
            case R.id.nav_random:
                toggle();
                Navigator.gotoRandom(context);
                break;
            case R.id.nav_bookmarks:
                toggle();
                Navigator.gotoFavorites(context);
                break;
            // The editor popup is shown first and the drawer is closed after it.
            case R.id.nav_category_subheading:
                showPopupMenuEditor("category");
                toggle();
                break;
            case R.id.category_subheading_1:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[1]);
                break;
            case R.id.category_subheading_2:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[2]);
                break;
            case R.id.category_subheading_3:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[3]);
                break;
            case R.id.category_subheading_4:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[4]);
                break;
            case R.id.category_subheading_5:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[5]);
                break;
            case R.id.category_subheading_6:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[6]);
                break;
            case R.id.category_subheading_7:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[7]);
                break;
            case R.id.category_subheading_8:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[8]);
                break;
            case R.id.category_subheading_9:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[9]);
                break;
            case R.id.category_subheading_10:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[10]);
                break;
            case R.id.category_subheading_11:
                toggle();
                Navigator.gotoListView(context, "Articles",  categories[11]);
                break;
        }
        // Returns true for every item, including ids that no case handles.
        return true;
    }

    private void setMenuIcons() {
        Menu menu = mNavigation.getMenu();
        int i;
        // Only top-level items are visited and only four ids get an icon; any other item, such as
        // a category_subheading entry, falls to default and keeps its current icon.
        for (i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            mNavigation.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            switch(item.getItemId()) {
                case R.id.nav_home:
                    item.setIcon(createSVGDrawable(R.raw.home));
                    break;
                case R.id.nav_random:
                    item.setIcon(createSVGDrawable(R.raw.random));
                    break;
                case R.id.nav_bookmarks:
                    item.setIcon(createSVGDrawable(R.raw.bookmark_empty));
                    break;
                case R.id.nav_category_subheading:
                    item.setIcon(createSVGDrawable(R.raw.customize));
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * Parses an SVG raw resource, renders its Picture to a Bitmap through
     * Utils.pictureDrawable2Bitmap, and wraps it with the app resources so the drawable matches
     * the display density; each call builds a new drawable, so tinting one leaves the others
     * unchanged.
     */
    private BitmapDrawable createSVGDrawable(int id) {
        SVG svg = SVGParser.getSVGFromResource(context.getResources(), id);
        Picture pic = svg.getPicture();
        Bitmap bitmap = Utils.pictureDrawable2Bitmap(pic);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
    /**
     * Type "category" edits the categories array with menu_editor_list, and any other value edits
     * columnists with menu_editor_columnist_list; nothing is shown if the activity has no main
     * view.
     */
    private void showPopupMenuEditor(final String type) {
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View mainView = ((AppCompatActivity) context).findViewById(R.id.main);
        final SharedPreferences settings = Prefs.get(context);
        View editor;
        int i;
        TextView label, bClose;
        Switch switchView;
        if (mainView != null) {

            if (type.equals("category")) {
                editor = inflater.inflate(R.layout.menu_editor_list, null);
                // Starts at 1 because position 0 is the heading; views are found by name, so
                // getIdentifier returns 0 for a missing tvN or switchN and the null checks skip
                // that part of the row.
                for (i = 1; i < categories.length; i++) {
                    String tvId = "tv" + i;
                    int tvIdResource = context.getResources().getIdentifier(tvId, "id", context.getPackageName());
                    label = (TextView) editor.findViewById(tvIdResource);
                    if (label != null) {
                        label.setText(categories[i]);
                    }
                    String sId = "switch" + i;
                    int sIdResource = context.getResources().getIdentifier(sId, "id", context.getPackageName());
                    switchView = (Switch) editor.findViewById(sIdResource);
                    if (switchView != null) {
                        // Keys are the prefix plus the display name, so a category named Movies is
                        // stored under category_Movies as the string "true" or "false"; a key that
                        // was never saved reads as false.
                        String cat = "category_" + categories[i];
                        String checked = settings.getString(cat, "false");
                        if (checked.equals("true")) {
                            switchView.setChecked(true);
                        } else {
                            switchView.setChecked(false);
                        }
                    }
                }
                // The close button saves first, reading switch states from mPopupMenu's content
                // view, and dismisses the window afterwards.
                bClose = (TextView) editor.findViewById(R.id.bClose);
                bClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMenuSettings(type);
                        mPopupMenu.dismiss();
                    }
                });
            }

            else {

                editor = inflater.inflate(R.layout.menu_editor_columnist_list, null);
                for (i = 1; i < columnists.length; i++) {
                    String tvId = "tv" + i;
                    int tvIdResource = context.getResources().getIdentifier(tvId, "id", context.getPackageName());
                    label = (TextView) editor.findViewById(tvIdResource);
                    if (label != null) {
                        label.setText(columnists[i]);
                    }
                    String sId = "switch" + i;
                    int sIdResource = context.getResources().getIdentifier(sId, "id", context.getPackageName());
                    switchView = (Switch) editor.findViewById(sIdResource);
                    if (switchView != null) {
                        String col = "columnist_" + columnists[i];
                        String checked = settings.getString(col, "false");
                        if (checked.equals("true")) {
                            switchView.setChecked(true);
                        } else {
                            switchView.setChecked(false);
                        }
                    }
                }
                bClose = (TextView) editor.findViewById(R.id.bClose);
                bClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        saveMenuSettings(type);
                        mPopupMenu.dismiss();
                    }
                });
            }

                // The window is created after the close listener is attached, but the listener
                // reads mPopupMenu only when clicked, and by then this assignment has run.
                mPopupMenu = new PopupWindow(context);

                mPopupMenu.setContentView(editor);

                mPopupMenu.showAtLocation(mainView, Gravity.TOP, 0, 0);
                // After it is shown, the window is resized to the full screen width and height
                // reported by Utils, anchored at the top-left.
                mPopupMenu.update(0, 0, Utils.getScreenWidth(context), Utils.getScreenHeight(context));
        }
    }
    /**
     * Follows the editor's loop: each position from 1 is read from switchN in the popup's content,
     * so the layout needs a switchN for every name; each value is written as "true" or "false".
     */
    private void saveMenuSettings(String type) {
        SharedPreferences settings = Prefs.get(context);
        SharedPreferences.Editor editor = settings.edit();
        int i, size;
        String switchId;
        if (type.equals("category")) {
            size = categories.length;
            for (i = 1; i < size; i++) {
                String cat = "category_" + categories[i];
                switchId = "switch" + i;
                int switchIdResource = context.getResources().getIdentifier(switchId, "id", context.getPackageName());
                Switch sw = (Switch) mPopupMenu.getContentView().findViewById(switchIdResource);
                String checked;
                if (sw.isChecked()) {
                    checked = "true";
                } else {
                    checked = "false";
                }
                editor.putString(cat, checked);
            }
        }
        else {
            size = columnists.length;
            for (i = 1; i < size; i++) {
                String col = "columnist_" + columnists[i];
                switchId = "switch" + i;
                int switchIdResource = context.getResources().getIdentifier(switchId, "id", context.getPackageName());
                Switch sw = (Switch) mPopupMenu.getContentView().findViewById(switchIdResource);
                editor.putString(col, sw.isChecked()?"true":"false");
            }
        }
        // apply() updates the in-memory preferences at once and writes them to disk later, so
        // editSubMenus below already reads the new values.
        editor.apply();
        editSubMenus();
    }

    /**
     * Removes the category group and rebuilds it on each call, so it can run from the constructor
     * and after every save without duplicating items.
     */
    private void editSubMenus() {
        String catId, cat;
        int i, catResId, size;
        Menu menu = mNavigation.getMenu();
        SharedPreferences settings = Prefs.get(context);

        menu.removeGroup(R.id.group_categories);
        size = categories.length;
        for (i = 0; i < size; i++) {
            cat = "category_" + categories[i];
            String value = settings.getString(cat, "null");
            // the heading (index 0) is always shown, other categories only when enabled
            if ((value.equals("null") && i != 0) || (!(value.equals("true") || i == 0))) {
                continue;
            }
            if (i == 0) {
                catId = "nav_category_subheading";
            } else {
                catId = "category_subheading_" + i;
            }
            // Item ids are looked up by name, so the resources must define nav_category_subheading
            // and category_subheading_N for each position that can be enabled;
            // onNavigationItemSelected handles N up to 11.
            catResId = context.getResources().getIdentifier(catId, "id", context.getPackageName());
            if (i == 0) {
                // The heading gets the fixed title "Categories" and its icon here, because
                // setMenuIcons runs only from the constructor and so does not reach the items
                // rebuilt after a save.
                MenuItem item = menu.add(R.id.group_categories, catResId, Menu.NONE, "Categories");
                item.setIcon(createSVGDrawable(R.raw.customize));
            } else {
                menu.add(R.id.group_categories, catResId, Menu.NONE, categories[i]);
            }
        }
    }
}
