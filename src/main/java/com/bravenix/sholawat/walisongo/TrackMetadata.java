package com.bravenix.sholawat.walisongo;

/**
 * What a track's file or its stream server tells about it. The screen compares against empty()
 * by identity, so there is one shared empty instance.
 */
public class TrackMetadata {
	/**
	 * Every empty() call returns this object, so its public fields must stay untouched or every
	 * empty result changes.
	 */
	private static final TrackMetadata EMPTY = new TrackMetadata();

	// The stream server's statistics; a file leaves them 0.
	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	String songTitle = "";

	public static TrackMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return this.songTitle;
	}
}
