package com.bravenix.sholawat.walisongo;

/**
 * Hears from the stream server's statistics fetch, on the main thread; a failure comes as the
 * empty metadata.
 */
public interface RemoteMetadataListener {
	/**
	 * The fetch task never passes null.
	 */
	void onMetadataLoaded(TrackMetadata metadata);
}
