package com.mivorio.dev137436.app256767;

/**
 * Callbacks of a stream's status request.
 */
public final class PlaybackCallback {

	private PlaybackCallback() {
	}

	public interface Listener {
		/** The stats the stream's server reported. */
		void onStatsLoaded(ListenerStats stats);

		/** The raw response of the request and the kind of result it gave. */
		void onResult(String json, int errorType);
	}
}
