package com.mivorio.dev137436.app256767;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given the asset's file descriptor, which it closes.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	@Override
	protected ListenerStats doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException for a file it cannot read.
			return ListenerStats.empty();
		} finally {
			try {
				retriever.release();
				file.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
