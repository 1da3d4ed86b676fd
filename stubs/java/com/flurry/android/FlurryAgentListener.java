/*
 * Stand-in for the Flurry analytics SDK: the listener a FlurryAgent.Builder is given; told when a
 * session starts.
 */
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
