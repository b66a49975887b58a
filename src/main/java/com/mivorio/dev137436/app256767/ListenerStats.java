package com.mivorio.dev137436.app256767;

/**
 * What a stream's server reports about itself (its Shoutcast v1 status line), or what a file's own
 * tags give, for the Track info dialog. The shared empty() stands for "nothing to show".
 */
public class ListenerStats {

	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Nonzero while the server has its source, that is while it is online. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/**
	 * The arguments are in the order of the status line's fields.
	 */
	ListenerStats(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	public static ListenerStats empty() {
		return EMPTY;
	}

	/**
	 * Never null: "" when the server or the file names no song.
	 */
	public String getSongTitle() {
		return songTitle;
	}
}
