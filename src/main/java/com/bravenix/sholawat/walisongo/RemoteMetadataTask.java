package com.bravenix.sholawat.walisongo;

import android.content.res.AssetFileDescriptor;

// SHELL: compiles only; written under issue 5.
public class RemoteMetadataTask extends MetadataTask<String> {
	public RemoteMetadataTask(LocalMetadataListener listener) { }
	@Override protected TrackMetadata doInBackground(String... params) { return null; }
}
