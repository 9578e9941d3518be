package text;

import android.graphics.Typeface;
import android.view.View;

/**
 * Holds the typeface that a view draws its text with, and lays the view out again when it changes.
 */
public class TextLayoutHelper {
	public final View view;
	public Typeface typeface;

	public TextLayoutHelper(View view) {
		this.view = view;
	}

	/**
	 * Takes typeface; returns true when it differs from the one held, so the text needs a new
	 * layout.
	 */
	public boolean setTypeface(Typeface typeface) {
		// This compares references, so an equal but distinct Typeface counts as a change and
		// forces a new layout.
		if (this.typeface == typeface) {
			return false;
		}
		this.typeface = typeface;
		return true;
	}

	/**
	 * Lays the view out and draws it again once it has a size, or at once when force is set.
	 */
	public void recalculate(boolean force) {
		// Without force, a view that has no width or height yet is left alone.
		if (force || (this.view.getWidth() > 0 && this.view.getHeight() > 0)) {
			this.view.requestLayout();
			this.view.invalidate();
		}
	}
}
