/*
 * Holds the ad-request settings that the whole process shares, all in static fields with no
 * locking: the app id, a test-mode flag and optional targeting data (gender, postal code, area
 * code, birthday). It also returns fixed version, build number and build date strings, and passes
 * device id lookups to Util.
 */
package com.qualara.sdk;

import android.content.Context;

import com.qualara.sdk.util.Util;

import java.util.GregorianCalendar;

/**
 * The globally-used parameters sent along when ads are requested.
 */
public class AdParameters {

    public enum Gender {
        male,
        female
    }

    private static String appId;
    private static boolean appIdSet = false;
    private static boolean testMode = false;
    private static Gender gender;
    private static String postalCode;
    private static String areaCode;
    private static GregorianCalendar birthday;

    public static String getAppId() {
        return appId;
    }

    public static void setAppId(String value) {
        // The inequality compares references, not string contents. A null value is always ignored,
        // so once an app id is stored it can be replaced but never cleared.
        if (!appIdSet || value != appId) {
            if (value != null) {
                appId = value;
                appIdSet = true;
            }
        }
    }

    public static void setTestAppId(String value) {
        // Clearing the flag lets the next setAppId call store any non-null value.
        appIdSet = false;
        setAppId(value);
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    public static Gender getGender() {
        return gender;
    }

    public static void setGender(Gender value) {
        gender = value;
    }

    public static String getPostalCode() {
        return postalCode;
    }

    public static void setPostalCode(String value) {
        postalCode = value;
    }

    public static String getAreaCode() {
        return areaCode;
    }

    public static void setAreaCode(String value) {
        areaCode = value;
    }

    public static GregorianCalendar getBirthday() {
        return birthday;
    }

    public static void setBirthday(GregorianCalendar value) {
        birthday = value;
    }

    /**
     * GregorianCalendar treats month as zero-based, so (1990, 0, 15) means 15 January 1990.
     */
    public static void setBirthday(int year, int month, int day) {
        birthday = new GregorianCalendar(year, month, day);
    }

    public static String getVersion() {
        return "5.4.2";
    }

    public static String getBuildNumber() {
        return "62744";
    }

    public static String getBuildDate() {
        return "11/22/2013 12:05 PM";
    }

    /**
     * The id comes entirely from Util.getUdid for the given context.
     */
    public static String getUdid(Context context) {
        return Util.getUdid(context);
    }
}
