/*
 * Stand-in for the svgandroid SVG parser: reads a raw SVG resource's width, height (or viewBox)
 * and first fill colour and draws a Picture of that size filled with that colour, with the words of
 * its first text element cut out of the middle (so they read through any tint the caller paints).
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVGParser {

    public static SVG getSVGFromResource(Resources resources, int resId) {
        String text = "";
        try (InputStream in = resources.openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            text = out.toString("UTF-8");
        } catch (IOException e) {
            // an unreadable resource gives the default size and colour
        }
        int width = (int) number(text, "width", 24);
        int height = (int) number(text, "height", 24);
        Matcher vb = Pattern.compile("viewBox=\"[\\d.\\-]+[ ,]+[\\d.\\-]+[ ,]+([\\d.]+)[ ,]+([\\d.]+)\"").matcher(text);
        if (!text.matches("(?s).*<svg[^>]*\\swidth=.*") && vb.find()) {
            width = (int) Float.parseFloat(vb.group(1));
            height = (int) Float.parseFloat(vb.group(2));
        }
        int color = Color.BLACK;
        Matcher fill = Pattern.compile("fill=\"(#[0-9a-fA-F]{6}|#[0-9a-fA-F]{3})\"").matcher(text);
        if (fill.find()) {
            String c = fill.group(1);
            if (c.length() == 4) c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
            color = Color.parseColor(c);
        }
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(Math.max(width, 1), Math.max(height, 1));
        canvas.drawColor(color);
        Matcher word = Pattern.compile("<text[^>]*>([^<]+)</text>").matcher(text);
        if (word.find()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setFakeBoldText(true);
            paint.setTextSize(Math.min(height / 2f, width * 0.9f / paint.measureText(word.group(1)) * paint.getTextSize()));
            canvas.drawText(word.group(1), width / 2f, (height + paint.getTextSize() * 0.7f) / 2f, paint);
        }
        picture.endRecording();
        return new SVG(picture);
    }

    private static float number(String text, String attr, float def) {
        Matcher m = Pattern.compile("<svg[^>]*\\s" + attr + "=\"([\\d.]+)").matcher(text);
        return m.find() ? Float.parseFloat(m.group(1)) : def;
    }
}
