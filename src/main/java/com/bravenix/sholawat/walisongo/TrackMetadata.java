package com.bravenix.sholawat.walisongo;

// SHELL: compiles only; written under issue 5.
public class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata();
	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public static TrackMetadata empty() { return EMPTY; }
	public String getSongTitle() { return ""; }
}
