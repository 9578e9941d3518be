package res;

import android.util.TypedValue;

/**
 * Font loading state named by ui.font.TextAppearance, which reads it before each load; the loads
 * themselves go through androidx.core.content.res.ResourcesCompat, which keeps its own.
 */
public final class FontResources {
	/**
	 * A per-thread TypedValue for resolving font resources.
	 */
	public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();
}
