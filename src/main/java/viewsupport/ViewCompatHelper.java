package viewsupport;

import java.util.WeakHashMap;

/**
 * View state named by app.ui.AutoScroller, which reads it before posting; the posting itself goes
 * through androidx.core.view.ViewCompat, which keeps its own.
 */
public final class ViewCompatHelper {
	/**
	 * Per-view entries, dropped with their views.
	 */
	public static final WeakHashMap<Object, Object> viewMap = new WeakHashMap<>();
}
