/*
 * Keeps one row of up and down vote counts per content ID and comment ID in a local SQLite table.
 * The constructor opens a writable database, and insert, update and getVotes reopen it if it has
 * been closed. A count of 0 is treated as not given: insert and update write only the nonzero
 * counts and do nothing when both are 0.
 */
package com.ralnozo.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class CKSQLiteOpenHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "crackedlite";
    private static final String DATABASE_TABLE_NAME = "votes";
    private static final String COLUMN_CONTENT_ID = "contentId";
    private static final String COLUMN_COMMENT_ID = "commentId";
    private static final String COLUMN_VOTE_UP = "voteUp";
    private static final String COLUMN_VOTE_DOWN = "voteDown";

    /**
     * onUpgrade only logs, so raising this number leaves the table unchanged.
     */
    private static final int DATABASE_VERSION = 2;
    /**
     * One row per contentId and commentId, so INSERT OR REPLACE replaces an existing vote row.
     */
    private static final String DATABASE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_NAME
            + " (" + COLUMN_CONTENT_ID + " TEXT, " + COLUMN_COMMENT_ID + " TEXT, " + COLUMN_VOTE_UP + " INT(3), " + COLUMN_VOTE_DOWN + " INT(3), UNIQUE ("
            + COLUMN_CONTENT_ID + ", " + COLUMN_COMMENT_ID + "))";

    public CKSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate when the database is new.
        this.db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        this.db.execSQL(DATABASE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("ckdebug", "CKSQLiteOpenHelper.onUpgrade(): newVersion=" + newVersion);
    }

    public void insert(String contentId, String commentId, int voteUp, int voteDown) {
        if (this.db != null) {
            if (!this.db.isOpen()) {
                this.db = this.getWritableDatabase();
            }

            // String.valueOf turns a null ID into the text "null" instead of binding null.
            String contentArg = String.valueOf(contentId);
            String commentArg = String.valueOf(commentId);

            // A subquery copies the other count from the stored row with the same commentId, so
            // INSERT OR REPLACE keeps that count when it replaces the whole row on the UNIQUE
            // pair. With no such row the subquery gives NULL. Example: a stored (c1, k1, 1, 0)
            // followed by insert(c1, k1, 0, 1) leaves (c1, k1, 1, 1).
            if (voteUp != 0 && voteDown == 0) {
                this.db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_NAME + " (" +
                        COLUMN_CONTENT_ID + "," + COLUMN_COMMENT_ID + "," + COLUMN_VOTE_UP + "," + COLUMN_VOTE_DOWN + ") VALUES (?,?," +
                        voteUp + ",(SELECT " + COLUMN_VOTE_DOWN + " FROM " + DATABASE_TABLE_NAME +
                        " WHERE " + COLUMN_COMMENT_ID + " = ?" +"))",
                        new Object[]{contentArg, commentArg, commentArg});
            } else if (voteUp == 0 && voteDown != 0) {
                this.db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_NAME + " (" +
                        COLUMN_CONTENT_ID + "," + COLUMN_COMMENT_ID + "," + COLUMN_VOTE_UP + "," + COLUMN_VOTE_DOWN + ") VALUES (?,?,(SELECT " +
                        COLUMN_VOTE_UP + " FROM " + DATABASE_TABLE_NAME +
                        " WHERE " + COLUMN_COMMENT_ID + " = ?)," + voteDown +  ")",
                        new Object[]{contentArg, commentArg, commentArg});
            } else if (voteUp != 0 && voteDown != 0) {
                // Both counts are given, so the row is written outright.
                this.db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_NAME + " (" +
                        COLUMN_CONTENT_ID + "," + COLUMN_COMMENT_ID + "," + COLUMN_VOTE_UP + "," + COLUMN_VOTE_DOWN +") VALUES (?,?," +
                        voteUp + "," + voteDown +  ")",
                        new Object[]{contentArg, commentArg});
            }
        }
    }
    
    /**
     * Rows are matched by commentId alone, and their contentId is rewritten too. With no matching
     * row, nothing is written.
     */
    public void update(String contentId, String commentId, int voteUp, int voteDown) {
        if (this.db != null) {
            if (!this.db.isOpen()) {
                this.db = this.getWritableDatabase();
            }

            ContentValues cv = new ContentValues();
            cv.put(COLUMN_CONTENT_ID, contentId);
            cv.put(COLUMN_COMMENT_ID, commentId);

            // Example: update(c1, k1, 1, 0) sets voteUp to 1 and leaves the stored voteDown as it
            // is.
            if (voteUp != 0 && voteDown == 0) {
                cv.put(COLUMN_VOTE_UP, voteUp);
                this.db.update(DATABASE_TABLE_NAME, cv, COLUMN_COMMENT_ID + " = ?", new String[]{commentId});
            } else if (voteUp == 0 && voteDown != 0) {
                cv.put(COLUMN_VOTE_DOWN, voteDown);
                this.db.update(DATABASE_TABLE_NAME, cv, COLUMN_COMMENT_ID + " = ?", new String[]{commentId});
            } else if (voteUp != 0 && voteDown != 0) {
                cv.put(COLUMN_VOTE_UP, voteUp);
                cv.put(COLUMN_VOTE_DOWN, voteDown);
                this.db.update(DATABASE_TABLE_NAME, cv, COLUMN_COMMENT_ID + " = ?", new String[]{commentId});
            }
        }
    }

    /**
     * Returns null when no row matches or the query throws NullPointerException or
     * IllegalStateException. Otherwise it returns the four column names mapped to Integers. Both
     * IDs must parse as integers, or Integer.valueOf throws NumberFormatException.
     */
    public Map getVotes(String contentId, String commentId) {
        Map<String, Integer> votes = null;
        if (!this.db.isOpen()) {
            this.db = this.getWritableDatabase();
        }

        Cursor c;
        try {
            c = this.db.rawQuery("SELECT * FROM " + DATABASE_TABLE_NAME +  " WHERE " +
                    COLUMN_CONTENT_ID + " = ? AND " + COLUMN_COMMENT_ID + " = ?",
                    new String[]{String.valueOf(contentId), String.valueOf(commentId)});
        } catch (NullPointerException | IllegalStateException e) {
            return votes;
        }

        if (c.moveToFirst()) {
            int fieldNumberUp = c.getColumnIndex(COLUMN_VOTE_UP);
            int fieldNumberDown = c.getColumnIndex(COLUMN_VOTE_DOWN);
            int vote_up = c.getInt(fieldNumberUp);
            int vote_down = c.getInt(fieldNumberDown);
            votes = new HashMap<>();
            votes.put(COLUMN_CONTENT_ID, Integer.valueOf(contentId));
            votes.put(COLUMN_COMMENT_ID, Integer.valueOf(commentId));
            votes.put(COLUMN_VOTE_UP, Integer.valueOf(vote_up));
            votes.put(COLUMN_VOTE_DOWN, Integer.valueOf(vote_down));
            c.close();
        } else {
            // The cursor had no row, and any failure while closing it is ignored because null is
            // returned either way.
            try {
                c.close();
            } catch (Exception e) { }
        }

        return votes;
    }
}
