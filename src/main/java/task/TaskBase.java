package task;

import android.graphics.Typeface;

/**
 * Base of the font result callbacks in ui.font, and of the task runners in app.executor. A
 * callback overrides the outcomes it handles; the others do nothing.
 */
public abstract class TaskBase {
	/**
	 * The font could not be had; reason is 1 for a missing resource, -3 for any other error and
	 * -4 for a restricted context.
	 */
	public void onFontRetrievalFailed(int reason) {
	}

	/**
	 * The font is ready; fromCache is true when it was delivered during the request itself.
	 */
	public void onTypefaceRetrieved(Typeface typeface, boolean fromCache) {
	}
}
