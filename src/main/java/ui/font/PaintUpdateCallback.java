/*
 * Wraps another TaskBase so that a retrieved typeface is first applied to a TextPaint through its
 * TextAppearance and only then passed on; failures are passed on unchanged.
 */
package ui.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import task.TaskBase;

public final class PaintUpdateCallback extends TaskBase {
    public final TextAppearance appearance;
    public final Context context;
    public final TextPaint paint;
    public final TaskBase callback;

    public PaintUpdateCallback(TextAppearance textAppearance, Context context, TextPaint textPaint, TaskBase callback) {
        this.appearance = textAppearance;
        this.context = context;
        this.paint = textPaint;
        this.callback = callback;
    }

    @Override // task.TaskBase
    public final void onFontRetrievalFailed(int reason) {
        this.callback.onFontRetrievalFailed(reason);
    }

    @Override // task.TaskBase
    public final void onTypefaceRetrieved(Typeface typeface, boolean fromCache) {
        // The paint is updated before the result is forwarded, so the wrapped callback sees the
        // paint already carrying the new typeface.
        this.appearance.applyTypefaceToPaint(this.context, this.paint, typeface);
        this.callback.onTypefaceRetrieved(typeface, fromCache);
    }
}
