package com.bravenix.sholawat.walisongo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata an asset file carries; the listener hears on the main thread.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final LocalMetadataListener listener;
	private String error;

	public AssetMetadataTask(LocalMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The descriptor is the whole package, so the asset is its slice at the offset.
		try (AssetFileDescriptor fd = params[0]) {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTitle(retriever);
		} catch (RuntimeException | IOException e) {
			// Runtime failures from setDataSource are caught with I/O ones, so every failure
			// reaches the listener through onError.
			this.error = String.valueOf(e);
			return null;
		} finally {
			// Runs after the descriptor has closed, on success and failure alike.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// A null result always means failure, and error then holds the text set in the background.
		if (metadata == null) {
			this.listener.onError(this.error);
		} else {
			this.listener.onMetadataLoaded(metadata);
		}
	}
}
