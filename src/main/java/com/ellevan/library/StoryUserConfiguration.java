/*
 * Holds the developer's ad settings, built only through the nested Builder. The Builder's
 * constructor takes the app id, and each setter returns the builder so calls can be chained.
 * build() copies the builder's values into a new configuration. Number settings left unset stay at
 * -1. Fetch on initialize, auto-fetch on error or no ad, and autoplay default to on; test mode
 * defaults to off.
 */
package com.ellevan.library;

/**
 * Configuration object to customize the user experiences.
 *
 */
public class StoryUserConfiguration {
	
	/**
	 * -1 marks a number setting the developer never set.
	 */
	static int UNINITIALIZED_VALUE = -1;
	
	/**
	 * Bounds in seconds enforced by Builder.setNoAdRefreshInterval.
	 */
	static final int MIN_NO_AD_REFRESH_INTERVAL = 15;
	static final int MAX_NO_AD_REFRESH_INTERVAL = 300;
	
	String devAppId;
	
	int maxBitrateWifi;
	int maxBitrate3g;
	int numberOfSkips;
	int noAdRefreshInterval;
	
	boolean autoPlay;
	boolean fetchOnInitialize;
	boolean testMode;
	
	boolean autoFetchOnError;
	boolean autoFetchOnNoAd;
	boolean disableAndroidId;
	
	/**
	 * Copies the builder's values without further checks, so bitrates and skip counts stay as
	 * given or -1.
	 */
	protected StoryUserConfiguration(Builder builder){
		this.devAppId = builder.appId;
		this.fetchOnInitialize = builder.fetchOnInitialize;
		this.maxBitrateWifi = builder.wifiMaxBitrate;
		this.maxBitrate3g = builder.threeGMaxBitrate;
		this.numberOfSkips = builder.numberOfSkips;
		this.autoPlay = builder.autoPlay;
		this.testMode =  builder.testMode; 
		this.autoFetchOnError = builder.autoFetchOnError;
		this.autoFetchOnNoAd = builder.autoFetchOnNoAd;
		this.noAdRefreshInterval = builder.noAdRefreshInterval;
	}
	
	public static class Builder {
		private String appId = null;
		private boolean fetchOnInitialize = true;
		
		private boolean autoFetchOnError = true;
		private boolean autoFetchOnNoAd = true;
		private boolean autoPlay = true;
		private boolean testMode = false;
		
		private int wifiMaxBitrate = UNINITIALIZED_VALUE;
		private int threeGMaxBitrate = UNINITIALIZED_VALUE;
		private int numberOfSkips = UNINITIALIZED_VALUE;
		private int noAdRefreshInterval = UNINITIALIZED_VALUE;
		
		public Builder(String devAppId){
			appId = devAppId;
		}
		
		public Builder setWifiMaxBitrate(int maxBitrate){
			wifiMaxBitrate = maxBitrate;				
			return this;
		}
		
		public Builder set3gMaxBitrate(int maxBitrate){
			threeGMaxBitrate = maxBitrate;
			return this;
		}
		
		public Builder setNoAdRefreshInterval(int refreshIntervalInSeconds){
			// Clamps into 15..300 seconds: 5 becomes 15, 600 becomes 300, and 60 stays 60.
			if (refreshIntervalInSeconds < StoryUserConfiguration.MIN_NO_AD_REFRESH_INTERVAL) {
				refreshIntervalInSeconds = StoryUserConfiguration.MIN_NO_AD_REFRESH_INTERVAL;
			} else if (refreshIntervalInSeconds > StoryUserConfiguration.MAX_NO_AD_REFRESH_INTERVAL) {
				refreshIntervalInSeconds = StoryUserConfiguration.MAX_NO_AD_REFRESH_INTERVAL;
			}

			noAdRefreshInterval =  refreshIntervalInSeconds;
			return this;
		}
		
		public Builder setAutoPlay(boolean autoPlay){
			this.autoPlay = autoPlay;
			return this;
		}
						
		/**
		 * These fetch options default to true, so the builder only offers ways to switch them off.
		 */
		public Builder disableFetchOnInitialize(){
			fetchOnInitialize = false;
			return this;
		}
		
		public Builder disableAutoFetchOnError(){
			autoFetchOnError = false;
			return this;
		}
		
		public Builder disableAutoFetchOnNoAd(){
			autoFetchOnNoAd = false;
			return this;
		}
						
		/**
		 * Only turns test mode on; once set, a builder cannot turn it off.
		 */
		public Builder setTestMode(){
			testMode = true;
			return this;
		}
		
		public StoryUserConfiguration build(){
			return new StoryUserConfiguration(this);
		}
	}					
}
