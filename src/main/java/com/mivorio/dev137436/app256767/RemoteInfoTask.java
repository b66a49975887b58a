package com.mivorio.dev137436.app256767;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file, given its URL.
 */
public class RemoteInfoTask extends TrackInfoTask<String> {

	public RemoteInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException for a URL it cannot read.
			return ListenerStats.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
