/*
 * A text view that sets its line height from theme attributes when the
 * textAppearanceLineHeightEnabled flag resolves true. At construction it looks for a line height
 * among the view's own attributes and, when none resolves, in the referenced text appearance
 * style. setTextAppearance repeats the style lookup each time an appearance is applied.
 * resolveLineHeight does all the reading and follows theme attribute references.
 */
package ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.norvazo.app.pdemo.R;

import attr.FeatureFlags;
import styleable.TextViewStyleables;
import theme.ThemeContextFactory;

public final class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(final Context context, final AttributeSet attrs) {
        // The context is wrapped before reaching super, so getContext below returns the wrapped
        // context used for all later theme lookups.
        super(ThemeContextFactory.wrap(context, attrs, android.R.attr.textViewStyle, 0), attrs, android.R.attr.textViewStyle);
        final Context context2 = this.getContext();
        if (FeatureFlags.isEnabled(context2, R.attr.textAppearanceLineHeightEnabled, true)) {
            final Resources.Theme theme = context2.getTheme();
            final TypedArray obtainStyledAttributes = theme.obtainStyledAttributes(attrs, TextViewStyleables.LINE_HEIGHT_ATTRS, android.R.attr.textViewStyle, 0);
            final int lineHeightAttribute = resolveLineHeight(context2, obtainStyledAttributes, 1, 2);
            obtainStyledAttributes.recycle();
            // Without a line height on the view itself, fall back to the one of its text appearance
            if (lineHeightAttribute == -1) {
                final TypedArray obtainStyledAttributes2 = theme.obtainStyledAttributes(attrs, TextViewStyleables.LINE_HEIGHT_ATTRS, android.R.attr.textViewStyle, 0);
                // Index 0 is read as a resource id and used below as a style. -1 means none was
                // given, and then no line height is set.
                final int resourceId = obtainStyledAttributes2.getResourceId(0, -1);
                obtainStyledAttributes2.recycle();
                if (resourceId != -1) {
                    final TypedArray obtainStyledAttributes3 = theme.obtainStyledAttributes(resourceId, TextViewStyleables.materialTextAppearance);
                    final int lineHeightStyle = resolveLineHeight(this.getContext(), obtainStyledAttributes3, 1, 2);
                    obtainStyledAttributes3.recycle();
                    // A size of zero is still applied; only the -1 from an unresolved lookup is
                    // skipped.
                    if (lineHeightStyle >= 0) {
                        this.setLineHeight(lineHeightStyle);
                    }
                }
            }
        }
    }
    
    /**
     * Tries the indices in order until one gives a size of zero or more, and returns -1 if none
     * does. A theme attribute reference is resolved through the context's theme; any other value
     * is read directly as a pixel size. For example, with 1 unset and 2 at 16dp, index 1 yields -1
     * and the loop returns 16dp in pixels.
     */
    public static int resolveLineHeight(final Context context, final TypedArray typedArray, final int... indices) {
        int dimensionPixelSize = -1;
        for (int i = 0; i < indices.length && dimensionPixelSize < 0; ++i) {
            final int index = indices[i];
            final TypedValue typedValue = new TypedValue();
            if (typedArray.getValue(index, typedValue) && typedValue.type == TypedValue.TYPE_ATTRIBUTE) {
                final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(new int[] { typedValue.data });
                dimensionPixelSize = obtainStyledAttributes.getDimensionPixelSize(0, -1);
                obtainStyledAttributes.recycle();
            }
            else {
                dimensionPixelSize = typedArray.getDimensionPixelSize(index, -1);
            }
        }
        return dimensionPixelSize;
    }
    
    @Override
    public final void setTextAppearance(final Context context, final int resId) {
        super.setTextAppearance(context, resId);
        // The passed context supplies the flag and the theme, while getContext resolves attribute
        // references.
        if (FeatureFlags.isEnabled(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            final TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(resId, TextViewStyleables.materialTextAppearance);
            final int lineHeight = resolveLineHeight(this.getContext(), obtainStyledAttributes, 1, 2);
            obtainStyledAttributes.recycle();
            if (lineHeight >= 0) {
                this.setLineHeight(lineHeight);
            }
        }
    }
}
