package com.mivorio.dev137436.app256767;

/**
 * A file's own tags, as the Track info dialog shows them: artist, album and year.
 */
public class TrackMetadata {
	public String artist;
	public String album;
	public String year;
}
