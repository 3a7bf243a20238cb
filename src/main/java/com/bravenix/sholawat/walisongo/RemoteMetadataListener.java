package com.bravenix.sholawat.walisongo;

// SHELL: written under issue 5.
public interface RemoteMetadataListener {
	void onMetadataLoaded(TrackMetadata metadata);
}
