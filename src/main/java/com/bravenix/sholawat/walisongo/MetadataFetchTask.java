package com.bravenix.sholawat.walisongo;

import android.content.res.AssetFileDescriptor;

// SHELL: compiles only; written under issue 5.
public class MetadataFetchTask extends MetadataTask<String> {
	public MetadataFetchTask(RemoteMetadataListener listener) { }
	@Override protected TrackMetadata doInBackground(String... params) { return null; }
}
