package com.ralnozo.android;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * A span that sets the typeface loaded from the app's assets fonts/<name>.ttf, e.g.
 * new CKTypefaceSpan(context, "Roboto-Medium") for an action bar title. Typefaces are loaded once
 * and kept.
 */
public class CKTypefaceSpan extends MetricAffectingSpan {

    private static final Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    private final Typeface typeface;

    public CKTypefaceSpan(Context context, String typefaceName) {
        synchronized (typefaces) {
            Typeface tf = typefaces.get(typefaceName);
            if (tf == null) {
                tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
                        String.format("fonts/%s.ttf", typefaceName));
                typefaces.put(typefaceName, tf);
            }
            typeface = tf;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        // keeps text from being cut off when the font is drawn
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
