package com.bravenix.sholawat.walisongo;

/**
 * Hears from a task that reads a file's own metadata, on the main thread.
 */
public interface LocalMetadataListener {
	void onError(String message);

	void onMetadataLoaded(TrackMetadata metadata);
}
