package com.bravenix.sholawat.walisongo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata a file at a URL carries; the listener hears on the main thread.
 */
public class RemoteMetadataTask extends MetadataTask<String> {
	private final LocalMetadataListener listener;
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask orders the two.
	 */
	private String error;

	public RemoteMetadataTask(LocalMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the variant with headers accepts a network URL; the other takes a local path.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return readTitle(retriever);
		} catch (RuntimeException e) {
			this.error = String.valueOf(e);
			// null tells onPostExecute to report the error; a file without a title gives the empty
			// metadata instead.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (metadata == null) {
			this.listener.onError(this.error);
		} else {
			this.listener.onMetadataLoaded(metadata);
		}
	}
}
