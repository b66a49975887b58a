/*
 * Shows a file's tags in the track info dialog: it fills the radio's fields from the item's title
 * and description plus any tags, clears the pending task and item, and opens dialog 2.
 */
package com.mivorio.dev137436.app256767;

final class Radio28422_TrackTagsCallback implements TrackInfoCallback { final Radio28422 radio; final AudioItem item; Radio28422_TrackTagsCallback(Radio28422 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is closed before dialog 2 shows the details.
		radio.removeDialog(3);
		radio.pendingLoadTask = null;
		radio.trackInfoTitle = item.title;
		// Null means the file has no tags, so empty strings replace any earlier track's values.
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always empty on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.pendingTrackItem = null;
		radio.showDialog(2);
	}
}
