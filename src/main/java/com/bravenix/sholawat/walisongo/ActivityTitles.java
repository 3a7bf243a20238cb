package com.bravenix.sholawat.walisongo;

import android.content.Context;

public class ActivityTitles {

	/**
	 * Each screen named in activity_000_classes has its title in the string
	 * "<class>_activity_title"; an index outside the array gives "".
	 */
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
		if (index < 0 || index >= classes.length) {
			return "";
		}
		// getIdentifier gives 0 when no string has that name, and that also yields an empty title.
		int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
				context.getPackageName());
		return id != 0 ? context.getString(id) : "";
	}
}
