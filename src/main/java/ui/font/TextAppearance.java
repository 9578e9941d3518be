/*
 * Reads text styling from a style resource once and then applies it to a TextPaint: colour,
 * shadow, size, letter spacing and typeface. A font already in ResourcesCompat's cache is loaded
 * straight away. Otherwise a fallback built from the family name or family number is applied, and
 * requestFont fetches the real font and reports through a TaskBase. Once fontLoaded is set,
 * loadTypeface and requestFont stop fetching and use the stored typeface.
 */
package ui.font;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.provider.FontsContractCompat;

import styleable.TextViewStyleables;

import task.TaskBase;

import util.FeatureFlags;

public final class TextAppearance {
    public Typeface typeface;
    public ColorStateList textColor;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;
    public final boolean hasLetterSpacing;
    public final float letterSpacing;
    public final String fontFamilyName;
    public float textSize;
    public final int style;
    public final int fontFamily;
    public final int fontResourceId;
    /**
     * Set after a synchronous load, after any failure, when there is no font resource, and by
     * ApplyTypefaceCallback. Nothing in this class clears it.
     */
    public boolean fontLoaded = false;

    public TextAppearance(Context context, int styleResId) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(styleResId, TextViewStyleables.textAppearance);
        this.textSize = obtainStyledAttributes.getDimension(0, 0.0f);
        this.textColor = FeatureFlags.getColorStateList(context, obtainStyledAttributes, 3);
        FeatureFlags.getColorStateList(context, obtainStyledAttributes, 4);
        FeatureFlags.getColorStateList(context, obtainStyledAttributes, 5);
        this.style = obtainStyledAttributes.getInt(2, 0);
        this.fontFamily = obtainStyledAttributes.getInt(1, 1);
        // Index 12 is used when it has a value, otherwise 10. The same index supplies both the
        // resource id and the family name.
        int fontAttr = obtainStyledAttributes.hasValue(12) ? 12 : 10;
        this.fontResourceId = obtainStyledAttributes.getResourceId(fontAttr, 0);
        this.fontFamilyName = obtainStyledAttributes.getString(fontAttr);
        obtainStyledAttributes.getBoolean(14, false);
        this.shadowColor = FeatureFlags.getColorStateList(context, obtainStyledAttributes, 6);
        this.shadowDx = obtainStyledAttributes.getFloat(7, 0.0f);
        this.shadowDy = obtainStyledAttributes.getFloat(8, 0.0f);
        this.shadowRadius = obtainStyledAttributes.getFloat(9, 0.0f);
        obtainStyledAttributes.recycle();
        // hasLetterSpacing records whether the attribute is set, so the paint's spacing is only
        // changed in that case.
        TypedArray obtainStyledAttributes2 = context.obtainStyledAttributes(styleResId, TextViewStyleables.materialTextAppearance);
        this.hasLetterSpacing = obtainStyledAttributes2.hasValue(0);
        this.letterSpacing = obtainStyledAttributes2.getFloat(0, 0.0f);
        obtainStyledAttributes2.recycle();
    }

    /**
     * Only acts while typeface is null. A family name is tried first, then the numeric family.
     * Example: no name, fontFamily 3 and style 1 give Typeface.create(Typeface.MONOSPACE, 1); any
     * value other than 1, 2 or 3 gives DEFAULT.
     */
    public final void createFallbackTypeface() {
        if (this.typeface == null) {
            String str = this.fontFamilyName;
            if (str != null) {
                this.typeface = Typeface.create(str, this.style);
            }
        }
        if (this.typeface == null) {
            int family = this.fontFamily;
            if (family != 1) {
                if (family != 2) {
                    if (family != 3) {
                        this.typeface = Typeface.DEFAULT;
                    } else {
                        this.typeface = Typeface.MONOSPACE;
                    }
                } else {
                    this.typeface = Typeface.SERIF;
                }
            } else {
                this.typeface = Typeface.SANS_SERIF;
            }
            this.typeface = Typeface.create(this.typeface, this.style);
        }
    }

    public final Typeface loadTypeface(Context context) {
        if (this.fontLoaded) {
            return this.typeface;
        }
        // Loading is skipped for a restricted context, and getFont errors are swallowed. In both
        // cases the fallback below fills a typeface that is still null.
        if (!context.isRestricted()) {
            try {
                Typeface typeface = ResourcesCompat.getFont(context, this.fontResourceId);
                this.typeface = typeface;
                if (typeface != null) {
                    this.typeface = Typeface.create(typeface, this.style);
                }
            } catch (Exception unused) {
            }
        }
        createFallbackTypeface();
        this.fontLoaded = true;
        return this.typeface;
    }

    public final void requestFont(Context context, TaskBase callback) {
        // Both branches leave typeface non-null, so callers have a usable typeface while the real
        // font is fetched.
        if (isFontResourceAvailable(context)) {
            loadTypeface(context);
        } else {
            createFallbackTypeface();
        }
        int resourceId = this.fontResourceId;
        // With no font resource there is nothing to fetch. The fallback becomes final and is
        // reported at once with fromCache set to true.
        if (resourceId == 0) {
            this.fontLoaded = true;
        }
        if (this.fontLoaded) {
            callback.onTypefaceRetrieved(this.typeface, true);
            return;
        }
        try {
            ApplyTypefaceCallback fontCallback = new ApplyTypefaceCallback(this, callback);
            if (!context.isRestricted()) {
                ResourcesCompat.getFont(context, resourceId, fontCallback, null);
            } else {
                // For a restricted context, the security failure is posted to the main looper, so
                // it arrives asynchronously, as a real fetch result would.
                new Handler(Looper.getMainLooper()).post(() -> fontCallback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_SECURITY_VIOLATION));
            }
        } catch (Resources.NotFoundException unused) {
            this.fontLoaded = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND);
        } catch (Exception unused2) {
            this.fontLoaded = true;
            callback.onFontRetrievalFailed(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
        }
    }

    /**
     * Returns true only for a non-zero id, an unrestricted context and a font already cached by
     * ResourcesCompat.
     */
    public final boolean isFontResourceAvailable(Context context) {
        Typeface typeface = null;
        int resourceId = this.fontResourceId;
        if (resourceId != 0) {
            if (!context.isRestricted()) {
                typeface = ResourcesCompat.getCachedFont(context, resourceId);
            }
        }
        if (typeface != null) {
            return true;
        }
        return false;
    }

    public final void applyToPaint(Context context, TextPaint textPaint, TaskBase callback) {
        applyFontToPaint(context, textPaint, callback);
        ColorStateList colorStateList = this.textColor;
        int defaultColor = Color.BLACK;
        if (colorStateList != null) {
            defaultColor = colorStateList.getColorForState(textPaint.drawableState, colorStateList.getDefaultColor());
        }
        textPaint.setColor(defaultColor);
        ColorStateList colorStateList2 = this.shadowColor;
        float dx = this.shadowDx;
        float dy = this.shadowDy;
        float radius = this.shadowRadius;
        // With no shadow colour list, the shadow colour is 0, which is fully transparent; with no
        // text colour list, the text is black.
        textPaint.setShadowLayer(radius, dx, dy, colorStateList2 != null ? colorStateList2.getColorForState(textPaint.drawableState, colorStateList2.getDefaultColor()) : 0);
    }

    public final void applyFontToPaint(Context context, TextPaint textPaint, TaskBase callback) {
        if (isFontResourceAvailable(context)) {
            applyTypefaceToPaint(context, textPaint, loadTypeface(context));
            return;
        }
        createFallbackTypeface();
        applyTypefaceToPaint(context, textPaint, this.typeface);
        // The fallback is applied to the paint at once. PaintUpdateCallback applies the real font
        // when it arrives, or forwards the failure.
        requestFont(context, new PaintUpdateCallback(this, context, textPaint, callback));
    }

    public final void applyTypefaceToPaint(Context context, TextPaint textPaint, Typeface typeface) {
        Typeface adjusted = FeatureFlags.adjustFontWeight(context.getResources().getConfiguration(), typeface);
        if (adjusted != null) {
            typeface = adjusted;
        }
        textPaint.setTypeface(typeface);
        // Only style bits that are requested but missing from the typeface are simulated. Example:
        // style 3 with a bold typeface (style 1) gives ~1 & 3 = 2, so there is no fake bold but a
        // -0.25 skew.
        int style = (~typeface.getStyle()) & this.style;
        textPaint.setFakeBoldText((style & 1) != 0);
        textPaint.setTextSkewX((style & 2) != 0 ? -0.25f : 0.0f);
        textPaint.setTextSize(this.textSize);
        if (this.hasLetterSpacing) {
            textPaint.setLetterSpacing(this.letterSpacing);
        }
    }
}
