package com.mivorio.dev137436.app256767;

/**
 * Hands on the app's resources to the custom views.
 */
public final class AppResources {
	private AppResources() {
	}

	/**
	 * The declare-styleable attribute arrays the custom views read (res/values/attrs.xml).
	 */
	public static final class AppStyleables {
		public static final int[] SlidingPanel = R.styleable.SlidingPanel;
		public static final int[] TintableImageView = R.styleable.TintableImageView;
		public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

		private AppStyleables() {
		}
	}
}
