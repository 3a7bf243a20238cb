package com.bravenix.sholawat.walisongo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public class ThemeUtils {

	/**
	 * The colour the theme gives the attribute, or 0 when it gives none.
	 */
	public static int getColor(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With references followed, false means the theme does not set the attribute at all, so 0,
		// a fully transparent colour, comes back.
		if (!context.getTheme().resolveAttribute(attr, value, true)) {
			return 0;
		}
		// A colour resource or state list leaves resourceId set and is read through it; a literal
		// colour arrives directly in data.
		return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
	}

	/**
	 * The resource the attribute refers to, such as a theme, or 0 when unset.
	 */
	public static int getAttrResourceId(Context context, int attr) {
		TypedValue value = new TypedValue();
		// References are not followed here, so data holds the referred resource id itself rather
		// than the value behind it.
		if (!context.getTheme().resolveAttribute(attr, value, false)
				|| value.type != TypedValue.TYPE_REFERENCE) {
			return 0;
		}
		return value.data;
	}

	public static Context createThemedContext(Context context, int themeId) {
		return new ContextThemeWrapper(context, themeId);
	}

	public static int getTextColor(Context context) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
		// White when the theme sets no primary text colour.
		int color = array.getColor(0, 0xFFFFFFFF);
		// The array must be recycled, and must not be read after recycling.
		array.recycle();
		return color;
	}

	/**
	 * The active colour at the theme's disabled alpha, so an inactive indicator looks dimmed.
	 */
	public static int getInactiveColor(Context context, int activeColor) {
		TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		float alpha = array.getFloat(0, 0.5f);
		array.recycle();
		// The unsigned shift keeps alpha in 0..255; e.g. alpha 255 at 0.5 gives Math.round(127.5)
		// = 128.
		int dimmed = Math.round((activeColor >>> 24) * alpha);
		// Only the alpha byte changes; the red, green and blue bytes are kept.
		return (dimmed << 24) | (activeColor & 0x00FFFFFF);
	}
}
