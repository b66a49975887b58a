package com.mivorio.dev137436.app256767;

/**
 * Stand-in for the outside ad service's controller: it only carries the listener type the ad
 * handlers are given. No ad is ever shown, so nothing calls the listener.
 */
public final class AdController {
	private AdController() {
	}

	public interface AdListener {
	}
}
