package com.mivorio.dev137436.app256767;

final class Radio28422$16 implements TrackInfoCallback { final Radio28422 radio; final AudioItem item; Radio28422$16(Radio28422 radio, AudioItem item) { this.radio = radio; this.item = item; }

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is closed before dialog 2 shows the details.
		radio.removeDialog(3);
		Radio28422.access$5000(radio);
		radio.trackInfoTitle = item.title;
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
		Radio28422.access$4800(radio);
		radio.showingTrackInfo = true;
		Radio28422.access$5200(radio);
		radio.showDialog(2);
	}
}
