package com.bravenix.sholawat.walisongo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the statistics page 7.html of a live stream's server; the listener hears on the main
 * thread, with the empty metadata when the page can't be had or read.
 */
public class MetadataFetchTask extends MetadataTask<String> {
	private final RemoteMetadataListener listener;

	public MetadataFetchTask(RemoteMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(params[0]);
			// The page sits at the root of the stream's host and port, whatever the stream's path.
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// The server hands the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int count; (count = in.read(buffer)) > 0; ) {
					body.write(buffer, 0, count);
				}
			}
			// Bytes that are not valid UTF-8 become replacement characters instead of failing.
			return parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// Any network failure, a malformed URL included, gives the empty metadata; the
			// listener never sees an error.
			return TrackMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The body, within HTML tags, is "current listeners,stream status,peak listeners,max
	 * listeners,unique listeners,bitrate,song title"; the song title may hold commas itself.
	 */
	private static TrackMetadata parse(String body) {
		// The limit of 7 keeps the title's commas in the last value: "1,1,5,100,3,128,A, B" gives
		// the title "A, B".
		String[] values = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means the body is not the statistics line.
		if (values.length < 7) {
			return TrackMetadata.empty();
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(values[0].trim());
			metadata.status = Integer.parseInt(values[1].trim());
			metadata.peakListeners = Integer.parseInt(values[2].trim());
			metadata.maxListeners = Integer.parseInt(values[3].trim());
			metadata.uniqueListeners = Integer.parseInt(values[4].trim());
			metadata.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			// One field that is not a number discards the whole page, title included.
			return TrackMetadata.empty();
		}
		metadata.songTitle = values[6].trim();
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		this.listener.onMetadataLoaded(metadata);
	}
}
