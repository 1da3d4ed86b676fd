/*
 * Immutable record of one caption's author name, avatar URL, caption text and score, all strings,
 * read by CraptionListAdapter when binding a row.
 */
package com.ralnozo.android.lite;

public class CraptionListItem {

    private String user_name;
    private String avatar;
    private String comment;
    private String score;

    public CraptionListItem(String user_name, String avatar, String comment, String score) {

        this.user_name = user_name;
        this.avatar = avatar;
        this.comment = comment;
        this.score = score;
    }

    public String getUsername() {
        return this.user_name;
    }

    public String getAvatar() {
        return this.avatar;
    }

    public String getComment() {
        return this.comment;
    }

    public String getScore() {
        return this.score;
    }
}
