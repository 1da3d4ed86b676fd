/*
 * Hosts a TabHost with three tabs, more, playing and cast, at indices 0, 1 and 2. onTabChanged
 * records the index in mCurrentTab and updateTab fills the tab's content container with a child
 * fragment. That child is created on first selection and only shown and refreshed after that.
 * Children are added with the tab tag as their fragment tag, which lets setContent find them later
 * to push a new ArticleContentObject and refresh whichever of them is currently selected. The cast
 * tab has no child: selecting it opens the Cast & Crew activity for the current video.
 */
package com.ralnozo.android.lite;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.ralnozo.android.ArticleContentObject;

public class TabsFragment extends Fragment implements TabHost.OnTabChangeListener {

	public ArticleContentObject content;
	private View mRoot;
	private TabHost mTabHost;
	/**
	 * Starts at 1 but is reset to 0 in onStart, and after that it is only changed by onTabChanged;
	 * setContent reads it to decide which child to refresh.
	 */
	private int mCurrentTab = 1;
	private Context context;
	public static final String TAB_MORE = "more";
	public static final String TAB_PLAYING = "playing";
	public static final String TAB_CAST = "cast";

	public TabsFragment(){
	}

	/**
	 * The stored context is passed into every child fragment constructor in updateTab.
	 */
	public TabsFragment(Context ctx){
		context = ctx;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both mRoot and mTabHost must be assigned before setupTabs, because newTab reads both of
		// them.
		mRoot = inflater.inflate(R.layout.video_tabs, null);
		mTabHost  = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		setupTabs();
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// The listener is registered before setCurrentTab, so this selection and the one in
		// onStart are routed through onTabChanged and create their fragments.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
	}


	@Override
	public void onStart() {
		super.onStart();
		mCurrentTab = 0;
		mTabHost.setCurrentTab(mCurrentTab);
	}

	public void show() {
		if(mTabHost != null)
		mTabHost.setVisibility(View.VISIBLE);
	}
	public void hide() {
		if(mTabHost != null)
			mTabHost.setVisibility(View.GONE);
	}
	public void setContent(ArticleContentObject articleContent){
		content = articleContent;
		try{
			FragmentManager fm = getFragmentManager();

			// The literal "more" matches TAB_MORE, which updateTab uses as a fragment tag; a tab
			// that was never opened has no fragment, and it gets the content later through its
			// constructor.
			VideoMoreFragment moreFrag = (VideoMoreFragment)fm.findFragmentByTag("more");
			if(moreFrag!=null){
				moreFrag.setContent(content);
				// Only the selected child reloads its feed; an unselected one just stores the
				// content and reloads when its tab is chosen again.
				if(mCurrentTab==0){
					moreFrag.setFeedContent();
				}
			}
		}
		catch(NullPointerException npe){}
	}

	private void setupTabs() {
		// A TabHost that is not run by a TabActivity needs setup() before addTab.
		mTabHost.setup();  // important!
		// The order of addTab sets the indices 0, 1 and 2, which onTabChanged and setContent
		// assume.
		mTabHost.addTab(newTab(TAB_MORE, R.string.tab_more, R.id.tab_1));
		mTabHost.addTab(newTab(TAB_PLAYING, R.string.tab_playing, R.id.tab_2));
		mTabHost.addTab(newTab(TAB_CAST, R.string.tab_cast, R.id.tab_3));
	}

	private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {
		// The tabs widget is passed only to supply layout params; attachToRoot is false because
		// the TabHost adds the indicator itself.
		View indicator = LayoutInflater.from(getActivity()).inflate(
				R.layout.tab,
				(ViewGroup) mRoot.findViewById(android.R.id.tabs),
				false);
		((TextView) indicator.findViewById(R.id.text)).setText(labelId);

		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(indicator);
		// The content view id also serves as the container that updateTab adds the child fragment
		// into.
		tabSpec.setContent(tabContentId);
		return tabSpec;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Tags other than the three constants fall through unchanged, leaving mCurrentTab and the
		// containers as they are.
		switch (tabId){
		case TAB_MORE : 
			mCurrentTab = 0;
			updateTab(tabId, R.id.tab_1);
			break;
		case TAB_PLAYING : 
			mCurrentTab = 1;
			updateTab(tabId, R.id.tab_2);
			break;
		case TAB_CAST : 
			mCurrentTab = 2;
			updateTab(tabId, R.id.tab_3);
			break;
		}
	}

	private void updateTab(String tabId, int placeholder) {
		FragmentManager fm = getFragmentManager();
		// Looking up by container id tells whether this tab already has its fragment, which
		// decides between creating one and refreshing the existing one.
		Fragment frag = fm.findFragmentById(placeholder);
		if (frag == null) {
			//monitor which tab to create
			int tabIndex =-1;
			switch (tabId){
			case TAB_PLAYING : tabIndex=1;
			break;
			case TAB_CAST : tabIndex=2;
			break;
			case TAB_MORE : tabIndex=0;
			break;
			}
			//Create fragment
			switch (tabIndex){
			case 0:
				VideoMoreFragment moreFragment = new VideoMoreFragment(context, content);
				// The tab id is used as the fragment tag so that setContent can find the child by
				// tag; commit is asynchronous, so the fragment is found only once the transaction
				// has run.
				fm.beginTransaction().add(R.id.tab_1, moreFragment, tabId).commit();
				break;
			case 1:
				VideoNowPlayingFragment nowPlayingFragment = new VideoNowPlayingFragment(context);
				fm.beginTransaction().add(R.id.tab_2, nowPlayingFragment, tabId).commit();
				break;
			case 2:
				// The Cast & Crew screen is an activity: the cast tab opens it for this video.
				if (content != null) Navigator.gotoCastCrew(context, content.getFeedItem(0));
				break;
			}
		} else {
			//monitor which tab got reselected
			int tabIndex = -1;
			switch (tabId){
			case TAB_PLAYING : tabIndex = 1;
			break;
			case TAB_CAST : tabIndex = 2;
			break;
			case TAB_MORE : tabIndex = 0;
			break;
			}
			//Initialize existing fragment
			switch (tabIndex){
			case 0:
				VideoMoreFragment moreFragment = (VideoMoreFragment)frag;
				fm.beginTransaction().hide(frag).show(moreFragment).commit();
				// When a tab is revisited, the more child gets the latest content and then reloads
				// its feed, and the playing child is only shown.
				moreFragment.setContent(content);
				moreFragment.setFeedContent();
				break;
			case 1:
				VideoNowPlayingFragment nowPlayingFragment = (VideoNowPlayingFragment)frag;
				fm.beginTransaction().hide(frag).show(nowPlayingFragment).commit();
				break;
			}
		}
	}
}
