package com.ralnozo.android;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import com.ralnozo.android.lite.Utils;

/**
 * Registers backup of the favorites file and the shared preferences, except in debug builds, where
 * no helper is added and nothing is backed up.
 */
public class CKBackupAgent extends BackupAgentHelper {

    // The name of the SharedPreferences file
    private static final String PREFS_FILENAME = "CRACKED_PREFS";
    /**
     * Changing either backup key orphans data already stored under the old key.
     */
    private static final String PREFS_BACKUP_KEY = "crackedprefs";

    // A key to uniquely identify the set of backup data
    private static final String FILES_BACKUP_KEY = "com.ralnozo.android.lite";

    private static final String FAVORITES_FILENAME = "favorites";

    // Allocate a helper and add it to the backup agent
    @Override
    public void onCreate() {
        // If debug mode, do NOT create backup helpers as we're not backing up anything from debug mode
        if (!Utils.DEBUG) {
            FileBackupHelper files = new FileBackupHelper(this, FAVORITES_FILENAME);
            addHelper(FILES_BACKUP_KEY, files);

            SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, PREFS_FILENAME);
            addHelper(PREFS_BACKUP_KEY, prefs);
        }
    }
}
