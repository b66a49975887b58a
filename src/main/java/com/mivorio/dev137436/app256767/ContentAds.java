package com.mivorio.dev137436.app256767;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the outside ad service's content ads: the container goes to AdHelper, whose
 * NoOpAdHandlers never show an ad, so it stays empty.
 */
public final class ContentAds {
	private ContentAds() {
	}

	public static void show(Activity activity, ViewGroup adContainer) {
		AdHelper.setupAds(activity, adContainer);
	}

	/**
	 * Forgets the content ad loaded so far; the stand-in never loads one.
	 */
	public static void reset() {
	}
}
