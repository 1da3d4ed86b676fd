/*
 * Stand-in for Fresco's SimpleDraweeView: a plain ImageView whose setImageURI loads the image
 * (through the app's CKImageLoader, so it goes through CKVolley's queue and CKImageCache) and
 * shows it; a null or empty URI clears the view.
 */
package com.facebook.drawee.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ralnozo.android.CKImageLoader;

public class SimpleDraweeView extends ImageView {

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageURI(Uri uri) {
        if (uri == null || uri.toString().length() == 0) {
            setTag(null);
            setImageDrawable(null);
            return;
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            CKImageLoader.initialize(getContext());
            CKImageLoader.start(uri.toString(), this, null, null);
        } else {
            super.setImageURI(uri);
        }
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString == null ? null : Uri.parse(uriString));
    }
}
