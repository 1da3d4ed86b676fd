/*
 * Stand-in for Fresco's entry point: initialize prepares the image loader that SimpleDraweeView
 * uses; getImagePipeline gives the pipeline whose clearCaches empties the image cache.
 */
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipeline;
import com.ralnozo.android.CKImageLoader;

public class Fresco {

    private static final ImagePipeline pipeline = new ImagePipeline();

    public static void initialize(Context context) {
        CKImageLoader.initialize(context);
    }

    public static ImagePipeline getImagePipeline() {
        return pipeline;
    }
}
