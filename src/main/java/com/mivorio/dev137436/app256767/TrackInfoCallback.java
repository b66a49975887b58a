package com.mivorio.dev137436.app256767;

/**
 * Receives a file's tags for the Track info dialog; null when the file has none.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackMetadata metadata);
}
