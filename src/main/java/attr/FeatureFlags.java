package attr;

import android.content.Context;
import android.util.TypedValue;

/**
 * Switches that a theme sets through boolean attributes.
 */
public final class FeatureFlags {
	/**
	 * The boolean value of the theme attribute attr, or defaultValue when the theme does not set it
	 * to a boolean.
	 */
	public static boolean isEnabled(Context context, int attr, boolean defaultValue) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true) && value.type == TypedValue.TYPE_INT_BOOLEAN) {
			return value.data != 0;
		}
		return defaultValue;
	}
}
