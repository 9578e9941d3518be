/*
 * Applies a retrieved typeface to the TextLayoutHelper held in a BinaryWriter; on failure it
 * applies the fallback typeface given at construction instead.
 */
package ui.font;

import android.graphics.Typeface;

import support.BinaryWriter;

import task.TaskBase;

import text.TextLayoutHelper;

public final class FontRequestCallback extends TaskBase {
    /**
     * Once this is true, later results are ignored and the helper is left untouched.
     */
    public boolean cancelled;
    public final Typeface typeface;
    public final BinaryWriter target;

    public FontRequestCallback(BinaryWriter binaryWriter, Typeface fallbackTypeface) {
        this.typeface = fallbackTypeface;
        this.target = binaryWriter;
    }

    @Override // task.TaskBase
    public final void onFontRetrievalFailed(int reason) {
        if (!this.cancelled) {
            // target.value must hold a TextLayoutHelper, or this cast throws.
            TextLayoutHelper helper = (TextLayoutHelper) this.target.value;
            // The helper recalculates only when setTypeface returns true.
            if (helper.setTypeface(this.typeface)) {
                helper.recalculate(false);
            }
        }
    }

    @Override // task.TaskBase
    public final void onTypefaceRetrieved(Typeface typeface, boolean fromCache) {
        if (!this.cancelled) {
            TextLayoutHelper helper = (TextLayoutHelper) this.target.value;
            if (helper.setTypeface(typeface)) {
                helper.recalculate(false);
            }
        }
    }
}
