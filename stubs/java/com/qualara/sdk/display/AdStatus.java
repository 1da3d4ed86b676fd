/*
 * Stand-in for the Rhythm SDK's AdStatus (video/display ad SDK, not served): the state passed
 * with onAdReady. The stand-in serves no ads, so it is never sent.
 */
package com.qualara.sdk.display;

public enum AdStatus {
	ready
}
