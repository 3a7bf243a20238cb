package com.bravenix.sholawat.walisongo;

// SHELL: written under issue 5.
public interface LocalMetadataListener {
	void onError(String message);
	void onMetadataLoaded(TrackMetadata metadata);
}
