/*
 * Stand-in for the Google Mobile Ads SDK: an ad request with its custom targeting.
 */
package com.google.android.gms.ads.doubleclick;

import java.util.HashMap;
import java.util.Map;

public final class PublisherAdRequest {

    /**
     * This stub keeps the targeting but gives no getter for it, unlike the SDK's
     * getCustomTargeting.
     */
    private final Map<String, String> customTargeting;

    private PublisherAdRequest(Map<String, String> targeting) {
        customTargeting = targeting;
    }

    public static final class Builder {
        private final Map<String, String> targeting = new HashMap<String, String>();

        public Builder addCustomTargeting(String key, String value) {
            targeting.put(key, value);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new HashMap<String, String>(targeting));
        }
    }
}
