/*
 * Gives each display placement constant a string that getAdPlacementType returns, identical to the
 * constant's name.
 */
package com.qualara.sdk.display;

/**
 * The placement type for display-type ads.
 */
public enum DisplayAdPlacement {
    applaunch("applaunch"),
    screenchange("screenchange"),
    inpage("inpage"),
    custom("custom");

    final String adPlacementType;

    DisplayAdPlacement(String adPlacement) {
        adPlacementType = adPlacement;
    }

    public final String getAdPlacementType() {
        return adPlacementType;
    }
}
