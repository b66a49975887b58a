package com.mivorio.dev137436.app256767;

import com.mivorio.dev137436.app256767.CacheItem.CacheStatus;

/**
 * Told by a CacheStore whenever the status of one of its items changes.
 */
public interface CacheListener {
	void onStatusChanged(String from, CacheStatus status);
}
