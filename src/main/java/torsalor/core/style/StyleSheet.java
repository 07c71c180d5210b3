/*
 * Holds style properties as public String fields, fills them by reflection from "name:value" text,
 * and turns them into drawing values: pixel counts through TorsalorUtilities.getInt, an alpha, a
 * text Paint and, statically, a Drawable made from a colour or an asset. clone gives a
 * field-by-field copy, so one sheet can start from another's values and be parsed further while
 * the original stays as it was. Fields that are never set keep their defaults, and each getter
 * falls back to its own default where a value holds no number.
 */
package torsalor.core.style;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.utilities.TorsalorUtilities;

/**
 * A CSS-like set of properties; a field's name is the property's with '_' for '-'.
 */
public class StyleSheet implements Cloneable {
	
	/**
	 * Each value is kept as written, units included, such as "18px"; the getters strip "px" and
	 * parse only when asked, so an empty string reads as unset.
	 */
	public String width = "";
	public String height = "";
	public String line_height = "";
	public String text_vertical_align = "top";
	public String label = "";
	public String horizontal_line = "false";
	public String label_background_color = "#ffffff";
	public String background_color = "";
	public String label_padding_left = "";
	public String label_padding_top = "";
	public String label_padding_right = "";
	public String label_padding_bottom = "";
	public String alpha = "";
	public String font_size = "16px";
	public String color = "#000000";
	public String text_align = "left";
	
	/**
	 * Reads "name:value" pairs separated by ';', such as "line-height:120%; label:Chapter 1";
	 * unknown names are ignored.
	 */
	public StyleSheet parseStyle(String style) {
		if (style == null) return this;
		// An empty or trailing segment has no colon and is skipped.
		for (String pair : style.split(";")) {
			final int colon = pair.indexOf(':');
			if (colon < 0) continue;
			try {
				// The name and value are both trimmed, and the name is lower-cased with '-' turned
				// to '_', so " Text-Vertical-Align : middle" sets text_vertical_align to "middle".
				// Only the first ':' splits, so a value may itself hold colons. A name with no
				// public field is skipped, and a later pair with the same name overwrites an
				// earlier one.
				getClass().getField(pair.substring(0, colon).trim().toLowerCase().replace('-', '_')).set(this, pair.substring(colon + 1).trim());
			} catch (NoSuchFieldException e) {
			} catch (IllegalAccessException e) {
			}
		}
		return this;
	}
	
	@Override
	public StyleSheet clone() {
		try {
			// Object.clone copies every field; they all hold Strings, so parsing into the copy
			// replaces references and leaves the original's values alone.
			return (StyleSheet)super.clone();
		} catch (CloneNotSupportedException e) {
			// This can't happen while the class implements Cloneable, so it is rethrown as an
			// error rather than declared as a checked exception.
			throw new AssertionError(e);
		}
	}
	
	private static int getPixels(String value, int defaultValue) {
		// Every "px" is dropped after lower-casing, so "20PX" gives 20 and "auto" gives
		// defaultValue; "1.5px" or "2em" doesn't parse as an int and also falls back.
		return TorsalorUtilities.getInt(value.toLowerCase().replaceAll("px", ""), defaultValue);
	}
	
	public int getLabelPaddingLeft() {return getPixels(label_padding_left, 0);}
	
	public int getLabelPaddingTop() {return getPixels(label_padding_top, 0);}
	
	public int getLabelPaddingRight() {return getPixels(label_padding_right, 0);}
	
	public int getLabelPaddingBottom() {return getPixels(label_padding_bottom, 0);}
	
	/**
	 * From 0 to 1; 1 when unset.
	 */
	public float getAlpha() {
		try {
			// An empty alpha fails to parse and gives 1.
			return Float.parseFloat(alpha.trim());
		} catch (NumberFormatException e) {
			return 1f;
		}
	}
	
	public Paint getPaint() {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// A font-size with no number in it gives 16.
		paint.setTextSize(getPixels(font_size, 16));
		paint.setColor(Color.parseColor(color));
		// Any text-align other than center or right, in any case, gives left.
		if (text_align.equalsIgnoreCase("center")) {
			paint.setTextAlign(Paint.Align.CENTER);
		} else if (text_align.equalsIgnoreCase("right")) {
			paint.setTextAlign(Paint.Align.RIGHT);
		} else {
			paint.setTextAlign(Paint.Align.LEFT);
		}
		return paint;
	}
	
	/**
	 * A colour as Color.parseColor reads it, else the image of that name in the assets; null
	 * for nothing.
	 */
	public static Drawable getDrawable(Context context, TorsalorBrowser browser, String value) {
		// The colour is tried first: "#404040" gives an opaque ColorDrawable, and a value that
		// parseColor rejects goes on to the assets.
		if (value == null || value.length() == 0) return null;
		try {
			return new ColorDrawable(Color.parseColor(value));
		} catch (IllegalArgumentException e) {
		}
		try {
			final InputStream is = context.getAssets().open(value);
			try {
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(is));
			} finally {
				// The stream is closed whether or not decoding succeeds; a missing asset throws
				// IOException and gives null.
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
	
}
