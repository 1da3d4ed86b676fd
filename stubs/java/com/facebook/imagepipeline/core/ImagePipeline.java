/*
 * Stand-in for Fresco's ImagePipeline: clearCaches empties the image cache behind
 * SimpleDraweeView.
 */
package com.facebook.imagepipeline.core;

import com.ralnozo.android.CKImageLoader;

public class ImagePipeline {

    public void clearCaches() {
        CKImageLoader.clearCache();
    }
}
