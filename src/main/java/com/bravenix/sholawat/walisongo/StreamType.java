package com.bravenix.sholawat.walisongo;

// How a remote track is played: streamed as it plays, or downloaded first.
public enum StreamType {
	/**
	 * The enum names only these two modes; nothing here picks a default between them.
	 */
	STREAM, DOWNLOAD
}
