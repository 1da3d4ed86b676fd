/*
 * Lists the reasons an ad request can end with no ad, plus a main method that prints the SDK
 * version line.
 */
package com.qualara.sdk;

public enum NoAdReason {
    noAd, error, ERROR_AUTHENTICATION, ERROR_BAD_URL, ERROR_CONNECT, ERROR_FAILED_SSL_HANDSHAKE, ERROR_FILE, ERROR_FILE_NOT_FOUND, ERROR_HOST_LOOKUP, ERROR_IO, ERROR_PROXY_AUTHENTICATION, ERROR_REDIRECT_LOOP, ERROR_TIMEOUT, ERROR_TOO_MANY_REQUESTS, ERROR_UNKNOWN, ERROR_UNSUPPORTED_AUTH_SCHEME, ERROR_UNSUPPORTED_SCHEME, ERROR_AD_DIMENSIONS_NOT_SET, ERROR_INVALID_APPID;

    public static void main(String[] args) {
        // These literals repeat the values returned by AdParameters.getVersion, getBuildNumber and
        // getBuildDate.
        System.out.println(String.format("RhythmSDK %s (%s %s)", "5.4.2", "62744", "11/22/2013 12:05 PM"));
    }

}
