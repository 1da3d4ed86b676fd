/*
 * Shows a list of named entries, each with an on/off switch, in a recycler view, and refills it
 * from a string-array resource each time the fragment resumes. The field listType, set from
 * outside, picks the source: "category" loads the category array and any other value loads the
 * columnist array. The adapter is created on the first load and kept, so later loads and rebuilt
 * views reuse it and only swap in a fresh item list. The layout manager type survives recreation
 * through the saved-state bundle and is reapplied while keeping the first fully visible row.
 */
package com.ralnozo.android.lite;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnozo.android.CKRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class DrawerMenuEditor extends Fragment
{
    /**
     * Must be set before onResume runs; it is compared with equals there, so a null value throws.
     */
    public String listType;
    public String parent;
    /**
     * Replaced by a new list on every load, and the adapter is given this same list reference, so
     * switch changes made in the adapter show up here too.
     */
    public List<ListObject> listItems = new ArrayList<ListObject>();

    protected CKRecyclerView mRecyclerView;
    protected DrawerMenuEditorAdapter adapter;
    protected LinearLayoutManager mLayoutManager;
    protected LayoutManagerType mCurrentLayoutManagerType;

    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER
    }

    private static final String TAG = "DrawerMenuEditor";

    public DrawerMenuEditor()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parent = getActivity().getClass().getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d("devlog", "[DrawerMenuEditor] onCreateView()");

        View rootView = inflater.inflate(R.layout.menu_editor_list, container, false);
        rootView.setTag(TAG);

        mRecyclerView = (CKRecyclerView) rootView.findViewById(R.id.recyclerView);
        // A view built again (the fragment back from the back stack) gets the existing adapter.
        if (adapter != null)
            mRecyclerView.setAdapter(adapter);

        // This manager is replaced inside setRecyclerViewLayoutManager, which builds a new one for
        // the chosen type.
        mLayoutManager = new LinearLayoutManager(getActivity());

        mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;

        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
        }
        // On a first creation the type is LINEAR_LAYOUT_MANAGER; after recreation it is whatever
        // onSaveInstanceState stored.
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloading on every resume rebuilds the list from resources with every entry active, so
        // switch states from an earlier pass are not kept.
        if (listType.equals("category"))
            loadCategoryList();
        else
            loadColumnistList();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Needs mRecyclerView, which onCreateView finds first. The cast holds for both types because
     * GridLayoutManager extends LinearLayoutManager. Example: if row 4 is the first fully visible
     * row, the new manager is installed and the view scrolls back to row 4; when no manager was
     * set yet, the position stays 0.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                    .findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                // Two columns per row.
                mLayoutManager = new GridLayoutManager(getActivity(), 2);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            default:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    public void loadCategoryList() {
        Log.d("devlog", "[DrawerMenuEditor] loadCategoryList()");
        // A new list rather than a cleared one, so the adapter drops its old reference when it is
        // reassigned below.
        listItems = new ArrayList<DrawerMenuEditor.ListObject>();

        String actionTexts[] = getActivity().getResources().getStringArray(R.array.category_action_list);
        for (int i = 0; i < actionTexts.length; i++) {
            ListObject item = new ListObject();
            item.name = actionTexts[i];
            item.active = true;
            listItems.add(item);
        }

        // The first load creates and attaches the adapter; later loads only reassign its list.
        if (adapter == null) {
            adapter = new DrawerMenuEditorAdapter();

            mRecyclerView.setAdapter(adapter);
        }

        adapter.listItems = listItems;

        // Redraws every row, since the whole list object changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Same steps as loadCategoryList, with the columnist array as the source.
     */
    public void loadColumnistList() {
        listItems = new ArrayList<DrawerMenuEditor.ListObject>();

        String actionTexts[] = getActivity().getResources().getStringArray(R.array.columnists);
        for (int i = 0; i < actionTexts.length; i++) {
            ListObject item = new ListObject();
            item.name = actionTexts[i];
            item.active = true;
            listItems.add(item);
        }

        if (adapter == null) {
            adapter = new DrawerMenuEditorAdapter();

            mRecyclerView.setAdapter(adapter);
        }

        adapter.listItems = listItems;

        adapter.notifyDataSetChanged();
    }

    /**
     * One row: the label shown and whether its switch is on; active is a boxed Boolean that the
     * adapter unboxes when binding.
     */
    public static class ListObject {
        public String name;
        public Boolean active;
    }
}
