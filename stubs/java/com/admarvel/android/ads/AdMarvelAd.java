/*
 * Stand-in for the AdMarvel SDK's AdMarvelAd (ad mediation SDK, not served): the plain ad record
 * that an adapter's loadAd fills from the server's XML and its request methods read.
 */
package com.admarvel.android.ads;

/**
 * A plain mutable record: each setter stores its argument unchecked and each getter returns its
 * field; adType starts as SDKCALL and the other fields start at Java defaults (null, 0 or false).
 */
public class AdMarvelAd {

	public enum AdType {
		SDKCALL, ERROR
	}

	public enum RhythmVideoAdType {
		VIDEO_AD_ONLY, VIDEO_AD
	}

	private String pubId;
	private AdType adType = AdType.SDKCALL;
	private int errorCode;
	private String errorReason;
	private String creativeType;
	private boolean test;
	private RhythmVideoAdType rhythmVideoAdType;
	private String rhythmVideoUrl;
	private String countdowntext;
	private String videoplacement;
	private boolean timercountdown;

	public String getPubId() { return pubId; }
	public void setPubId(String pubId) { this.pubId = pubId; }
	public AdType getAdType() { return adType; }
	public void setAdType(AdType adType) { this.adType = adType; }
	public int getErrorCode() { return errorCode; }
	public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
	public void setErrorReason(String errorReason) { this.errorReason = errorReason; }
	public String getCreativeType() { return creativeType; }
	public void setCreativeType(String creativeType) { this.creativeType = creativeType; }
	public boolean isTest() { return test; }
	public void setTest(boolean test) { this.test = test; }
	public RhythmVideoAdType getRhythmVideoAdType() { return rhythmVideoAdType; }
	public void setRhythmVideoAdType(RhythmVideoAdType type) { this.rhythmVideoAdType = type; }
	public String getRhythmVideoUrl() { return rhythmVideoUrl; }
	public void setRhythmVideoUrl(String url) { this.rhythmVideoUrl = url; }
	public String getCountdowntext() { return countdowntext; }
	public void setCountdowntext(String text) { this.countdowntext = text; }
	public String getVideoplacement() { return videoplacement; }
	public void setVideoplacement(String placement) { this.videoplacement = placement; }
	public boolean isTimercountdownEnabled() { return timercountdown; }
	public void setTimercountdown(boolean enabled) { this.timercountdown = enabled; }
}
