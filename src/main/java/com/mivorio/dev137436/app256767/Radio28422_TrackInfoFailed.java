/*
 * A Runnable bound to a Radio28422, used here as the Context, that removes dialog 3 and shows a
 * long unable-to-get-track-info toast.
 */
package com.mivorio.dev137436.app256767;

import android.widget.Toast;

final class Radio28422_TrackInfoFailed implements Runnable { final Radio28422 radio; Radio28422_TrackInfoFailed(Radio28422 radio) {
	this.radio = radio; }
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
