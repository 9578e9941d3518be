package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.norvazo.app.pdemo.R;

/**
 * Gives a view the context of the theme overlay that its attributes or style name.
 */
public final class ThemeContextFactory {
	private static final int[] OVERLAY_ATTRS = {R.attr.materialThemeOverlay};
	private static final int[] THEME_ATTRS = {android.R.attr.theme, R.attr.theme};

	/**
	 * Returns context itself when no materialThemeOverlay is set or context already has it. Else a
	 * wrapper with the overlay, on which the view's own android:theme (or app:theme) is applied
	 * again so that it still wins.
	 */
	public static Context wrap(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray overlayArray = context.obtainStyledAttributes(attrs, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
		int overlay = overlayArray.getResourceId(0, 0);
		overlayArray.recycle();
		// This skips wrapping when the context already carries this overlay, so nested views do
		// not stack it again.
		if (overlay == 0 || (context instanceof ContextThemeWrapper && ((ContextThemeWrapper) context).getThemeResId() == overlay)) {
			return context;
		}
		Context wrapped = new ContextThemeWrapper(context, overlay);
		// Read without the default style, so only a theme set on the view itself counts.
		TypedArray themeArray = context.obtainStyledAttributes(attrs, THEME_ATTRS);
		// android:theme wins over app:theme when both are set.
		int theme = themeArray.getResourceId(0, themeArray.getResourceId(1, 0));
		themeArray.recycle();
		if (theme != 0) {
			// Forced, so the view's theme overrides values the overlay set.
			wrapped.getTheme().applyStyle(theme, true);
		}
		return wrapped;
	}
}
