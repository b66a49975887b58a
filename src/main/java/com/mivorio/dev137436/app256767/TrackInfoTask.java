package com.mivorio.dev137436.app256767;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches what the Track info dialog shows about one track off the main thread, then hands it to
 * its listener on the main thread. A cancelled task hands on nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ListenerStats> {

	public interface TrackInfoTaskListener {
		void onTrackInfoReceived(ListenerStats stats);
	}

	private final TrackInfoTaskListener listener;

	protected TrackInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ListenerStats stats) {
		listener.onTrackInfoReceived(stats);
	}

	/**
	 * Reads a file's own tags from a retriever that holds the file: "artist - title" as the song
	 * and the file's bitrate. A file with neither title nor artist tag gives ListenerStats.empty().
	 */
	static ListenerStats readTags(MediaMetadataRetriever retriever) {
		String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = (artist != null) ? artist.trim() : "";
		title = (title != null) ? title.trim() : "";
		if ((artist.length() == 0) && (title.length() == 0)) {
			return ListenerStats.empty();
		}

		String song = ((artist.length() > 0) && (title.length() > 0)) ? artist + " - " + title : artist + title;
		int bitrate = 0;
		String bits = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (bits != null) {
			try {
				bitrate = Integer.parseInt(bits.trim()) / 1000;
			} catch (NumberFormatException e) {
				bitrate = 0;
			}
		}
		// A file that could be read is there to be played: it counts as online, with no listeners.
		return new ListenerStats(0, 1, 0, 0, 0, bitrate, song);
	}
}
