package com.telrinor.songs.lasthits;

/**
 * What the audio cache offers to the parts that track downloads.
 */
public interface CacheCallback {

	void setCached(String fname, boolean cached);

	/**
	 * Told each time the status of a tracked URI changes.
	 */
	interface StatusListener {
		void onStatusChanged(String fname, CacheItem.Status status);
	}
}
