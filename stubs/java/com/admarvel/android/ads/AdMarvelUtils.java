/*
 * Stand-in for the AdMarvel SDK's AdMarvelUtils (ad mediation SDK, not served): the network and
 * error-reason enums and the code-to-reason lookup that the app and the Rhythm adapter use.
 */
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum SDKAdNetwork {
		ADMARVEL, RHYTHM
	}

	public enum ErrorReason {
		NO_AD_FOUND, MISSING_PUBLISHER_ID, NETWORK_ERROR, INTERNAL_ERROR
	}

	/** 205 is "no ad", 306 a missing publisher id; anything else is an internal error. */
	public static ErrorReason getErrorReason(int errorCode) {
		switch (errorCode) {
		case 205:
			return ErrorReason.NO_AD_FOUND;
		case 306:
			return ErrorReason.MISSING_PUBLISHER_ID;
		default:
			return ErrorReason.INTERNAL_ERROR;
		}
	}
}
