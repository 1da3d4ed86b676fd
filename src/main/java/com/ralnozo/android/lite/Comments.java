/*
 * Shows a paged, threaded list of user comments for one piece of content and lets the user post
 * comments, reply, vote and change the sort order. onCreate reads the content id, type and URL
 * from the launching intent and binds a RecyclerView adapter to the shared commentsList. onStart
 * empties that list and calls refreshFeed; CKFeed returns each page through downloadListener to
 * setCommentsFeedContent, which flattens comments and their replies into the list. Comment, reply
 * and vote requests go through CKCrackedConnect with a Handler whose msg.arg1 of 1 means success,
 * leading to a reload, a vote record in the SQLite helper, or a failure dialog.
 */
package com.ralnozo.android.lite;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralnozo.android.CKBannerAdProvider;
import com.ralnozo.android.CKCrackedConnect;
import com.ralnozo.android.CKDialogManager;
import com.ralnozo.android.CKDownloadListener;
import com.ralnozo.android.CKFeed;
import com.ralnozo.android.CKFeedContentObject;
import com.ralnozo.android.CKSQLiteOpenHelper;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Comments extends AppCompatActivity implements CKDownloadListener, View.OnClickListener {
	/**
	 * Local record of up and down votes keyed by content id and comment id. It is created only in
	 * onCreate and closed in onStop.
	 */
	public CKSQLiteOpenHelper dbHelper;
	public String content_id;
	public String title;
	public String pubDate;
	public String author;
	/**
	 * Set in onCreate to forward a chosen sort index to sortCommentsBy.
	 */
	public DialogCallback callback;
	/**
	 * Latest non-empty page received. reloadFeed reads its total.
	 */
	public CommentsContentObject commentsContent;
    private CKFeed feed;
    private String content_type;
    private String contentUrl;
    private RecyclerView recyclerView;
	private LinearLayoutManager mLayoutManager;
    private CommentsRecyclerAdapter adapter;
    /**
     * Flat list behind the adapter: top-level comments, each followed by its reply items. The
     * adapter was built over this instance, so the list is only cleared and changed in place,
     * never replaced.
     */
    private List<CommentsListItem> commentsList = new ArrayList<CommentsListItem>();
    /**
     * Blocks overlapping feed requests. refreshFeed sets it, and only setCommentsFeedContent
     * clears it, including when the result is null.
     */
    private boolean refreshing = false;
    /**
     * Id of the last top-level comment on the most recent page, sent as last_id with the next
     * request. resetList does not clear it.
     */
    private String last_id = "";
    /**
     * Zero-based page sent with each request. reloadFeed increments it and resetList sets it back
     * to 0.
     */
    private int currentPage = 0;
    /**
     * Sort key sent to the server: "date", "votes" or "user". getOrderedById maps it to dialog
     * index 0, 1 or 2.
     */
    private String orderBy = "date";
	/**
	 * Holder of the last tapped reply or vote button. sendReply takes the parent comment id from
	 * it, so a reply must be started through onClick.
	 */
	private CommentsRecyclerAdapter.CommentViewHolder holder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		{
			Context context = getApplication();
			// Uses the stored orientation preference, defaulting to sensor-driven. onResume
			// repeats this so a changed preference applies on return.
			int screenMode = Prefs.get(context).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setRequestedOrientation(screenMode);
		}

		setContentView(R.layout.comments_list);

        // Get a support ActionBar corresponding to this Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_drawer);
        // Attempt to set the action bar as the ToolBarActionBar
        try {
            // A failure here is swallowed; the null check below then leaves the action bar
            // untouched.
            setSupportActionBar(toolbar);
        } catch (Exception e) {
        }


        // Enable the Up button
        ActionBar actionbar = getSupportActionBar();
        if(actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);

            //Hide the title
            actionbar.setDisplayShowTitleEnabled(false);
        }


        this.recyclerView = (RecyclerView) findViewById(R.id.commentsRecyclerView);
        this.mLayoutManager = new LinearLayoutManager(this);
        this.mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(this.mLayoutManager);
        adapter = new CommentsRecyclerAdapter(this, commentsList);
        recyclerView.setAdapter(adapter);

        // The sort dialog reports the chosen index 0–2, which is passed to sortCommentsBy.
        this.callback = new DialogCallback() {
			@Override
			public void callbackCall(int sortOrder) {
				sortCommentsBy(sortOrder);
			}
		};

		Intent sender = getIntent();
        // The launching intent must carry extras; content_id and content_type go into every feed,
        // comment and vote request.
        this.content_id   = sender.getExtras().getString("content_id");
        this.content_type = sender.getExtras().getString("content_type");
        this.contentUrl   = sender.getExtras().getString("content_url");

		this.title = sender.getExtras().getString("title");
		// Stored with the "By: " prefix already attached for display.
		this.author = "By: " + sender.getExtras().getString("author");
		this.pubDate = sender.getExtras().getString("pubDate");

		this.feed = new CKFeed();
		this.dbHelper = new CKSQLiteOpenHelper(getApplicationContext());

		// Ads run only when Utils.app_ad is set. The provider singleton is pointed at this
		// activity before each lifecycle event is reported.
		if (Utils.app_ad) {
			CKBannerAdProvider.getInstance().setContextClass(this);
			CKBannerAdProvider.getInstance().onEvent("onCreate");
		}
	}

	@Override
	public void onStart() {
		super.onStart();			
		// Every start discards the shown rows and fetches again from page 0 with the current
		// orderBy.
		resetList();
		refreshFeed();

		String flurryKey = getResources().getString(R.string.flurry_key);
		// Crash capture and logging are off. A session resumed within 5000 ms counts as the same
		// session.
		FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder()
			.withCaptureUncaughtExceptions(false)
			.withLogEnabled(false)
			.withContinueSessionMillis(5000);
		flurryBuilder.build(this,flurryKey);
		
		Map<String,String> params = new HashMap<String,String>();
		params.put("content type", "Comments");
		Utils.logEvent("LIST_VIEW",params);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		{
			Context context = getApplication();
			int screenMode = Prefs.get(context).getInt("SCREEN_ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			setRequestedOrientation(screenMode);
		}
		Utils.validateSession(this);
		if (Utils.app_ad) {
			CKBannerAdProvider.getInstance().setContextClass(this);
			CKBannerAdProvider.getInstance().onEvent("onResume");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (Utils.app_ad) {
			CKBannerAdProvider.getInstance().onEvent("onPause");
		}
	}

	@Override
	public void onStop() {
		super.onStop();			
		this.dbHelper.close();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed () {
        // Finishes the activity, then replaces its exit animation with a slide out to the bottom.
        supportFinishAfterTransition();
        overridePendingTransition(0, R.anim.slide_out_bottom);
	}

    @Override
    public boolean onSupportNavigateUp() {
        overridePendingTransition(0, R.anim.slide_out_bottom);
        return true;
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.menu_comments, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item != null) {
			if (item.getItemId() == android.R.id.home) {
				supportFinishAfterTransition();
				// Returning false reports the Up press as not consumed after the activity has been
				// told to finish.
				result = false;
			}
			else if (item.getItemId() == R.id.menu_sort) {
				// The current order's index preselects the option in the sort dialog.
				CKDialogManager.showSortDialog(this, getOrderedById());
			}
			else if (item.getItemId() == R.id.menu_add_comment) {
				showAddCommentDialog();
			}
			else {
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) { 	    
	    return true; 
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bReply) {
			// Buttons carry their CommentViewHolder as the view tag. Storing it in holder is what
			// lets sendReply find the parent comment later.
			holder = (CommentsRecyclerAdapter.CommentViewHolder) v.getTag();
            final String username = holder.tvUserName.getText().toString();
			showReplyDialog(username);
		}
		else if (v.getId() == R.id.bVoteUp) {
			// Disabled before the request so a second tap cannot send another vote for the same
			// row.
			v.setEnabled(false);
			ImageView img = (ImageView) v.findViewById(R.id.ivThumbsUp);
			// grey out the thumb once voted
			img.setColorFilter(0xFF999999);
			this.holder = (CommentsRecyclerAdapter.CommentViewHolder) v.getTag();
			// 1 means an up-vote and -1 a down-vote, here and in vote, sendVote and updateVoteDB.
			vote(this.holder.id, 1);
		}
		else if (v.getId() == R.id.bVoteDown) {
			v.setEnabled(false);
			ImageView img = (ImageView) v.findViewById(R.id.ivThumbsDown);
			img.setColorFilter(0xFF999999);
			this.holder = (CommentsRecyclerAdapter.CommentViewHolder) v.getTag();
			vote(this.holder.id, -1);
		}
		else if (v.getId() == R.id.bFAB) {
			showAddCommentDialog();
		}
		else if (v.getId() == R.id.bShowReplies) {
			Button btn = (Button) v.findViewById(R.id.bShowReplies);
			if(btn != null) {
				// The tag holds the comment's id. Its row in commentsList, whichever page it came
				// from, holds the shown state and the replies.
				int index = 0;
				while (commentsList.get(index).getIsChild() || !commentsList.get(index).getId().equals(btn.getTag())) index++;
				// The new state is the inverse of the stored flag. It is written to the list item
				// so a rebind shows the matching state.
				CommentsListItem item = commentsList.get(index);
				Boolean newState = !item.getExpanded();
				item.setExpanded(newState);
				if(newState) {
					addRepliesForItemAtPosition(index);
					btn.setText("Hide Replies");
				}
				else {
					removeRepliesForItemAtPosition(index);
					btn.setText("Show Replies");
				}
			}

		}
	}

	/**
	 * Checks run in order: login, then vote permission, then the local record. If the chosen
	 * direction already shows a nonzero count, the no-more-votes dialog appears instead of a
	 * request. Example: stored voteUp 1 and voteDown 0 refuses an up-vote but sends a down-vote.
	 * With no stored record, the vote is always sent.
	 */
	private void vote(String comment_id, int vote) {
		if (!Utils.isLoggedIn) {
			CKDialogManager.showCommentLoginDialog(this, this.getString(R.string.comments_login_to_vote));
		}
		else if (!Utils.app_vote_comment) {
			CKDialogManager.showCommentSubscribeDialog(this, this.getString(R.string.comments_no_subscription));
		}
		else {
			Map votes = this.dbHelper.getVotes(content_id, comment_id);
			Boolean submitVote = true;
			if (votes != null) {
				// A missing key counts as 0.
				int voteUp		= (votes.get("voteUp") == null)		? 0 : (Integer) votes.get("voteUp");
				int voteDown	= (votes.get("voteDown") == null)	? 0 : (Integer) votes.get("voteDown");
				if ((vote == 1 && voteUp == 0) || (vote == -1 && voteDown == 0)) {
					submitVote = true;
				}
				else {
					submitVote = false;
				}
			}
			
			if (submitVote) {
				sendVote(comment_id, vote);
			}
			else {
				showNoVoteDialog();
			}
			
		}
	}

	/**
	 * An empty comment is ignored. Otherwise it is posted with a null parent, so it is top-level.
	 * On success the order is forced back to "date" and the list is reloaded from page 0. On
	 * failure, error_message from the JSON body is shown; if the body cannot be parsed or lacks
	 * that key, the error is only logged.
	 */
	public void sendComment(String comment) {
		if (comment.length() != 0) {
			Handler handler = new Handler(new Handler.Callback() {
				@Override
		        public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						orderBy = "date";
						resetList();
						refreshFeed();
						showMessage(getResources().getString(R.string.comments_success));
					}
					else {
						if (msg.obj != null) {
							try {
								JSONObject json = new JSONObject(msg.obj.toString());
								showCommentFailureDialog(json.get("error_message").toString());
							}
							catch (Exception e) {
								Log.e("ckdebug", "handleMessage Exception: " + e.toString());
							}
						}
						else {
							showCommentFailureDialog("Server Error.");
						}
					}
					return true;
		        }
			});

			CKCrackedConnect conn = new CKCrackedConnect(getApplication(), handler);
			conn.addComment(content_type, content_id, null, comment);
		}
	}
	
	/**
	 * Same flow as sendComment, but the parent id comes from holder and the current orderBy is
	 * kept on reload.
	 */
	public void sendReply(String reply) {
		if (reply.equals("") || reply.length() == 0) { 
		}
		else {
			Handler handler = new Handler(new Handler.Callback() {
				@Override
		        public boolean handleMessage(Message msg) {
					if (msg.arg1 == 1) {
						resetList();
						refreshFeed();
						showMessage(getResources().getString(R.string.comments_reply_success));
					}
					else {
						if (msg.obj != null) {
							try {
								JSONObject json = new JSONObject(msg.obj.toString());
								showCommentFailureDialog(json.get("error_message").toString());
							}
							catch (Exception e) {
								Log.e("ckdebug", "handleMessage Exception: " + e.toString());
							}
						}
						else {
							showCommentFailureDialog("Server Error.");
						}
					}
					return true;
		        }
			});
			// The parent is the comment whose reply button was tapped last.
			String parentId = holder.id;
			CKCrackedConnect conn = new CKCrackedConnect(getApplication(), handler);
			conn.addComment(this.content_type, this.content_id, parentId, reply);
		}
		
	}

	/**
	 * Builds the request from the shared paging state: page, order_by and last_id. Calls made
	 * while a request is pending are dropped, not queued.
	 */
	private void refreshFeed() {
		if (!this.refreshing) {
			this.refreshing = true;
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("action", "get");
            map.put("content_type", this.content_type);
            map.put("content_id", this.content_id);
            map.put("page", String.valueOf(this.currentPage));
            map.put("order_by", this.orderBy);
            map.put("last_id", this.last_id);
            map.put("profanity", "false");
            map.put("format", "json");

            feed.get(this, this, "comments", map, "no-cache");
		}
	}
	
	/**
	 * Fetches the next page only when idle and when the list holds fewer rows than the server
	 * total. Example: total "45" with 30 rows shown increments currentPage and fetches. Reply rows
	 * count toward the size. commentsContent must already hold a page.
	 */
	public void reloadFeed() {
		if (!this.refreshing && (this.commentsList.size() < Integer.parseInt(this.commentsContent.getTotal()))) {
			this.currentPage++;
			refreshFeed();
		}
    }

	@Override
	public void downloadListener(CKFeedContentObject feedobj) {
		Log.d("ckdebug", "Comments.downloadListener");
		setCommentsFeedContent((CommentsContentObject) feedobj);
	}

 	   /**
 	    * A null result only clears refreshing. An empty page keeps the previous commentsContent
 	    * and shows a toast. Otherwise every comment is added, followed by all its children when
 	    * getHasChildren is true, and the result is appended after the existing rows. Example: two
 	    * comments, the first with three children, append five rows and set last_id to the second
 	    * comment's id.
 	    */
 	   private void setCommentsFeedContent(CommentsContentObject content) {
		if (content == null) {
			this.refreshing = false;
			Log.e("ckdebug", "content = null");
		}
		else {
			int numUserComments = content.getItemCount();
			Log.d("ckdebug", "USER COMMENTS: " + numUserComments);
			if (numUserComments > 0) {
				this.commentsContent = content;

                List<CommentsListItem> listOfComments = new ArrayList<CommentsListItem>();
				for(int i = 0; i < numUserComments; i++) {
                    listOfComments.add(new CommentsListItem(content.getCommentId(i),
                                                            content.getAuthor(i),
                                                            content.getThumbUrl(i),
                                                            content.getPublishDate(i),
                                                            content.getComment(i),
                                                            content.getVotesUp(i),
                                                            content.getVotesDown(i),
                                                            content.getScore(i),
                                                            content.getChildren(i),
                                                            content.getHasChildren(i),
                                                            content.getIsChild(i),
                                                            content.getContentType(i),
                                                            content.getShowChildren(i)));
					if(content.getHasChildren(i)) {
						int numChildren = content.getChildren(i).size();
						for(int c = 0; c < numChildren; c++) {
							HashMap<String, String> child = content.getChildParams(i, c);
                            // Reply rows get an empty child list, hasChildren false, isChild true
                            // and showChildren false, so they cannot expand further.
                            listOfComments.add(new CommentsListItem(child.get("commentId"),
                                    child.get("author"),
                                    child.get("thumbUrl"),
                                    child.get("publishDate"),
                                    child.get("comment"),
                                    child.get("votesUp"),
                                    child.get("votesDown"),
                                    child.get("score"),
                                    new ArrayList<HashMap<String,String>>(),
                                    Boolean.valueOf(false),
                                    Boolean.valueOf(true),
                                    child.get("contentType"),
                                    Boolean.valueOf(false)
                                    ));

						}
					}

					if (i == numUserComments - 1) {
						this.last_id = String.valueOf(content.getCommentId(i));
					}
				}
                this.commentsList.addAll(listOfComments);
                adapter.notifyDataSetChanged();
				if (Utils.app_ad) {
					// The banner uses the first comment's content type and id from this page.
					CKBannerAdProvider.getInstance().showBanner(R.id.banner_ad_container, R.id.main, this.contentUrl, content.getContentType(0), content.getContentId(0));
				}
			}
			else {
				if (this.orderBy.equals("user")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMessage(getString(R.string.comments_no_content_you));
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showMessage(getString(R.string.no_content));
						}
					});
				}
			}
			this.refreshing = false;
		}
	}

    /**
     * Builds reply rows from the children of the comment at row i and inserts them right after
     * row i. Example: i = 2 with three children adds rows 3, 4 and 5, and the row that was at 3
     * moves to 6.
     */
    private void addRepliesForItemAtPosition(int i) {
        List<CommentsListItem> listOfComments = new ArrayList<CommentsListItem>();
        List<?> children = commentsList.get(i).getChildren();
        int numChildren = children.size();
        for (int c = 0; c < numChildren; c++) {
            HashMap<String, String> child = (HashMap<String, String>) children.get(c);
            listOfComments.add(new CommentsListItem(child.get("commentId"),
                    child.get("author"),
                    child.get("thumbUrl"),
                    child.get("publishDate"),
                    child.get("comment"),
                    child.get("votesUp"),
                    child.get("votesDown"),
                    child.get("score"),
                    new ArrayList<HashMap<String, String>>(),
                    Boolean.valueOf(false),
                    Boolean.valueOf(true),
                    child.get("contentType"),
                    Boolean.valueOf(false)
            ));
        }
        commentsList.addAll(i+1,listOfComments);
        adapter.notifyDataSetChanged();
    }

    private void removeRepliesForItemAtPosition(int i) {
        Log.d("ckdebug", "removeRepliesForItemAtPosition: " + i);
        int numChildren = commentsList.get(i).getChildren().size();
        Log.d("ckdebug", "removing " + numChildren + " replies");
        // Removes from the highest index down to i + 1, so each removal leaves the remaining
        // target indices in place. Example: i = 2 with three children removes 5, 4, then 3.
        for(int c = i + numChildren; c > i; c--) {
            commentsList.remove(c);
        }
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(i);
    }

    /**
     * The vote is always sent with comment type "comment". On success the vote is recorded
     * locally. On failure, error_message has its leading [" and trailing "] stripped before being
     * shown. An unparsable body is only logged and no dialog appears.
     */
    private void sendVote(String comment_id, final int vote) {
        final String comment_type = "comment";
        final String commentId = comment_id;
		Handler handler = new Handler(new Handler.Callback() {
			@Override
	        public boolean handleMessage(Message msg) {
				if (msg.arg1 == 1) {
					updateVoteDB(commentId, vote, msg.arg1, "");
				}
				else {
					if (msg.obj != null) {
						try {
							JSONObject json = new JSONObject(msg.obj.toString());
							updateVoteDB(commentId, vote, msg.arg1, json.get("error_message").toString().replace("[\"", "").replace("\"]", ""));
						}
						catch (Exception e) {
							Log.e("ckdebug", "handleMessage Exception: " + e.toString());
						}
					}
					else {
						updateVoteDB(commentId, vote, msg.arg1, "Server Error.");
					}
				}
				return true;
	        }
		});
		CKCrackedConnect conn = new CKCrackedConnect(getApplication(), handler);
		conn.addVote(this.content_type, this.content_id, comment_type, comment_id, vote);
	}
	
	/**
	 * A result other than 1 shows the error dialog and stores nothing. On success, only the voted
	 * direction is set to 1 and the other count is kept. Example: a stored up 0, down 1 record
	 * plus an up-vote becomes update(..., 1, 1). A direction already at 1 is left unchanged. With
	 * no record, a new row is inserted.
	 */
	private void updateVoteDB(String comment_id, int vote, int result, String msg) {
		if (result != 1) {
			showVoteErrorDialog(msg);
		}
		else {
			Map votes = this.dbHelper.getVotes(this.content_id, comment_id);
			if (votes != null) {
				int voteUp		= (votes.get("voteUp") == null)		? 0 : (Integer) votes.get("voteUp");
				int voteDown	= (votes.get("voteDown") == null)	? 0 : (Integer) votes.get("voteDown");
				if (vote == 1 && voteUp == 0) {
					this.dbHelper.update(this.content_id, comment_id, 1, voteDown);
				}
				else if (vote == -1 && voteDown == 0) {
					this.dbHelper.update(this.content_id, comment_id, voteUp, 1);
				}
			}
			else {
				if (vote == 1) {
					this.dbHelper.insert(this.content_id, comment_id, 1, 0);
				}
				else if (vote == -1) {
					this.dbHelper.insert(this.content_id, comment_id, 0, 1);
				}
			}
            updateCommentListItem(comment_id, vote);
			showMessage(getResources().getString(R.string.comments_vote_success));
		}
	}
	
	/**
	 * Adds the vote to the first row whose id matches, to its up or down count and its score,
	 * and rebinds that row.
	 */
	private void updateCommentListItem(String commentId, int vote) {
        int size = commentsList.size();
        for(int i = 0; i < size; i++) {
            CommentsListItem item = commentsList.get(i);
            if(item.getId().equals(commentId))
            {
                if (vote == 1) {
                    item.setVotesUp(String.valueOf(Integer.parseInt(item.getVotesUp()) + 1));
                } else {
                    item.setVotesDown(String.valueOf(Integer.parseInt(item.getVotesDown()) + 1));
                }
                item.setScore(String.valueOf(Integer.parseInt(item.getScore()) + vote));
                adapter.notifyItemChanged(i + 1); // row 0 is the header
                break;
            }
        }
	}

    /**
     * Only the page and rows are reset. orderBy and last_id keep their values for the next
     * refreshFeed.
     */
    private void resetList() {
        this.currentPage = 0;
        this.commentsList.clear();
        adapter.notifyDataSetChanged();
    }

	private void sortCommentsBy(int sortOrder) {
		String newOrder = "";
        // Sorting by the user's own comments requires login; otherwise a login prompt appears and
        // nothing changes. Any other index leaves newOrder empty, which differs from every current
        // order and so triggers a reload with an empty order_by.
        switch (sortOrder) {
            case 0:
                newOrder = "date";
                break;
            case 1:
                newOrder = "votes";
                break;
            case 2:
                if (!Utils.isLoggedIn) {
                    CKDialogManager.showCommentLoginDialog(this, this.getString(R.string.comments_login_to_sort));
                    return;
                } else {
                    newOrder = "user";
                }
                break;
        }

		// Choosing the current order again does not reload.
		if (!newOrder.equals(this.orderBy)) {
			this.orderBy = newOrder;
			resetList();
			refreshFeed();
		}
		
	}
	
	/**
	 * Any order not listed maps to 0.
	 */
	private int getOrderedById() {
		int id = 0;
		switch(this.orderBy) {
			case("date"): id = 0; break;
			case("votes"): id = 1; break;
			case("user"): id = 2; break;
		}
		return id;
	}
	
	/**
	 * Only logged-in users get the reply dialog; others get a login prompt with the comment-login
	 * text.
	 */
	private void showReplyDialog(String username) {
		if (Utils.isLoggedIn) {
			CKDialogManager.showReplyDialog(this, username);
		}
		else {
			CKDialogManager.showCommentLoginDialog(this, this.getString(R.string.comments_login_to_comment));
		}
	}

	private void showAddCommentDialog() {
		if (Utils.isLoggedIn) {
			CKDialogManager.showCommentDialog(this);
		}
		else {
			CKDialogManager.showCommentLoginDialog(this, this.getString(R.string.comments_login_to_comment));
		}
	}
	
	private void showNoVoteDialog() {
		CKDialogManager.showNoMoreVotesDialog(this);
	}
	
	private void showVoteErrorDialog(String msg) {
		// null becomes an empty string before reaching the dialog.
		CKDialogManager.showVoteErrorDialog(this, (msg == null) ? "" : msg);
	}
	
	private void showCommentFailureDialog(String msg) {
		CKDialogManager.showCommentFailureDialog(this, (msg == null) ? "" : msg);
	}
	
	/**
	 * Posts the toast to the UI thread using the application context, so Handler callbacks and
	 * feed callbacks can call it from any thread.
	 */
	private void showMessage(String msg) {
		final Context context = getApplicationContext();
		final String text = msg;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});

	}

    /**
     * Receives the sort index chosen in the sort dialog.
     */
    public interface DialogCallback {
		void callbackCall(int sortOrder);
	}
}
