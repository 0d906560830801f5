package com.lanlenex;

/**
 * Status derived from which file extension exists in the cache directory.
 */
public enum CacheEntryStatus {
	/** Cache entry is present */
	PRESENT,
	/** Cache entry is absent */
	ABSENT,
	/** Cache entry is incomplete;
	 partial file download is in progress. */
	INCOMPLETE
}
