package com.mivorio.dev137436.app256767;

/**
 * What a CacheStore keeps for one URL: the local path, the progress, whether the file is
 * downloaded, and its status.
 */
public class CacheItem {
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public String path = "";
	public int progress;
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;

	/**
	 * An item that is not in any store: no path, not downloaded, NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
