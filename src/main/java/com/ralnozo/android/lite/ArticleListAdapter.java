/*
 * Feeds a pull-to-refresh article list from HomeListItem entries, building each row as either a
 * shared sponsored ad view, the featured header at position 0, or an ordinary article row. Article
 * row layouts come from the layouts table, which getRandomLayout extends lazily and clear resets,
 * so a row keeps its layout across redraws until the list is cleared. Each non-ad getView call
 * rebinds the list's item click listener, which routes clicks through onListItemClick to Navigator
 * by content type. The context is cast to ListActivity, and in the 88x72 branch to Articles, so
 * the adapter must run inside such an activity.
 */
package com.ralnozo.android.lite;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.android.CKImageLoader;
import com.ralnozo.android.CKLinearGradient;
import com.ralnozo.android.CKListAdProvider;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ellevan.library.StoryAdView;
import com.ellevan.library.StoryAdViewBinder;
import com.ellevan.library.TimePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArticleListAdapter extends BaseAdapter {

	private StoryAdView adView;
	private List<HomeListItem> listItem;
	private Context context;
	private static final int viewTypeCount = 2;
	/**
	 * getItemViewType reports type 1 only at this index and only when CKListAdProvider says an ad
	 * is available; getView decides ad rows by content type instead.
	 */
	private static final int adPosition = 5;
	/**
	 * Maps a layout table value to a resource: 0 is the 88x72 row, 1 and 2 the wide top and bottom
	 * rows.
	 */
	private ArrayList<Integer> LIST_LAYOUTS = new ArrayList<Integer>(3);
	/**
	 * One table value per list position; index 0 holds 0 for the featured row, which never reads
	 * the table.
	 */
	public ArrayList<Integer> layouts = new ArrayList<Integer>();
	private int lastId = 1;

	private Typeface tfReg;
	private Typeface tfLite;
	private LayoutInflater inflater;

	// Constructor to accept argument
	public ArticleListAdapter(Context context, List<HomeListItem> listItem) {
		this.context = context;
		this.listItem = listItem;

		// You are now making the fist element of the Layout an "Article
		// Feature"
		layouts.add(0, 0);

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LIST_LAYOUTS.add(0, R.layout.list_wrapper_88x72);
		LIST_LAYOUTS.add(1, R.layout.list_wrapper_288x60_top);
		LIST_LAYOUTS.add(2, R.layout.list_wrapper_288x60_bottom);

		tfReg = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");
		tfLite = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
	}

	/** Total number of view types */
	public int getViewTypeCount() {
		return viewTypeCount;
	}

	/**
	 * Returns 1 only for adPosition while an ad is available, otherwise 0; position 5 with no ad
	 * yields 0.
	 */
	public int getItemViewType(int position) {
		boolean isAd = false;
		if (position != adPosition) {
			return 0;
		} else {
			isAd = CKListAdProvider.getInstance().getIsAdAvailable();
			if (isAd) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return listItem.size();
	}

	@Override
	public Object getItem(int position) {
		return listItem.get(position);
	}

	/**
	 * Empties the items and the layout table together and restores the featured-row entry, so
	 * layouts are drawn afresh for the next data set; listItem is the caller's own list reference,
	 * so the caller sees it emptied too.
	 */
	public void clear() {
		listItem.clear();
		layouts.clear();
		lastId = 1;
		layouts.add(0, 0);
	}

	/**
	 * Finds the list through the hosting activity on every call to rebind its click listener; an
	 * entry whose content type is ad gets the shared ad view, refreshed with update each time.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;

		PullToRefreshListView list = (PullToRefreshListView) ((ListActivity) context)
				.findViewById(R.id.list);
		ListView listView = list.getRefreshableView();

		final HomeListItem entry = listItem.get(position);
		
		boolean isAd = entry.getContentType().equals("ad");
		
		if (isAd) {
			// The ad view is built on first use and then reused for every ad row.
			if (adView == null) {
				Log.e("adapter_debug", "Building adView");
				int layout = R.layout.list_wrapper_ad;
				ViewGroup topLayout = (ViewGroup) inflater
						.inflate(layout, null);
				StoryAdViewBinder storyAdViewBinder = new StoryAdViewBinder.Builder(
						topLayout).setIconViewId(R.id.ivImage)
						.setTitleViewId(R.id.tvTitle)
						.setServedByStoryViewId(R.id.tvAuthor)
						.setVideoHostViewId(R.id.ad_content)
						.setTimePosition(TimePosition.Top_Right)
						.build();
				
				
				adView = new StoryAdView(context);
				adView.bind(storyAdViewBinder);
			}

			adView.update();
			view = adView.getView();		}
		else {
			// Position 0 is the featured article

			if (position == 0) {
				view = inflater.inflate(R.layout.article_feature, null);
				view.setTag("featuredArticle");

				ImageView ivImage = (ImageView) view
						.findViewById(R.id.feature_image);
				Drawable placeholder = context.getResources().getDrawable(
						R.drawable.default_320x129dp);
				CKImageLoader.initialize(this.context);

				Map<String, String> thumbnails = entry.getThumbnails();
				String thumb = thumbnails.get("650x297");
				// Falls back to the default thumbnail when the 650x297 key is missing or holds the
				// literal text null.
				if (thumb == null || thumb.equals("null")) {
					thumb = thumbnails.get("default");
				}

				CKImageLoader.start(thumb, ivImage, placeholder, placeholder);

				TextView tvTitle = (TextView) view
						.findViewById(R.id.feature_title);
				tvTitle.setText(entry.getTitle());

				TextView tvByline = (TextView) view
						.findViewById(R.id.feature_byline);
				tvByline.setText(context.getString(R.string.author_prefix)
						+ entry.getAuthor());

				Typeface tfArvo = Typeface.createFromAsset(
						context.getAssets(), "fonts/Arvo-Regular.ttf");
				Typeface tfRoboto = Typeface.createFromAsset(
						context.getAssets(), "fonts/Roboto-Regular.ttf");

				tvTitle.setTypeface(tfArvo);
				tvByline.setTypeface(tfRoboto);

				CKLinearGradient gradient = (CKLinearGradient) view
						.findViewById(R.id.article_gradient);
				gradient.setGradientColors(Color.BLACK, Color.TRANSPARENT);

				ViewGroup contentModule = (ViewGroup) view
						.findViewById(R.id.ContentModule);
				if (contentModule != null) {
					contentModule.setClickable(false);
					contentModule.setOnClickListener(null);
				}

				// Replaced on each featured or article row bind; forwards the list position to
				// onListItemClick.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View v, int pos,
							long id) {
						onListItemClick(v, pos, id);
					}
				});

				// end: feature image
			} else {
				// start holder pattern
				int layout_res = getRandomLayout(position);
				view = inflater.inflate(layout_res, null);

				ArticleListViewHolder holder = new ArticleListViewHolder();

				holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
				holder.tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
				holder.tvPubDate = (TextView) view.findViewById(R.id.tvPubDate);
				holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);

				holder.layoutId = layout_res;
				holder.position = position;
				view.setTag(holder);

				Resources res = context.getResources();
				Drawable placeholder;
				CKImageLoader.initialize(context);

				// Wide layouts take the 610x127 thumbnail, or default when absent, while the 88x72
				// layout uses the entry's single thumbnail; default is written first but still
				// only runs for values no case matches.
				switch (holder.layoutId) {
				default:
					placeholder = res.getDrawable(R.drawable.default_288x60dp);
					String thumb = entry.getThumbnails().get("610x127");
					if (thumb == null) {
						thumb = entry.getThumbnails().get("default");
					}

					CKImageLoader.start(thumb, holder.ivImage, placeholder, placeholder);
					break;

				case R.layout.list_wrapper_88x72:
					placeholder = res.getDrawable(R.drawable.default_88x72dp);
					CKImageLoader.start(entry.getThumbnail(), holder.ivImage,
							placeholder, placeholder);
					break;
				}

				holder.tvTitle.setTypeface(tfLite);
				holder.tvAuthor.setTypeface(tfReg);
				holder.tvPubDate.setTypeface(tfReg);

				holder.tvTitle.setText(entry.getTitle());
				holder.tvPubDate.setText(entry.getPubDate());

				if (holder.layoutId == R.layout.list_wrapper_88x72
						|| holder.layoutId == R.layout.list_wrapper_ad) {
					if (holder.layoutId == R.layout.list_wrapper_ad) {
						holder.tvAuthor.setText(entry.getAuthor());
					} else {
						holder.tvAuthor.setText("By: " + entry.getAuthor());

						// Truncate the byline by an estimated character width
						// so it fits the available screen width
						int screenWidth = Utils.getDisplaySize(
								((Articles) context).getWindowManager()
										.getDefaultDisplay()).x;
						// Fixed pixel allowances; below a 390-pixel screen the allowance is
						// negative, substr_end falls under zero, substring throws, and the catch
						// keeps the last result, three dots alone.
						int paddingMargin = 390;
						int approxCharWidth = 12;

						int allowableTextWidth = screenWidth - paddingMargin;
						String finalString;
						String substr;
						String s = "By: " + entry.getAuthor();

						// With a 720-pixel screen the allowance is 330; a 34-character byline
						// needs 408, so substr_end steps down from 33 until 27, the first value
						// with 27*12 within 330, giving the first 27 characters plus three dots; a
						// byline that fits keeps the text set above.
						if (s.length() * approxCharWidth > allowableTextWidth) {
							finalString = s;
							int substr_end = s.length() - 1;
							while (substr_end * approxCharWidth > allowableTextWidth) {
								substr_end--;
								try {
									substr = s.substring(0,
											Math.min(substr_end, s.length() - 1));
									finalString = substr + "...";
								} catch (StringIndexOutOfBoundsException e) {
								}
							}

							holder.tvAuthor.setText(finalString);
						}
					}
				} else {
					holder.tvAuthor.setText("By: " + entry.getAuthor());
				}

				ViewGroup contentModule = (ViewGroup) view
						.findViewById(R.id.ContentModule);
				if (contentModule != null) {
					contentModule.setClickable(false);
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> av, View v, int pos,
							long id) {
						onListItemClick(v, pos, id);
					}
				});
			}
		}

		return view;
	}

	/**
	 * Ad entries do nothing; photoshop and photoplasty open the photo screen, video also passes
	 * media and metadata, and any other type opens as an article.
	 */
	protected void onListItemClick(View v, int pos, long id) {
		// List positions are shifted by one relative to listItem
		HomeListItem listItem_object = listItem.get(pos - 1);
		String content_id = listItem_object.getContentId();
		String content_type = listItem_object.getContentType();

		boolean isAd = content_type.equals("ad");

		if (!isAd) {

			if (content_type.equals("photoshop")
					|| content_type.equals("photoplasty")) {
				Navigator.gotoPhotoplasty(context, content_id);
			} else if (content_type.equals("video")) {
				Navigator.gotoVideoContent(context, content_type, content_id,
						listItem_object.getMedia(), listItem_object.getTitle(),
						listItem_object.getAuthor(),
						listItem_object.getPubDate(),
						listItem_object.getUrlDomain());
			} else {
				Navigator.gotoArticleContent(context, content_type, content_id);
			}
		}
		
	}

	/**
	 * Appends only when the table size differs from the item count, growing it from its current
	 * size up to listItem.size() so earlier draws are kept; with 1 entry and 4 items it appends 0
	 * for index 1, 1 or 2 for index 2, and 0 for index 3.
	 */
	private int getRandomLayout(int position) {
		// Odd positions use the small layout, even ones pick a wide layout at
		// random; only the positions the table lacks are drawn

		if (layouts.size() != listItem.size()) {

			for (int i = layouts.size(); i < listItem.size(); i++) {

				if (i % 2 != 0) {
					lastId = 0;
				} else {
					lastId = Math.random() < 0.5 ? 1 : 2;
				}

				layouts.add(lastId);
			}
		}
		// The table value indexes LIST_LAYOUTS to yield the layout resource.
		int layoutId = layouts.get(position);
		return LIST_LAYOUTS.get(layoutId);
	}
}
