/*
 * Callback that receives a loaded native ad as an XML string.
 */
package com.ralnozo.android;

public interface CKListAdProviderListener {
    void nativeAdLoaded(String nativeAdXmlString);
}
