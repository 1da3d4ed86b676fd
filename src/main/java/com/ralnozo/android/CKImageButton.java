/*
 * Draws a round badge over the ImageButton's own content: a filled circle, a circle outline and a
 * bitmap rendered from an SVG raw resource and tinted by a color filter. Nothing extra is drawn
 * until setDefaultSVG gets a nonzero resource. setFavorite picks the draw style: the activeSVG
 * resource with a translucent black fill and red tint, or the default resource with a clear fill
 * and white tint.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.ralnozo.android.lite.R;
import com.ralnozo.android.lite.Utils;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

public class CKImageButton extends ImageButton {
    private Paint strokePaint = new Paint();
    private Paint fillPaint = new Paint();
    private Paint iconPaint = new Paint();

    /**
     * Raw resource IDs. A value of 0 means none, and a zero defaultSVG turns off the custom
     * drawing.
     */
    private int defaultSVG = 0;
    private int activeSVG = 0;

    /**
     * These mark the far corner of the starting icon box, which begins at (40,50), so the box is
     * svgWidth-40 wide and svgHeight-50 tall.
     */
    private int svgWidth = Utils.convertDp2Px(getContext(), 45);
    private int svgHeight = Utils.convertDp2Px(getContext(), 50);

    private Rect rect = new Rect(40,50, svgWidth, svgHeight);
    /**
     * Only the top-left 50 by 50 pixels of the rendered SVG bitmap are scaled into rect.
     */
    private Rect svgRect = new Rect(0,0, 50, 50);


    /**
     * SRC_ATOP keeps the bitmap's alpha and replaces its color, so the icon is painted solid white
     * or solid red.
     */
    private PorterDuffColorFilter whiteFilter = new PorterDuffColorFilter(
            Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    private PorterDuffColorFilter redFilter = new PorterDuffColorFilter(
            Color.RED, PorterDuff.Mode.SRC_ATOP);


    private Boolean isFavorite = false;

    public CKImageButton(Context context) {
        super(context);
    }

    public CKImageButton(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public CKImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs, defStyleAttr);
    }

    public void setDefaultSVG(int svg) {
        defaultSVG = svg;
    }

    public void setActiveSVG(int svg) {
        activeSVG = svg;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (defaultSVG == 0) return;

        int top,bottom,left,right,width,height;

        int strokeWidth = Utils.convertDp2Px(getContext(), 1);
        int radius = Utils.convertDp2Px(getContext(), 24);
        int cx = Utils.convertDp2Px(getContext(), 30);
        int cy = Utils.convertDp2Px(getContext(), 34);

        // The previous draw left rect holding the centered box, so it is reset first. Example:
        // with svgWidth 90 and svgHeight 100 the box is 50 by 50, and for the comments icon it
        // grows to 70 by 70.
        rect.set(40,50, svgWidth, svgHeight);

        width = rect.width();
        height = rect.height();

        if (defaultSVG == R.raw.comments) {
            width += 20;
            height += 20;
        }

        // Centers the box on (cx, cy), with the share icon moved 10 up and 10 left. Example: cx
        // 60, cy 68 and a 50 by 50 box give left 35 and top 43, or 25 and 33 for share.
        if (defaultSVG == R.raw.share) {
            left = cx - width/2 - 10;
            right = left + width;
            top = cy - height/2 - 10;
            bottom = top + height;
        } else {
            left = cx - width/2;
            right = left + width;
            top = cy - height/2;
            bottom = top + height;
        }

        rect.set(left,top, right, bottom);



        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStrokeWidth(strokeWidth);

        Bitmap bmp;

        if (!isFavorite) {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.TRANSPARENT);
            iconPaint.setColor(Color.WHITE);
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setColorFilter(whiteFilter);

            // The SVG is parsed and turned into a new bitmap on every draw.
            SVG svg = SVGParser.getSVGFromResource(getContext().getResources(), defaultSVG);
            Picture pic = svg.getPicture();
            bmp = Utils.pictureDrawable2Bitmap(pic);
        } else {
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.BLACK);
            fillPaint.setAlpha(100);
            iconPaint.setColor(Color.RED);
            iconPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            iconPaint.setColorFilter(redFilter);

            SVG svg = SVGParser.getSVGFromResource(getContext().getResources(), activeSVG);
            Picture pic = svg.getPicture();
            bmp = Utils.pictureDrawable2Bitmap(pic);
        }

        // The fill goes down first, then the outline, then the icon on top of both.
        canvas.drawCircle(cx,cy,radius, fillPaint);
        canvas.drawCircle(cx,cy,radius, strokePaint);
        canvas.drawBitmap(bmp, svgRect, rect, iconPaint);
    }

    /**
     * This only stores the flag; the change shows on the next draw.
     */
    public void setFavorite(Boolean favorite) {
        isFavorite = favorite;
    }

    public Boolean getIsFavorite() {
        return isFavorite;
    }
}
