package com.bravenix.sholawat.walisongo;

import android.content.res.AssetFileDescriptor;

// SHELL: compiles only; written under issue 5.
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	public AssetMetadataTask(LocalMetadataListener listener) { }
	@Override protected TrackMetadata doInBackground(AssetFileDescriptor... params) { return null; }
}
