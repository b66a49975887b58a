package com.mivorio.dev137436.app256767;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the outside ad service: the base of the app's ad handlers. This build's handlers are
 * the NoOpAdHandlers, so no ad is ever shown and the ad containers stay empty.
 */
public abstract class AdBase {
	protected abstract boolean isReady();

	protected abstract boolean canShowOn(Activity activity, View adContainer);

	/**
	 * Shows an ad in parent; returns whether one is showing.
	 */
	public abstract boolean tryShowAd(Activity activity, ViewGroup parent, AdController.AdListener listener);

	/**
	 * Among the ready handlers, the one with the highest priority is asked first.
	 */
	protected abstract int getPriority();
}
