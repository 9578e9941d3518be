/*
 * Holds the data for one list row: two strings, up to two icons given as resource ids or bitmaps,
 * a number and a description. Every constructor funnels into update, which stores the fields,
 * derives enabled from whether any icon or bitmap is present and resets the background colour to
 * 0. -1 marks an absent icon resource or value, and null marks an absent bitmap. The getters and
 * setters then read and change single fields.
 */
package com.norvazo.app.assist;

import android.graphics.Bitmap;

public class Text2RowItem {
	public boolean		enabled;
	public int			backgroundColor;
	public String		text1;
	public String		text2;
	public int			iconResource1;
	public int			iconResource2;
	public Bitmap		bitmap1;
	public Bitmap		bitmap2;
	public int			value;
	public String		description;

	/**
	 * With no icons the item starts disabled: both resources are -1 and both bitmaps null, so
	 * update sets enabled to false.
	 */
	public Text2RowItem(String text1, String text2) {
		super();

		update(
				text1,
				text2,
				-1,
				null,
				-1,
				null,
				-1,
				"");
	}

	public Text2RowItem(String text1, String text2, int iconResource1) {
		super();

		update(
				text1,
				text2,
				iconResource1,
				null,
				-1,
				null,
				-1,
				"");
	}

	/**
	 * Example: passing an id other than -1 for iconResource1 is enough for update to make the row
	 * enabled.
	 */
	public Text2RowItem(String text1, String text2, int iconResource1, int iconResource2) {
		super();

		update(
				text1,
				text2,
				iconResource1,
				null,
				iconResource2,
				null,
				-1,
				"");
	}

	public Text2RowItem(String text1, String text2, int iconResource1, int iconResource2, int value, String description) {
		super();

		update(
				text1,
				text2,
				iconResource1,
				null,
				iconResource2,
				null,
				value,
				description);
	}

	public Text2RowItem(String text1, String text2, Bitmap bitmap1) {
		super();

		update(
				text1,
				text2,
				-1,
				bitmap1,
				-1,
				null,
				-1,
				"");
	}

	public Text2RowItem(String text1, String text2, Bitmap bitmap1, Bitmap bitmap2) {
		super();

		update(
				text1,
				text2,
				-1,
				bitmap1,
				-1,
				bitmap2,
				-1,
				"");
	}

	public Text2RowItem(String text1, String text2, Bitmap bitmap1, Bitmap bitmap2, int value, String description) {
		super();

		update(
				text1,
				text2,
				-1,
				bitmap1,
				-1,
				bitmap2,
				value,
				description);
	}

	/**
	 * Copies the content fields only; enabled and backgroundColor are not taken from item but
	 * recomputed and reset to 0 by update, and both bitmaps are the same objects as in item.
	 */
	public Text2RowItem(Text2RowItem item) {
		super();

		update(
				item.text1,
				item.text2,
				item.iconResource1,
				item.bitmap1,
				item.iconResource2,
				item.bitmap2,
				item.value,
				item.description);
	}

	/**
	 * Overrides the value derived in update; nothing re-derives it except another call to update.
	 */
	public void enabled(boolean enabled) {

		this.enabled = enabled;
	}

	public int getBackgroundColor() {

		return backgroundColor;
	}

	public Bitmap getBitmap1() {

		return bitmap1;
	}

	public Bitmap getBitmap2() {

		return bitmap2;
	}

	public String getDescription() {

		return description;
	}

	public int getIconResource1() {

		return iconResource1;
	}

	public int getIconResource2() {

		return iconResource2;
	}

	public String getText1() {

		return text1;
	}

	public String getText2() {

		return text2;
	}

	public int getValue() {

		return value;
	}

	public boolean isEnabled() {

		return enabled;
	}

	public void setBackgroundColor(int backgroundColor) {

		this.backgroundColor = backgroundColor;
	}

	public void setBitmap1(Bitmap bitmap1) {

		this.bitmap1 = bitmap1;
	}

	public void setBitmap2(Bitmap bitmap2) {

		this.bitmap2 = bitmap2;
	}

	public void setDescription(String description) {

		this.description = description;
	}

	/**
	 * Like the other setters, this does not re-derive enabled, so clearing both icons here leaves
	 * an enabled item enabled.
	 */
	public void setIconResource1(int iconResource1) {

		this.iconResource1 = iconResource1;
	}

	public void setIconResource2(int iconResource2) {

		this.iconResource2 = iconResource2;
	}

	public void setText1(String text1) {

		this.text1 = text1;
	}

	public void setText2(String text2) {

		this.text2 = text2;
	}

	public void setValue(int value) {

		this.value = value;
	}

	// An item counts as enabled when it carries at least one icon or bitmap.
	public final void update(
			String text1,
			String text2,
			int iconResource1,
			Bitmap bitmap1,
			int iconResource2,
			Bitmap bitmap2,
			int value,
			String description) {

		this.text1 = text1;
		this.text2 = text2;
		this.iconResource1 = iconResource1;
		this.bitmap1 = bitmap1;
		this.iconResource2 = iconResource2;
		this.bitmap2 = bitmap2;
		this.value = value;
		this.description = description;

		// Example: iconResource1 = -1, iconResource2 = -1 and bitmap1 = null with a non-null
		// bitmap2 still gives true.
		this.enabled = (iconResource1 != -1 || iconResource2 != -1 || bitmap1 != null || bitmap2 != null) ? true : false;
		// Resets any colour set earlier through setBackgroundColor, so calling update again clears
		// it.
		this.backgroundColor = 0;
	}
}
