/*
 * Single-method callback that passes a CKFeedContentObject to its implementer.
 */
package com.ralnozo.android;

public interface CKDownloadListener {
    void downloadListener(CKFeedContentObject object);
}
