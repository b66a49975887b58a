package com.mivorio.dev137436.app256767;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Stand-in for the outside ad service: hands an ad container to the app's ad handlers, the
 * NoOpAdHandlers, none of which ever shows an ad, so the container stays empty.
 */
public final class AdHelper {
	private static final AdBase[] HANDLERS = { new NoOpAdHandlerL(), new NoOpAdHandlerM(), new NoOpAdHandlerN(), new NoOpAdHandlerO() };

	private static final AdController.AdListener LISTENER = new AdController.AdListener() {
	};

	private AdHelper() {
	}

	/**
	 * Asks the ready handler with the highest priority that accepts the container to show an ad in
	 * it.
	 */
	public static void setupAds(Activity activity, ViewGroup adContainer) {
		AdBase chosen = null;
		for (AdBase handler : HANDLERS) {
			if (handler.isReady() && handler.canShowOn(activity, adContainer)
					&& (chosen == null || handler.getPriority() > chosen.getPriority())) {
				chosen = handler;
			}
		}
		if (chosen != null) {
			chosen.tryShowAd(activity, adContainer, LISTENER);
		}
	}

	/**
	 * Called whenever an interstitial was shown, closed or failed; the stand-in has no pacing to
	 * update.
	 */
	public static void onInterstitialHandled() {
	}
}
