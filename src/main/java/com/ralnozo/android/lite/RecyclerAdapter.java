/*
 * Turns a paged feed of items into RecyclerView rows. getItemViewType maps each item's content
 * type to a Type ordinal and, as a side effect, asks the hosting screen for the next page when
 * near the end. onCreateViewHolder uses that view type together with the adapter's listing
 * contentType to choose a layout, and onBindViewHolder fills the non-ad rows. A row click goes
 * through navigate, which either opens another screen or toggles the single expanded video row
 * held in expandedPosition. addContent appends later pages and skips items whose content id is
 * already present, while clear drops the feed so the count falls to 0.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnozo.android.CKBaseFeedItem;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKImageButton;
import com.ralnozo.android.CKLinearGradient;
import com.facebook.drawee.view.SimpleDraweeView;

import org.apache.commons.lang3.text.WordUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Example: with 50 items, positions 45 to 49 trigger a reload check, since 50 - 45 = 5 and 5
	 * is not above this margin.
	 */
	private static int RELOAD_MARGIN = 5; // Num items from the end at which we reload more feed content

	public Context context;

	CKFeedContentObject feedItems;

	public String contentType;

	/**
	 * Index of the one expanded row, or -1 when no row is expanded; only expand and collapse
	 * change it, and onBindViewHolder reads it to show the expand area and hide the bookmark icon.
	 */
	private int expandedPosition = -1;

	/**
	 * Assigned in onCreateViewHolder and read in onBindViewHolder, which RecyclerView only calls
	 * on a holder after creating it.
	 */
	private Typeface tfReg;
	private Typeface tfBold;

	/**
	 * contentType names the listing being shown, such as "bookmarks", "columnists", "viral" or
	 * "videos", and is separate from each item's own contentType.
	 */
	RecyclerAdapter(Context context, CKFeedContentObject data, String contentType) {
		this.context = context;
		this.feedItems = data;
		this.contentType = contentType;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		// Both fonts are reloaded from assets on every holder creation, replacing the shared
		// fields each time.
		tfReg = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "fonts/Roboto-Regular.ttf");
		tfBold = Typeface.createFromAsset(viewGroup.getContext().getAssets(), "fonts/Roboto-Bold.ttf");

		RecyclerView.ViewHolder holder;
		View v;
		// Branch order decides the layout. In the bookmarks listing a video falls through to the
		// bookmark layout. The columnist layout needs the "columnists" listing and a context whose
		// class is exactly CKListView, because getClass equality rejects subclasses. Every other
		// type in bookmarks gets the bookmark layout, and anything left over gets the 360x165
		// layout.
		if (viewType == Type.VIDEO.ordinal() && !this.contentType.equals("bookmarks")) {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_module_video,
					  viewGroup, false);
			holder = new ContentViewHolder(this, v);
		} else if (viewType == Type.AD.ordinal()) {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_wrapper_ad,
					  viewGroup, false);

			// Ad rows get their own holder; onBindViewHolder skips items typed "ad", so this
			// holder is never cast to ContentViewHolder.
			holder = new AdViewHolder(this, v);
		} else if (viewType == Type.COLUMNIST.ordinal() && this.contentType.equals("columnists") && this.context.getClass() == CKListView.class) {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_module_columnist,
					  viewGroup, false);
			holder = new ContentViewHolder(this, v);
		} else if (this.contentType.equals("bookmarks")) {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_module_bookmark,
					  viewGroup, false);
			holder = new ContentViewHolder(this, v);
		} else {
			v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_module_360x165,
					  viewGroup, false);
			holder = new ContentViewHolder(this, v);
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

		viewHolder.itemView.invalidate();
		CKBaseFeedItem entry = this.feedItems.getFeedItem(position);

		if (!entry.contentType.equals("ad")) { // we don't have an AdViewHolder class instantiated, so check differently
			// The cast holds because every non-AD view type is built as a ContentViewHolder in
			// onCreateViewHolder.
			ContentViewHolder holder = (ContentViewHolder) viewHolder;

			String type = entry.contentType;
			// Capitalizes the item type, e.g. "video" becomes "Video"; the comparisons below use
			// these capitalized forms such as "Blog", "Photoshop" and "Pictofact".
			type = WordUtils.capitalize(type);

			// This is the default author text; the width check below may replace it with a
			// shortened one.
			String authorText = "By: " + entry.authors;
			String title = entry.title;
			// Only the &#39; entity is turned into an apostrophe; other entities show as-is.
			title = title.replaceAll("&#39;", "\'");
			holder.getTitleTv().setText(title);
			holder.getPubDateTv().setText(entry.pubDate);
			holder.getAuthorTv().setText(authorText);
			holder.getGradient().invalidate();

			// Show the formatted view count when one is provided; otherwise hide it, so a recycled
			// row does not keep the previous item's count
			if (!entry.views.equals("")) {
				String viewsText = Utils.getFormattedNumber(entry.views) + " views";
				holder.getAltViewsTv().setVisibility(View.VISIBLE);
				holder.getAltViewsTv().setText(viewsText);
				holder.getAltViewsTv().setTypeface(tfBold);
			} else {
				holder.getAltViewsTv().setVisibility(View.GONE);
			}

			holder.getTitleTv().setTypeface(tfBold);
			holder.getAuthorTv().setTypeface(tfReg);
			holder.getPubDateTv().setTypeface(tfReg);
			holder.getCategoryTv().setTypeface(tfBold);

			// Shorten the author text as necessary
			Point size = Utils.getDisplaySize(((AppCompatActivity) this.context).getWindowManager().getDefaultDisplay());
			int screenWidth = size.x;

			// TODO: The percent multiplier needs to scale on smaller devices
			int textWidth = (int) (screenWidth * 0.28f);

			// Strip some x and y padding from the available space
			textWidth -= 24;

			// Compute how much space should be allocated to the text, guessing a fixed width per character
			int allowableTextWidth = textWidth;
			String finalString = "";
			String authorString = "By: " + entry.authors;

			// Example: with 278 px allowed and a 40-character author string, 400 > 278, so len
			// counts down from 39 until 27 * 10 = 270 fits. The text becomes the first 27
			// characters plus "...". Strings that already fit keep the text set above.
			int guessedCharWidth = 10;
			if ((authorString.length() * guessedCharWidth) > allowableTextWidth) {
				int len = authorString.length() - 1;
				finalString = authorString;
				while ((len * guessedCharWidth) > allowableTextWidth) {
					len--;
					try {
						StringBuilder sb = new StringBuilder();
						// If the allowed width is zero or negative, len drops below zero,
						// substring throws, and the catch keeps the last finalString built.
						int i = Math.min(len, authorString.length() - 1);
						CharSequence subString = authorString.substring(0, i);
						sb.append(subString);
						sb.append("...");
						finalString = sb.toString();
					} catch (StringIndexOutOfBoundsException e) {
					}
				}

				holder.getAuthorTv().setText(finalString);
			}


			// Fresco Image
			String thumb_650x316 = entry.thumbs.get("650x316");
			String url = null;
			// Clears the recycled row's image first. The thumbnail is loaded only when it is
			// present, non-empty and not the literal text "null".
			holder.getImageIv().setImageURI(url);
			if (thumb_650x316 != null && !thumb_650x316.equals("null") && !thumb_650x316.equals("")) {
				Uri uri = Uri.parse(thumb_650x316);
				holder.getImageIv().setImageURI(uri);
			}

			// Determine the state of the bookmark icon for current content id.
			Boolean isFavorite = BookmarkManager.isFavorite(entry.contentId);
			CKImageButton btn;
			// bBookmark exists only in some layouts. On the expanded row it becomes INVISIBLE,
			// which keeps its space, and on other rows its tag holds the entry.
			if (holder.getbBookmark() != null) {
				btn = holder.getbBookmark();
				if (this.expandedPosition != position) {
					btn.setVisibility(View.VISIBLE);
					btn.setDefaultSVG(R.raw.bookmark_empty);
					btn.setActiveSVG(R.raw.bookmark_filled);
					btn.setFavorite(isFavorite);
					btn.setTag(entry);
				} else {
					btn.setVisibility(View.INVISIBLE);
				}
			}

			// Edit the Columnist Listing based on properties provided in request
			if (this.contentType.equals("columnists") && type.equals("Blog") && this.context.getClass() == CKListView.class) {
				// Load the avatar from the author data; cleared first so a recycled row never shows
				// the previous author's avatar when this entry has none
				holder.ivAvatar.setImageURI((Uri) null);
				if (entry.authorData != null && !entry.authorData.equals("")) {
					try {
						// authorData is expected to be a JSON array of author objects; an empty
						// array leaves the avatar cleared.
						JSONArray jsonArray = new JSONArray(entry.authorData);

						if (jsonArray.length() > 0) {
							JSONObject entry0 = jsonArray.getJSONObject(0);
							// Reads avatars["100"] of the first author; a missing key or malformed
							// JSON throws and leaves the avatar cleared.
							String avatar100 = ((JSONObject) entry0.get("avatars")).getString("100");

							Uri avatarUri = Uri.parse(avatar100);
							holder.ivAvatar.setImageURI(avatarUri);
						}
					} catch (JSONException e) {
					} catch (NullPointerException e) {
						// Only a NullPointerException is logged; a JSONException is dropped
						// quietly.
						Log.e("feedlog", "[RecyclerAdapter] onBindViewHolder() authorData ERROR: " + e.toString());
					}

				}

				// Set up the byline
				if (holder.tvByline != null) {
					holder.tvByline.setTypeface(this.tfReg);
					String byline = "By " + entry.authors;
					holder.tvByline.setText(byline);
				}

				// Remove the redundant author text
				holder.tvAuthor.setVisibility(View.GONE);
				if (holder.vAuthorDivider != null) {
					holder.vAuthorDivider.setVisibility(View.GONE);
				}
			}

			// Display the content type on the thumbnail for photoplasties and pictofacts outside their own listings
			holder.getCategoryTv().setVisibility(View.GONE); // inited to not visible by default

			// A label is shown only for a Photoshop or Photoplasty item outside the
			// "photoplasties" listing, or a Pictofact outside the "pictofacts" listing. Example: a
			// "photoshop" item in the "videos" listing gets the label "Photoplasty" from
			// getContentType.
			if ((this.contentType.equals("photoplasties") || (!type.equals("Photoshop") && !type.equals("Photoplasty"))) && (this.contentType.equals("pictofacts") || !type.equals("Pictofact"))) {
				// skip
			} else {
				holder.getCategoryTv().setText(this.getContentType(type));
				holder.getCategoryTv().setVisibility(View.VISIBLE);

				int rgbPrimary = this.context.getResources().getColor(R.color.listitem_category_blue);
				int rgbAlpha = 0;

				// Blue background with a corner radius of 40 and a zero-width stroke, so no border
				// is drawn.
				makeRoundCorner(rgbPrimary, 40, holder.getCategoryTv(), 0, rgbAlpha);
			}

			// Determine if video should be displayed
			holder.getVideoIv().setVisibility(View.GONE);
			// The button block runs for video items and for every row in the bookmarks listing,
			// but play and info are set up only for videos.
			if (type.equals("Video") || this.contentType.equals("bookmarks")) {
				if (type.equals("Video") && !this.contentType.equals("videos")) {
					holder.getVideoIv().setVisibility(View.VISIBLE);
					Utils.createSVGDrawable(this.context, holder.getVideoIv(), R.raw.play);
				}

				if (type.equals("Video")) {
					holder.getIbPlayButton().setDefaultSVG(R.raw.play);
					holder.getIbPlayButton().setTag(entry);

					holder.getIbInfoButton().setDefaultSVG(R.raw.info);
					holder.getIbInfoButton().setTag(entry);
				}

				// TODO: In bookmarks the buttons are null possibly (where they dont exist in xml)
				try {
					// Configure Comments button
					holder.getIbCommentsButton().setDefaultSVG(R.raw.comments);
					holder.getIbCommentsButton().setTag(entry);

					// Configure Share button
					holder.getIbShareButton().setDefaultSVG(R.raw.share);
					holder.getIbShareButton().setTag(entry);

					// Configure Bookmark button
					holder.getIbBookmarkButton().setDefaultSVG(R.raw.bookmark_empty);
					holder.getIbBookmarkButton().setActiveSVG(R.raw.bookmark_filled);
					holder.getIbBookmarkButton().setFavorite(isFavorite);
					holder.getIbBookmarkButton().setTag(entry);

					// Set YouTubeID for YouTube button
					holder.youtubeId = entry.youtubeId;
				} catch (NullPointerException e) {
					Log.e("feedlog", "[RecyclerAdapter] " + e);
				}
			}

			// Edit the Virals Listing based on properties provided in request
			if (!this.contentType.equals("viral")) {
				if (holder.tvViralCounter != null) {
					holder.tvViralCounter.setVisibility(View.GONE);
				}

				if (entry.isViral.equals("1") && holder.ivViral != null) {
					holder.ivViral.setVisibility(View.VISIBLE);
					Utils.createSVGDrawable(context, holder.ivViral, R.raw.viral);
				} else if (holder.ivViral != null) {
					holder.ivViral.setVisibility(View.GONE);
				}
			} else {
				holder.ivViral.setVisibility(View.GONE);

				if (holder.tvViralCounter != null) {
					// Rank shown in the viral listing: positions 0, 1, 2 show 1, 2, 3. From
					// position 3 on the number equals the position, so 3 shows 3 and 5 shows 5.
					int number = position + 1;
					if (position >= 3) {
						number = position;
					}
					holder.tvViralCounter.setText(String.valueOf(number));
					holder.tvViralCounter.setTypeface(tfBold);
					holder.tvViralCounter.setVisibility(View.VISIBLE);
					int rgbPrimary = this.context.getResources().getColor(R.color.virals_icon_red);
					int rgbAlpha = 0;

					// Red rounded badge, radius 15, with no border.
					makeRoundCorner(rgbPrimary, 15, holder.tvViralCounter, 0, rgbAlpha);
				}
			}

			// Expand the item is necessary
			if (holder.expandArea != null) {
				// Is this view the item that should be expanded
				if (this.expandedPosition == position) {
					holder.expandArea.setVisibility(View.VISIBLE);
				} else {
					holder.expandArea.setVisibility(View.GONE);
				}
			}

		}
	}

	@Override
	public void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder viewHolder) {
	}

	@Override
	public int getItemViewType(int position) {

		// Request the next page when the position is within a few items of the end of the feed
		this.checkPageScrollPosition(position);

		String contentType = this.feedItems.getFeedItem(position).contentType;
		// A missing type is treated as an article.
		if (contentType == null) {
			contentType = "article";
		}

		Type type;
		// "blog" maps to COLUMNIST, and "photoplasty" and "photoshop" share PHOTOPLASTY. Any other
		// type becomes BOOKMARK or ARTICLE depending on the host screen's title.
		switch (contentType) {
			case "video":
				type = Type.VIDEO;
				break;
			case "article":
				type = Type.ARTICLE;
				break;
			case "blog":
				type = Type.COLUMNIST;
				break;
			case "ad":
				type = Type.AD;
				break;
			case "photoplasty":
				type = Type.PHOTOPLASTY;
				break;
			case "photoshop":
				type = Type.PHOTOPLASTY;
				break;
			default:
				String reqType = "";
				try {
					// The title is read from CKListView; on a ClassCastException the context is
					// read as a ColumnistView instead.
					reqType = ((CKListView) this.context).getTitle().toString();
				} catch (ClassCastException e) {
					reqType = ((ColumnistView) this.context).getTitle().toString();
				}

				if (reqType.equals("Bookmarks")) {
					type = Type.BOOKMARK;
				} else {
					type = Type.ARTICLE;
				}
		}

		// View type ids are the enum ordinals, from AD = 0 through BOOKMARK = 5.
		// onCreateViewHolder compares against the same ordinals, so reordering the enum changes
		// the ids on both sides together.
		return type.ordinal();
	}

	@Override
	public int getItemCount() {
		// After clear the count is 0 until addContent supplies a new feed.
		return this.feedItems == null ? 0 : this.feedItems.getItemCount();
	}

	/**
	 * Only drops the reference; no change notification is sent from here.
	 */
	public void clear() {
		this.feedItems = null;
	}

	/**
	 * The first page is adopted as is. Later pages are appended item by item unless their content
	 * id matches an item already present. contentCount is captured before appending, so new items
	 * are checked only against the earlier items, not against each other. No change notification
	 * is sent from here.
	 */
	public void addContent(CKFeedContentObject newItems) {
		if (this.feedItems == null) {
			this.feedItems = newItems;
		} else {
			int contentCount = this.feedItems.getItemCount();
			int newCount = newItems.getItemCount();

			for (int i = 0; i < newCount; i++) {
				Boolean alreadyInFeed = false;
				for (int k = 0; k < contentCount; k++) {
					if (this.feedItems.getContentId(k).equals(newItems.getContentId(i))) {
						alreadyInFeed = true;
						break;
					}
				}

				if (!alreadyInFeed) {
					this.feedItems.addFeedItem(newItems.getFeedItem(i));
				}
			}
		}
	}

	/**
	 * Row kinds whose ordinals are used as RecyclerView view type ids.
	 */
	protected enum Type {
		AD,
		ARTICLE,
		COLUMNIST,
		VIDEO,
		PHOTOPLASTY,
		BOOKMARK
	}

	/**
	 * Videos toggle in-row expansion instead of opening a screen. Photoshop and photoplasty open
	 * the same screen, and "personalexperience" and all other types open article content along
	 * with the author banner.
	 */
	private void navigate(CKBaseFeedItem entry, int position) {
		String content_id = entry.contentId;
		String content_type = entry.contentType;
		String content_banner = entry.authorBanner;

		switch (content_type) {
			case "video": {
				// Tapping the expanded row collapses it; tapping any other video row moves the
				// expansion there.
				if (position != this.expandedPosition) {
					this.expand(position);
				} else {
					this.collapse();
				}
			}
			return;
			case "photoshop":
			case "photoplasty":
				Navigator.gotoPhotoplasty(this.context, content_id, entry.thumbs.get("650x316"));
				return;
			case "pictofact":
				Navigator.gotoPictofact(this.context, content_id, entry.thumbs.get("650x316"));
				return;
			case "personalexperience":
			default: {
				Navigator.gotoArticleContent(this.context, content_type, content_id, content_banner);
			}
		}
	}

	/**
	 * Never triggers for position 0 or for an empty feed. In CKListView the "flashback" and
	 * "viral" feeds never reload, "bookmarks" reloads through reloadBookmarkFeed, and other feeds
	 * through reloadFeed; a ColumnistView reloads its fragment. It runs on every view-type call
	 * inside the margin, so scrolling through the last rows can call reload several times.
	 */
	private void checkPageScrollPosition(int position) {
		if (position > 0) {
			if (this.feedItems.getItemCount() > 0) {
				int size = this.feedItems.getItemCount();
				int diff = size - position;
				if (diff <= RecyclerAdapter.RELOAD_MARGIN) {

					// Verify the context and request the next page from CKListView if necessary
					try {
						try {
							if (this.context.getClass() == CKListView.class) {
								if (!((CKListView) this.context).getCurrentFragment().getFeedNameIndex().equals("flashback") &&
										  !((CKListView) this.context).getCurrentFragment().getFeedNameIndex().equals("viral") &&
										  !((CKListView) this.context).getCurrentFragment().getFeedNameIndex().equals("bookmarks")) {
									((CKListView) this.context).getCurrentFragment().reloadFeed();
								} else if (((CKListView) this.context).getCurrentFragment().getFeedNameIndex().equals("bookmarks")) {
									((CKListView) this.context).getCurrentFragment().reloadBookmarkFeed();
								}
							} else if (this.context.getClass() == ColumnistView.class) {
								((ColumnistView) this.context).fragment.reloadFeed();
							}
						} catch (NullPointerException e) {
						}
					} catch (ClassCastException e) {
						Log.e("feedlog", e.toString());
					}
				}
			}
		}
	}

	/**
	 * Turns a capitalized item type into a display label, e.g. "Blog" becomes "Columnists".
	 * Unlisted types such as "Photoplasty" or "Pictofact" are returned unchanged.
	 */
	private String getContentType(String contentType) {
		String result = contentType;

		switch (contentType) {
			case "Video":
				result = "Videos";
				break;
			case "Blog":
				result = "Columnists";
				break;
			case "Article":
				result = "Articles";
				break;
			case "Photoshop":
				result = "Photoplasty";
				break;
			case "Personalexperience":
				result = "Personal Experience";
				break;
		}

		return result;
	}

	private void makeRoundCorner(int rgbPrimary, int corners, View v, int strokeWidth, int strokeColor) {
		GradientDrawable gdDefault = new GradientDrawable();
		gdDefault.setColor(rgbPrimary);
		gdDefault.setCornerRadius(corners);
		gdDefault.setStroke(strokeWidth, strokeColor);
		// Replaces the view's background with a solid rounded shape.
		v.setBackgroundDrawable(gdDefault);
	}

	/**
	 * notifyItemChanged only schedules a rebind, so by the time both rows bind, expandedPosition
	 * already holds the new value. The old row then collapses and the new one expands.
	 */
	private void expand(int position) {
		// Collapse the current item if it is not this one
		if (this.expandedPosition >= 0) {
			int prev = this.expandedPosition;
			this.notifyItemChanged(prev);
		}

		this.expandedPosition = position;
		this.notifyItemChanged(this.expandedPosition);
	}

	/**
	 * Reached from navigate only when the tapped row is the expanded one. The rebind scheduled for
	 * that row sees -1 and hides its expand area.
	 */
	private void collapse() {
		// Collapse the current view
		int prev = this.expandedPosition;
		this.notifyItemChanged(prev);
		this.expandedPosition = -1;
	}

	/**
	 * Looks up every view that any content layout might contain; fields whose id is absent from
	 * the inflated layout stay null, and onBindViewHolder null-checks some of them.
	 */
	static class ContentViewHolder extends RecyclerView.ViewHolder {

		private final RecyclerAdapter adapter;

		private final TextView tvTitle, tvAuthor, tvPubDate, tvAltViews, tvCategory, tvViralCounter;
		private final CKImageButton bBookmark;
		private final SimpleDraweeView ivImage, ivAvatar;
		private final ImageView ivViral, ivVideo;
		private final View vAuthorDivider, imgContainer;
		private final CKLinearGradient vGradient;
		private final TextView tvByline;
		private final ViewGroup expandArea;
		private final CKImageButton ibPlayButton, ibInfoButton, ibCommentsButton, ibShareButton, ibBookmarkButton;

		// Settings
		private final float PARALLAX_MODIFIER = 0.20f;

		// Video
		private String youtubeId;

		ContentViewHolder(final RecyclerAdapter adapter, View v) {
			super(v);

			this.adapter = adapter;

			// The click looks up the entry at the holder's current layout position. Ads and videos
			// in the bookmarks listing are ignored. Every exception is swallowed, including the
			// one thrown when the feed has been cleared.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						int position = getLayoutPosition();
						CKBaseFeedItem entry = adapter.feedItems.getFeedItem(position);
						String content_type = entry.contentType;
						if (!content_type.equals("ad") && !(content_type.equals("video") && adapter.contentType.equals("bookmarks"))) {
							adapter.navigate(entry, position);
						}
					} catch (Exception e) {
						// Ignore exception
					}
				}
			});

			this.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			this.tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
			this.vAuthorDivider = v.findViewById(R.id.vAuthorDivider); // Optional
			this.tvPubDate = (TextView) v.findViewById(R.id.tvPubDate);
			this.tvAltViews = (TextView) v.findViewById(R.id.tvAltViews);


			this.ivViral = (ImageView) v.findViewById(R.id.ivViral); // Optional
			this.ivImage = (SimpleDraweeView) v.findViewById(R.id.ivImage);
			this.ivVideo = (ImageView) v.findViewById(R.id.ivVideo);
			this.tvCategory = (TextView) v.findViewById(R.id.tvCategory);
			this.tvViralCounter = (TextView) v.findViewById(R.id.tvViralCounter);
			this.vGradient = (CKLinearGradient) v.findViewById(R.id.gradient);
			this.imgContainer = v.findViewById(R.id.ContentModule);
			this.bBookmark = (CKImageButton) v.findViewById(R.id.bBookmark);

			this.expandArea = (ViewGroup) v.findViewById(R.id.expandArea);

			this.ibPlayButton = (CKImageButton) v.findViewById(R.id.ibPlayButton);
			this.ibInfoButton = (CKImageButton) v.findViewById(R.id.ibInfoButton);
			this.ibCommentsButton = (CKImageButton) v.findViewById(R.id.ibCommentsButton);
			this.ibShareButton = (CKImageButton) v.findViewById(R.id.ibShareButton);
			this.ibBookmarkButton = (CKImageButton) v.findViewById(R.id.ibBookmarkButton);

			// For Columnists
			this.ivAvatar = (SimpleDraweeView) v.findViewById(R.id.ivAvatar);
			this.tvByline = (TextView) v.findViewById(R.id.tvByline);

			// The view's tag holds this holder.
			v.setTag(this);
		}

		void scrollImageView(int y) {
		}

		TextView getTitleTv() {
			return this.tvTitle;
		}

		TextView getAuthorTv() {
			return this.tvAuthor;
		}

		TextView getPubDateTv() {
			return this.tvPubDate;
		}

		TextView getAltViewsTv() {
			return this.tvAltViews;
		}

		TextView getCategoryTv() {
			return this.tvCategory;
		}

		SimpleDraweeView getImageIv() {
			return this.ivImage;
		}

		ImageView getVideoIv() {
			return this.ivVideo;
		}

		CKImageButton getbBookmark() {
			return this.bBookmark;
		}

		CKImageButton getIbPlayButton() {
			return this.ibPlayButton;
		}

		CKImageButton getIbInfoButton() {
			return this.ibInfoButton;
		}

		CKImageButton getIbCommentsButton() {
			return this.ibCommentsButton;
		}

		CKImageButton getIbShareButton() {
			return this.ibShareButton;
		}

		CKImageButton getIbBookmarkButton() {
			return this.ibBookmarkButton;
		}

		CKLinearGradient getGradient() {
			return this.vGradient;
		}

	}


	/**
	 * Ad rows only look up their views here; onBindViewHolder skips ad items and never fills them.
	 */
	private static class AdViewHolder extends RecyclerView.ViewHolder {
		private final TextView tvTitle, tvAuthor, tvPubDate;
		private final ImageView ivImage;
		private final LinearLayout adContent, contentModule;

		AdViewHolder(RecyclerAdapter adapter, View v) {
			super(v);
			this.ivImage = (ImageView) v.findViewById(R.id.ivImage);
			this.tvTitle = (TextView) v.findViewById(R.id.tvTitle);
			this.tvAuthor = (TextView) v.findViewById(R.id.tvAuthor);
			this.tvPubDate = (TextView) v.findViewById(R.id.tvPubDate);
			this.adContent = (LinearLayout) v.findViewById(R.id.ad_content);
			this.contentModule = (LinearLayout) v.findViewById(R.id.ContentModule);
			v.setTag(this);
		}

		LinearLayout getContentModule() {
			return this.contentModule;
		}

		ImageView getImageIv() {
			return this.ivImage;
		}

		TextView getTitleTv() {
			return this.tvTitle;
		}

		TextView getAuthorTv() {
			return this.tvAuthor;
		}

		TextView getPubDateTv() {
			return this.tvPubDate;
		}

		LinearLayout getAdContent() {
			return this.adContent;
		}
	}

}
