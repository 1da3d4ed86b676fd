package com.ralnozo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CKSQLiteOpenHelperTest {
    @Test
    public void votesAreKeptPerContentAndComment() {
        CKSQLiteOpenHelper db = new CKSQLiteOpenHelper(RuntimeEnvironment.getApplication());
        assertNull(db.getVotes("10", "7"));

        db.insert("10", "7", 1, 0);
        db.update("10", "7", 0, 1);

        Map votes = db.getVotes("10", "7");
        assertEquals(1, votes.get("voteUp"));
        assertEquals(1, votes.get("voteDown"));
        assertNull(db.getVotes("11", "7"));
    }
}
