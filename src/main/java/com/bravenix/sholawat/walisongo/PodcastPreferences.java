package com.bravenix.sholawat.walisongo;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

	/**
	 * The stored stream type by name; streaming when none is stored.
	 */
	public static StreamType getStreamType(Context context) {
		// A stored name that no StreamType holds throws IllegalArgumentException.
		return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
				.getString("stream_type", StreamType.STREAM.name()));
	}
}
