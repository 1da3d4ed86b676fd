/*
 * Holds one row of the comment list: a comment, a reply or a per-comment footer row, told apart by
 * isChild and content_type. Vote counts, score and the expanded flag have setters so a row can be
 * updated in place; the other fields are fixed at construction.
 */
package com.ralnozo.android.lite;

import android.util.Log;

import java.util.List;

public class CommentsListItem {
	private String id;
	private String user_name;
	private String avatar;
	private String date_published;
	private String comment;
	private String votes_up;
	private String votes_down;
	private String score;
	/**
	 * Element type is whatever the caller passes; the reference is stored as given.
	 */
	private List<?> children;
	/**
	 * Boxed flags: the adapter unboxes getIsChild in an if, so a null isChild would throw there.
	 */
	private Boolean hasChildren;
	private Boolean isChild;
	private String content_type;
	private Boolean expanded;

	public CommentsListItem(String id, String user_name, String avatar,
			String date_published, String comment, String votes_up, String votes_down,
			String score, List<?> children, Boolean hasChildren, Boolean isChild,
			String content_type, Boolean expanded) {
		this.id = id;
		this.user_name = user_name;
		this.avatar = avatar;
		this.date_published = date_published;
		this.comment = comment;
		this.votes_up = votes_up;
		this.votes_down = votes_down;
		this.score = score;
		this.children = children;
		this.hasChildren = hasChildren;
		this.isChild = isChild;
		this.content_type = content_type;
		this.expanded = expanded;
		
		// content_type must not be null, since equals is called on it here; rows of type "footer"
		// are logged with their id.
		if(this.content_type.equals("footer"))
			Log.d("ckdebug", "[CommentsListItem] FOOTER ID = " + id);
	}

	public String getId() {
		return id;
	}
	
	public String getContentType() {
		return content_type;
	}

	public String getUsername() {
		return user_name;
	}

	public String getAvatar() {
		return avatar;
	}
	
	public String getDatePublished(){
		return date_published;
	}

	public String getComment() {
		return comment;
	}

	public String getVotesUp() {
		return votes_up;
	}
	
	public void setVotesUp(String count) {
		votes_up = count;
	}

	public String getVotesDown() {
		return votes_down;
	}
	
	public void setVotesDown(String count) {
		votes_down = count;
	}

	public String getScore() {
		return score;
	}

	public void setScore(String score) {
		this.score = score;
	}
	
	public List<?> getChildren() {
		return children;
	}

	public Boolean getHasChildren() {
		return hasChildren;
	}
	
	public Boolean getIsChild() {
		return isChild;
	}
	
	public Boolean getExpanded(){
		return expanded;
	}
	
	public void setExpanded(Boolean expand){
		expanded = expand;
	}
	
}
