/*
 * Stand-in for the story ad library's StoryAdViewBinder (in-feed video ad library, not served):
 * names the views of an app's ad row layout that a StoryAdView fills.
 */
package com.ellevan.library;

import android.view.ViewGroup;

/**
 * Builder collects the container and view ids, unset ids stay 0, and timePosition defaults to
 * None; build copies them into final fields that StoryAdView reads.
 */
public class StoryAdViewBinder {
	final ViewGroup container;
	final int iconViewId;
	final int titleViewId;
	final int servedByViewId;
	final int videoHostViewId;
	final TimePosition timePosition;

	private StoryAdViewBinder(Builder b) {
		container = b.container;
		iconViewId = b.iconViewId;
		titleViewId = b.titleViewId;
		servedByViewId = b.servedByViewId;
		videoHostViewId = b.videoHostViewId;
		timePosition = b.timePosition;
	}

	public static class Builder {
		private final ViewGroup container;
		private int iconViewId;
		private int titleViewId;
		private int servedByViewId;
		private int videoHostViewId;
		private TimePosition timePosition = TimePosition.None;

		public Builder(ViewGroup container) {
			this.container = container;
		}

		public Builder setIconViewId(int id) {
			iconViewId = id;
			return this;
		}

		public Builder setTitleViewId(int id) {
			titleViewId = id;
			return this;
		}

		public Builder setServedByStoryViewId(int id) {
			servedByViewId = id;
			return this;
		}

		public Builder setVideoHostViewId(int id) {
			videoHostViewId = id;
			return this;
		}

		public Builder setTimePosition(TimePosition position) {
			timePosition = position;
			return this;
		}

		public StoryAdViewBinder build() {
			return new StoryAdViewBinder(this);
		}
	}
}
