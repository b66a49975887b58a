package com.mivorio.dev137436.app256767;

import com.mivorio.dev137436.app256767.CacheItem.CacheStatus;

/**
 * The audio download cache: one item per URL, with its local path and status, under one cache
 * folder. The setters add the item for a URL that is not in the store yet.
 */
public interface CacheStore {
	boolean hasItem(String from);
	boolean isDownloaded(String from);
	CacheItem getItem(String from);
	CacheStatus getStatus(String from);
	String getPath(String from);
	String getTempPath(String from);
	String getCachePath();
	String createPath(String from);
	void setListener(CacheListener value);
	void setProgress(String from, int value);
	void setProgressAndStatus(String from, int value, CacheStatus status);
	void setStatus(String from, CacheStatus status);
	void setPath(String from, String to);
	void setComplete(String from, boolean value);
}
