package com.telrinor.songs.lasthits;

/**
 * One URI tracked by the audio cache: its status, whether its file is cached, the file's path and
 * the download's progress.
 */
public class CacheItem {

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	Status status = Status.READY;
	boolean cached;
	String filePath = "";
	int progress;

	/**
	 * The item for a URI that nothing tracks: READY, not cached, with no file.
	 */
	public static CacheItem getDefault() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.status = status;
		item.cached = cached;
		item.filePath = filePath;
		item.progress = progress;
		return item;
	}
}
