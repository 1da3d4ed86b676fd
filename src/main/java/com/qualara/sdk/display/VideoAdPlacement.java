/*
 * Gives each video placement constant the string that getAdPlacementType returns, identical to its
 * name.
 */
package com.qualara.sdk.display;

/**
 * The placement type for video-type ads.
 */
public enum VideoAdPlacement {
    preroll("preroll"),
    midroll("midroll"),
    postroll("postroll");

    final String adPlacementType;

    VideoAdPlacement(String adPlacement) {
        adPlacementType = adPlacement;
    }

    public final String getAdPlacementType() {
        return adPlacementType;
    }
}
