/*
 * Lists the ad sizes, each with a portrait width and height, a landscape width and height, a
 * channel type and a spot type. The four-argument constructor reuses the portrait size for
 * landscape. Width and height can be changed through setters, and enum constants are single shared
 * instances, so a change affects every later use of that constant.
 */
package com.qualara.sdk.display;

public enum AdUnit {
    banner(320, 50, "banner", "banner"),
    mediumRectangle(300, 250, "interstitial", "rectangle"),
    leaderboard(728, 90, "interstitial", "leaderboard"),
    /**
     * Its landscape dimensions are the portrait ones swapped: 1024 wide by 768 high.
     */
    fullPageGlossy(768, 1024, 1024, 768, "interstitial", "fsa"),
    /**
     * This constant and largeRectangle have no spot type, so getSpotType returns null for them.
     */
    interstitial(320, 400, 480, 250, "interstitial", null),
    largeRectangle(512, 512, "interstitial", null);

    int width;
    int height;
    final int landscapeWidth;
    final int landscapeHeight;
    final String channelType;
    final String spotType;


    AdUnit(int width, int height, String channelType, String spotType){
        // For example, banner gets a landscape size of 320 by 50.
        this(width, height, width, height, channelType, spotType);
    }

    AdUnit(int width, int height, int landscapeWidth, int landscapeHeight, String channelType, String spotType) {
        this.width=width;
        this.height=height;
        this.landscapeWidth=landscapeWidth;
        this.landscapeHeight=landscapeHeight;
        this.channelType=channelType;
        this.spotType=spotType;
    }



    public final int getWidth() {
        return width;
    }

    /**
     * Landscape values are final, so they keep their constructor values when width or height
     * changes.
     */
    public final void setWidth(int width) {
        this.width = width;
    }

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getLandscapeWidth() {
        return landscapeWidth;
    }

    public final int getLandscapeHeight() {
        return landscapeHeight;
    }

    public final String getChannelType() {
        return channelType;
    }

    public final String getSpotType() {
        return spotType;
    }
}
