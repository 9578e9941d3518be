package util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Resource helpers of ui.font.TextAppearance.
 */
public final class FeatureFlags {
	/**
	 * The colours at index: a referenced resource is loaded through AppCompatResources, so a
	 * selector may use theme attributes; else the array's own value, or null when unset.
	 */
	public static ColorStateList getColorStateList(Context context, TypedArray attributes, int index) {
		if (attributes.hasValue(index)) {
			int resourceId = attributes.getResourceId(index, 0);
			// A resource that AppCompatResources cannot load falls back to the array's own value.
			if (resourceId != 0) {
				ColorStateList colors = AppCompatResources.getColorStateList(context, resourceId);
				if (colors != null) {
					return colors;
				}
			}
		}
		return attributes.getColorStateList(index);
	}

	/**
	 * A copy of typeface with the user's font weight adjustment (API 31) added, kept within 1 to
	 * 1000, or null when there is no adjustment or no typeface.
	 */
	public static Typeface adjustFontWeight(Configuration configuration, Typeface typeface) {
		// A zero or undefined adjustment gives null, meaning the typeface needs no change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && typeface != null && configuration.fontWeightAdjustment != 0
				&& configuration.fontWeightAdjustment != Configuration.FONT_WEIGHT_ADJUSTMENT_UNDEFINED) {
			// For example, 700 + 300 gives 1000, and 900 + 300 is clamped from 1200 to 1000.
			int weight = Math.min(Math.max(typeface.getWeight() + configuration.fontWeightAdjustment, 1), 1000);
			return Typeface.create(typeface, weight, typeface.isItalic());
		}
		return null;
	}
}
