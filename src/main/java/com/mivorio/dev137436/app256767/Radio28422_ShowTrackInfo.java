/*
 * Fills the radio's track info fields from the item alone, leaving artist, album, year and
 * shoutcast empty, clears the pending task and item, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev137436.app256767;

final class Radio28422_ShowTrackInfo implements Runnable { final Radio28422 radio; final AudioItem item; Radio28422_ShowTrackInfo(Radio28422 radio, AudioItem item){ this.radio=radio; this.item=item; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.pendingLoadTask = null;
		radio.pendingTrackItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Dialog 2 opens scrolled to the top.
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
