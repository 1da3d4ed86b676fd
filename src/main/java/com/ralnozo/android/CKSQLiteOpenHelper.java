package com.ralnozo.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores per-comment vote values in table "votes". The helper opens a writable database as soon as
 * it is constructed.
 */
public class CKSQLiteOpenHelper extends SQLiteOpenHelper {
    private SQLiteDatabase db;
    private static final String DATABASE_NAME = "crackedlite";
    private static final String DATABASE_TABLE_NAME = "votes";
    private static final String Field1 = "contentId";
    private static final String Field2 = "commentId";
    private static final String Field3 = "voteUp";
    private static final String Field4 = "voteDown";

    private static final int DATABASE_VERSION = 2;
    /**
     * One row per contentId and commentId, so INSERT OR REPLACE replaces an existing vote row.
     */
    private static final String DATABASE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_NAME
            + " (" + Field1 + " TEXT, " + Field2 + " TEXT, " + Field3 + " INT(3), " + Field4 + " INT(3), UNIQUE ("
            + Field1 + ", " + Field2 + "))";

    public CKSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.db = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        this.db.execSQL(DATABASE_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade only logs; the table schema is not changed between versions.
        Log.e("ckdebug", "CKSQLiteOpenHelper.onUpgrade(): newVersion=" + newVersion);
    }

    public void insert(String contentId, String commentId, int voteUp, int voteDown) {
        if (this.db != null) {
            if (!this.db.isOpen()) {
                this.db = this.getWritableDatabase();
            }

            // String.valueOf turns a null id into the text "null" rather than binding SQL NULL.
            String contentArg = String.valueOf(contentId);
            String commentArg = String.valueOf(commentId);

            // A zero argument means "leave this column as it is". The subqueries copy the other
            // column's value from an existing row with the same commentId, or NULL if none exists.
            // If both arguments are zero, nothing is written.
            if (voteUp != 0 && voteDown == 0) {
                this.db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_NAME + " (" +
                        Field1 + "," + Field2 + "," + Field3 + "," + Field4 + ") VALUES (?,?," +
                        voteUp + ",(SELECT " + Field4 + " FROM " + DATABASE_TABLE_NAME +
                        " WHERE " + Field2 + " = ?" +"))",
                        new Object[]{contentArg, commentArg, commentArg});
            } else if (voteUp == 0 && voteDown != 0) {
                this.db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_NAME + " (" +
                        Field1 + "," + Field2 + "," + Field3 + "," + Field4 + ") VALUES (?,?,(SELECT " +
                        Field3 + " FROM " + DATABASE_TABLE_NAME +
                        " WHERE " + Field2 + " = ?)," + voteDown +  ")",
                        new Object[]{contentArg, commentArg, commentArg});
            } else if (voteUp != 0 && voteDown != 0) {
                // Vote values are inserted into the SQL text directly; only the ids are bound as
                // parameters.
                this.db.execSQL("INSERT OR REPLACE INTO " + DATABASE_TABLE_NAME + " (" +
                        Field1 + "," + Field2 + "," + Field3 + "," + Field4 +") VALUES (?,?," +
                        voteUp + "," + voteDown +  ")",
                        new Object[]{contentArg, commentArg});
            }
        }
    }
    
    /**
     * Updates every row with this commentId, whatever its contentId. Same zero rule as insert: a
     * zero argument leaves that column untouched, and two zeros do nothing.
     */
    public void update(String contentId, String commentId, int voteUp, int voteDown) {
        if (this.db != null) {
            if (!this.db.isOpen()) {
                this.db = this.getWritableDatabase();
            }

            ContentValues cv = new ContentValues();
            cv.put(Field1, contentId);
            cv.put(Field2, commentId);

            if (voteUp != 0 && voteDown == 0) {
                cv.put(Field3, voteUp);
                this.db.update(DATABASE_TABLE_NAME, cv, Field2 + " = ?", new String[]{commentId});
            } else if (voteUp == 0 && voteDown != 0) {
                cv.put(Field4, voteDown);
                this.db.update(DATABASE_TABLE_NAME, cv, Field2 + " = ?", new String[]{commentId});
            } else if (voteUp != 0 && voteDown != 0) {
                cv.put(Field3, voteUp);
                cv.put(Field4, voteDown);
                this.db.update(DATABASE_TABLE_NAME, cv, Field2 + " = ?", new String[]{commentId});
            }
        }
    }

    /**
     * Returns null if no row matches. On a match, it returns all four fields as Integers.
     */
    public Map getVotes(String contentId, String commentId) {
        Map<String, Integer> params = null;
        // Unlike insert and update, this does not check db for null.
        if (!this.db.isOpen()) {
            this.db = this.getWritableDatabase();
        }

        Cursor c;
        try {
            c = this.db.rawQuery("SELECT * FROM " + DATABASE_TABLE_NAME +  " WHERE " +
                    Field1 + " = ? AND " + Field2 + " = ?",
                    new String[]{String.valueOf(contentId), String.valueOf(commentId)});
        } catch (NullPointerException | IllegalStateException e) {
            return params;
        }

        if (c.moveToFirst()) {
            int fieldNumberUp = c.getColumnIndex(Field3);
            int fieldNumberDown = c.getColumnIndex(Field4);
            // getInt returns 0 for a NULL column, so a vote column never set reads back as 0.
            int vote_up = c.getInt(fieldNumberUp);
            int vote_down = c.getInt(fieldNumberDown);
            params = new HashMap<>();
            // Integer.valueOf throws NumberFormatException if an id is not numeric.
            params.put(Field1, Integer.valueOf(contentId));
            params.put(Field2, Integer.valueOf(commentId));
            params.put(Field3, Integer.valueOf(vote_up));
            params.put(Field4, Integer.valueOf(vote_down));
            c.close();
        } else {
            try {
                c.close();
            } catch (Exception e) { }
        }

        return params;
    }
}
