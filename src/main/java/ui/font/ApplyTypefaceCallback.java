/*
 * Receives an asynchronous font fetch result, stores it in the TextAppearance, sets fontLoaded
 * there, and forwards the result to a TaskBase.
 */
package ui.font;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import task.TaskBase;

public final class ApplyTypefaceCallback extends ResourcesCompat.FontCallback {
    public final TextAppearance textAppearance;
    public final TaskBase callback;

    public ApplyTypefaceCallback(TextAppearance textAppearance, TaskBase callback) {
        this.textAppearance = textAppearance;
        this.callback = callback;
    }

    @Override // ResourcesCompat.FontCallback
    public final void onFontRetrievalFailed(int reason) {
        // The font is marked loaded even on failure, so later loadTypeface calls return the
        // current typeface instead of retrying.
        this.textAppearance.fontLoaded = true;
        this.callback.onFontRetrievalFailed(reason);
    }

    @Override // ResourcesCompat.FontCallback
    public final void onFontRetrieved(Typeface typeface) {
        TextAppearance textAppearance = this.textAppearance;
        // The style is applied before storing. Passing false tells the callback the result did not
        // come from the cache.
        textAppearance.typeface = Typeface.create(typeface, textAppearance.style);
        textAppearance.fontLoaded = true;
        this.callback.onTypefaceRetrieved(textAppearance.typeface, false);
    }
}
