/*
 * Fills the whole view with a vertical gradient, from shaderColor0 at the bottom edge to
 * shaderColor1 at the top. By default that is translucent black fading to clear. The shader is
 * cached and dropped whenever the size or the colors change.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class CKLinearGradient extends View {
    private LinearGradient gradient;
    private Paint paint;
    private int shaderColor0 = 0x66000000;
    private int shaderColor1 = 0x00000000;

	public CKLinearGradient(Context context) {
		super(context);
	}
	
	public CKLinearGradient(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CKLinearGradient(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    /**
     * Clearing gradient forces it to be rebuilt with the new colors, and invalidate schedules that
     * draw.
     */
    public void setGradientColors(int c0, int c1) {
        shaderColor0 = c0;
        shaderColor1 = c1;
        gradient = null;
        this.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        gradient = null;
    }
	
	@Override
    public void onDraw(Canvas canvas) {
        float w = this.getWidth();
        float h = this.getHeight();

        // The shader is built on the first draw after a size change or a setGradientColors call.
        if (gradient == null) {
            // The gradient runs from y = height to y = 0, so the first color sits at the bottom.
            // MIRROR only matters outside that span, which the full-height rect never reaches.
            gradient = new LinearGradient(0,this.getHeight(),0,0,
                    shaderColor0, shaderColor1, Shader.TileMode.MIRROR);
        }

        if (paint == null) {
            paint = new Paint();
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setShader(gradient);
        canvas.drawRect(0,0,w,h, paint);
    }
}
