/*
 * Adapter for the flashback list. Row 0 is always a header with today's month and day, and every
 * later row shows one HomeListItem in one of three wrapper layouts. Layouts alternate: the 88x72
 * layout, then one of the two 288x60 layouts chosen at random, then 88x72 again. The choice for
 * each position is stored in layouts so a recycled row keeps its style. The constructor needs a
 * ListActivity context whose content already holds R.id.list. getView needs the context to be a
 * Flashback when it shortens author lines.
 */
package com.ralnozo.android.lite;

import android.app.ListActivity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnozo.android.CKImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FlashbackListAdapter extends BaseAdapter {
	public final String TAG = "crackedlite";

	private Context context;
	private List<HomeListItem> listItem;
	private LayoutInflater inflater;
	private PullToRefreshListView list;
	private ListView listView;

	/**
	 * Index 0 is the 88x72 layout and indexes 1 and 2 are the wide layouts; getRandomLayout
	 * returns entries from this list.
	 */
	private final ArrayList<Integer> LIST_LAYOUTS = new ArrayList<Integer>(3);
	/**
	 * The layout resource chosen for each list position; index 0 holds a placeholder 0 because
	 * position 0 is the date row.
	 */
	private ArrayList<Integer> layouts = new ArrayList<Integer>();
	/**
	 * Field initializers run before the constructor fills LIST_LAYOUTS, so this evaluates to 0 and
	 * the first row that is not a header gets one of the wide layouts.
	 */
	private int lastId = (int) (Math.random() * LIST_LAYOUTS.size()); // generate random ID

	private Typeface tfReg;
	private Typeface tfLite;
	private Typeface tfArvo;

	// constructor
	public FlashbackListAdapter(Context context, List<HomeListItem> items) {
		this.context = context;
		this.listItem = items;
		// The cast fails unless the context is a ListActivity, and findViewById returns null
		// unless setContentView has already run.
		list = (PullToRefreshListView) ((ListActivity) context).findViewById(R.id.list);
		listView = list.getRefreshableView();

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Add a default layout ID
		layouts.add(0, 0);

		// add all possible layouts into array for random generation later
		LIST_LAYOUTS.add(0, R.layout.list_wrapper_88x72);
		LIST_LAYOUTS.add(1, R.layout.list_wrapper_288x60_top);
		LIST_LAYOUTS.add(2, R.layout.list_wrapper_288x60_bottom);

		tfReg = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
		tfLite = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
		tfArvo = Typeface.createFromAsset(context.getAssets(), "fonts/Arvo-Regular.ttf");
	}

	public long getItemId(int position) {
		return position;
	}

	public int getCount() {
		return listItem.size();
	}

	public Object getItem(int position) {
		return listItem.get(position);
	}

	/**
	 * Clears the list shared with the activity, not a copy.
	 */
	public void clear() {
		listItem.clear();
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		HomeListItem entry = listItem.get(position);

		View view;

		// position 0 always shows today's date
		if (position == 0) {
			int layout = R.layout.flashback_date;
			view = inflater.inflate(layout, null);
			view.setTag("featuredArticle");
			view.setClickable(false);

			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH is zero-based, so it indexes months_array directly; for example,
			// March gives 2.
			int month = calendar.get(Calendar.MONTH);
			String day = String.valueOf(calendar.get(Calendar.DATE));
			
			Resources res = context.getResources();
			String[] months = res.getStringArray(R.array.months_array);

			String monthString = months[month];
			TextView tvTitle = (TextView) view.findViewById(R.id.feature_title);
			tvTitle.setText(monthString + " " + day);
			tvTitle.setTypeface(tfArvo);

			// rest of the articles
		} else {

			// reuse the layout chosen earlier for this position
			int layout;

			// A new layout is drawn when there is no recycled view, when the recycled view is the
			// date header, or when this position has no stored choice yet; otherwise the stored
			// layout is reused. Positions skipped by a jump get their own draw, and a drawn layout
			// replaces the one stored for its position.
			if (convertView == null || convertView.getTag() == "featuredArticle" || position >= layouts.size()) {
				while (layouts.size() < position) {
					layouts.add(getRandomLayout(lastId));
				}
				layout = getRandomLayout(lastId); // grab a random layout
				if (position < layouts.size()) {
					layouts.set(position, layout);
				} else {
					layouts.add(layout);
				}
			} else {
				layout = layouts.get(position);
			}

			view = inflater.inflate(layout, null);

			ArticleListViewHolder holder = new ArticleListViewHolder();
			holder.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
			holder.tvAuthor = (TextView) view.findViewById(R.id.tvAuthor);
			holder.tvPubDate = (TextView) view.findViewById(R.id.tvPubDate);
			holder.ivImage = (ImageView) view.findViewById(R.id.ivImage);
			holder.layoutId = layout;
			holder.position = position;
			view.setTag(holder);

			Resources res = context.getResources();
			Drawable placeholder;

			// insert image into layout
			CKImageLoader.initialize(context);
			// The 88x72 layout loads the single thumbnail, while the wide layouts load the 610x127
			// thumbnail with a matching default drawable.
			switch (holder.layoutId) {
				case R.layout.list_wrapper_88x72:
					placeholder = res.getDrawable(R.drawable.default_88x72dp);
					CKImageLoader.start(entry.getThumbnail(), holder.ivImage, placeholder, placeholder);
					break;
				default:
					placeholder = res.getDrawable(R.drawable.default_288x60dp);
					String thumbnail = entry.getThumbnails().get("610x127");
					// The feed stores a missing thumbnail as the text "null", so the default-size
					// thumbnail is used instead.
					if (thumbnail.equals("null")) {
						thumbnail = entry.getThumbnails().get("default");
					}

					CKImageLoader.start(thumbnail, holder.ivImage, placeholder, placeholder);
					break;
			}

			holder.tvTitle.setTypeface(tfLite);
			holder.tvAuthor.setTypeface(tfReg);
			holder.tvPubDate.setTypeface(tfReg);
			holder.tvTitle.setText(entry.getTitle());
			holder.tvPubDate.setText(entry.getPubDate());
			if (holder.layoutId != R.layout.list_wrapper_88x72) {
				holder.tvAuthor.setText("By: " + entry.getAuthor());
			} else {
				holder.tvAuthor.setText("By: " + entry.getAuthor());
				// Shorten the author line so it does not overflow the available width
				Point screenSize = Utils.getDisplaySize(((Flashback)context).getWindowManager().getDefaultDisplay());
				// Treats 390 px as taken by other row content and counts 12 px per character. On a
				// 720 px screen, 330 px remain, so text of up to 27 characters fits.
				int pixelsOfAvailableTextSpace = screenSize.x - 390;
				String text = "By: " + entry.getAuthor();
				int pixelCountPerText = 12;
					if (text.length() * pixelCountPerText > pixelsOfAvailableTextSpace) {
						// Need to shorten the text
						int textLength = text.length() - 1;
						String finalString = text;
						// Trims one character per pass until the estimate fits. For example, a
						// 30-character line on a 720 px screen stops at length 27 (324 px) and
						// becomes the first 27 characters plus "...".
						while (textLength * pixelCountPerText > pixelsOfAvailableTextSpace) {
							textLength--;
							try {
								String str = text.substring(0, Math.min(textLength, text.length() - 1));
								finalString = str + "...";
							} catch (StringIndexOutOfBoundsException e) {
								// ignore
							}
						}
						holder.tvAuthor.setText(finalString);
					} else {
						holder.tvAuthor.setText(text);
					}
				
			}
			

			ViewGroup contentModule = (ViewGroup) view.findViewById(R.id.ContentModule);
			if (contentModule != null) {
				contentModule.setClickable(false);
			}

			// The same click handler is set again on every getView call; only the latest one is
			// kept.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					onListItemClick(view, position, id);
				}
			});
		}

		return view;
	}

	protected void onListItemClick(View v, int position, long id) {
		// list positions are offset by one from the item list
		HomeListItem entry = listItem.get(position - 1);
		String content_id = entry.getContentId();
		String content_type = entry.getContentType();

		// "photoshop" items open photoplasty, "video" items open the video screen with their
		// metadata, and any other type opens as an article.
		if (content_type.equals("photoshop")) {
			Navigator.gotoPhotoplasty(context, content_id);

		} else if (content_type.equals("video")) {
			Navigator.gotoVideoContent(context, content_type, content_id, null, entry.getTitle(), entry.getAuthor(), entry.getPubDate(), entry.getUrlDomain());

		} else {
			Navigator.gotoArticleContent(context, content_type, content_id);
		}
	}

	// after a non-first layout fall back to the first; otherwise pick a different random one
	private int getRandomLayout(int id) {
		// A lastId above 0 means the last pick was a wide layout, so this returns the 88x72
		// layout; after 88x72, the next pick is 1 or 2.
		if (lastId > 0) {
			lastId = 0;
		} else {
			int newLayout = id;
			// Draws again until the index differs from id, so LIST_LAYOUTS must hold at least two
			// entries for this loop to end.
			while (newLayout == id) {
				newLayout = (int) (Math.random() * LIST_LAYOUTS.size());
			}
			lastId = newLayout;
		}
		return LIST_LAYOUTS.get(lastId);
	}
}
