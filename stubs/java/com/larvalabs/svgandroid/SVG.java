/*
 * Stand-in for the svgandroid SVG renderer: an SVG holds the Picture that SVGParser drew for a
 * raw SVG resource (a plain rectangle of the file's size in its fill colour, its word cut out).
 */
package com.larvalabs.svgandroid;

import android.graphics.Picture;

public class SVG {

    private final Picture picture;

    SVG(Picture picture) {
        this.picture = picture;
    }

    public Picture getPicture() {
        return picture;
    }
}
