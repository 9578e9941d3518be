package styleable;

import com.norvazo.app.pdemo.R;

/**
 * Attribute arrays that the text views read. Each keeps its attributes in ascending id order, as
 * obtainStyledAttributes needs; res/values/attrs.xml gives the app attributes ids in that order.
 */
public final class TextViewStyleables {
	/**
	 * Read by ui.font.TextAppearance: 0 textSize, 1 typeface, 2 textStyle, 3 textColor, 4
	 * textColorHint, 5 textColorLink, 6-9 shadow colour, dx, dy and radius, 10 android:fontFamily,
	 * 11 textFontWeight, 12 app fontFamily, 13 fontVariationSettings, 14 textAllCaps.
	 */
	public static final int[] textAppearance = {android.R.attr.textSize, android.R.attr.typeface,
			android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.textColorHint,
			android.R.attr.textColorLink, android.R.attr.shadowColor, android.R.attr.shadowDx,
			android.R.attr.shadowDy, android.R.attr.shadowRadius, android.R.attr.fontFamily,
			android.R.attr.textFontWeight, R.attr.fontFamily, R.attr.fontVariationSettings,
			R.attr.textAllCaps};

	/**
	 * 0 letterSpacing, 1 android:lineHeight, 2 app lineHeight.
	 */
	public static final int[] materialTextAppearance = {android.R.attr.letterSpacing,
			android.R.attr.lineHeight, R.attr.lineHeight};

	/**
	 * A text view's own attributes: 0 textAppearance, 1 android:lineHeight, 2 app lineHeight.
	 */
	public static final int[] LINE_HEIGHT_ATTRS = {android.R.attr.textAppearance,
			android.R.attr.lineHeight, R.attr.lineHeight};
}
