/*
 * Callbacks tied to one Radio28422 and one AudioItem: loaded stats go to showTrackInfo for that
 * item. An error type of -3 or -1 saves the returned text in radio.lastBadHtml.
 */
package com.mivorio.dev137436.app256767;

final class Radio28422_StreamStatsListener implements PlaybackCallback.Listener { final Radio28422 radio; final AudioItem item; Radio28422_StreamStatsListener(Radio28422 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onStatsLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onResult(String json, int errorType) {
		switch (errorType) {
			case -3:
			case -1:
				radio.lastBadHtml = json;
				return;
			default:
				return;
		}
	}
}
