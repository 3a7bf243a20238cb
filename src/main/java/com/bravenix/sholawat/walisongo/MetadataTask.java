package com.bravenix.sholawat.walisongo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * The screen keeps any of the metadata tasks in one field to cancel it; a cancelled task never
 * reaches onPostExecute, so its listener is not called.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackMetadata> {

	/**
	 * Reads the title from a retriever whose data source is set; a file without one gives the
	 * empty metadata, so the screen shows the track's own title alone.
	 */
	static TrackMetadata readTitle(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		if (title == null || title.length() == 0) {
			return TrackMetadata.empty();
		}
		// Every other field keeps its default; only the title is read from a file.
		TrackMetadata metadata = new TrackMetadata();
		metadata.songTitle = title;
		return metadata;
	}

	/**
	 * Swallows only the IOException that release declares.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// Nothing is left to read from it either way.
		}
	}
}
