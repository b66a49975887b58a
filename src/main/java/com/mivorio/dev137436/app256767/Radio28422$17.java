package com.mivorio.dev137436.app256767;

final class Radio28422$17 implements Runnable { final Radio28422 radio; final AudioItem item; Radio28422$17(Radio28422 radio, AudioItem item){ this.radio=radio; this.item=item; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio28422.access$5000(radio);
		Radio28422.access$5200(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio28422.access$4800(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
