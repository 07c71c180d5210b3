/*
 * Checks StyleSheet and TorsalorUtilities directly: parsing into a clone leaves the original sheet
 * unchanged, getDrawable resolves a colour, an asset or nothing, and tag attributes and whole
 * numbers are read with their fallbacks.
 */
package torsalor.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.style.StyleSheet;
import torsalor.core.utilities.TorsalorUtilities;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void parsingAStyleIntoACloneLeavesTheOriginal() {
		final StyleSheet book = new StyleSheet().parseStyle("font-size:18px; label-padding-left:20px");
		// The spaces around the name and colon test trimming, and no-such:1 has no field, so it is
		// ignored.
		final StyleSheet page = book.clone().parseStyle(" text-vertical-align : middle;label:Chapter 1;label-padding-left:8px;no-such:1");
		assertEquals("middle", page.text_vertical_align);
		assertEquals("Chapter 1", page.label);
		assertEquals(8, page.getLabelPaddingLeft());
		// The clone keeps the book's font-size of 18px, which gives the paint a text size of 18.
		assertEquals(18f, page.getPaint().getTextSize(), 0f);
		assertEquals("top", book.text_vertical_align);
		assertEquals("", book.label);
		assertEquals(20, book.getLabelPaddingLeft());
	}

	@Test
	public void getDrawableGivesAColourAnAssetOrNothing() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final TorsalorBrowser browser = new TorsalorBrowser(activity);
		// parseColor makes #404040 opaque, so the colour reads 0xff404040.
		assertEquals(0xff404040, ((ColorDrawable)StyleSheet.getDrawable(activity, browser, "#404040")).getColor());
		// flag32.png doesn't parse as a colour, so it is loaded from the test assets as a bitmap
		// 32 wide.
		assertEquals(32, ((BitmapDrawable)StyleSheet.getDrawable(activity, browser, "flag32.png")).getBitmap().getWidth());
		assertNull(StyleSheet.getDrawable(activity, browser, "missing.png"));
		// An absent asset and an empty value both give null; the empty value returns before any
		// parsing.
		assertNull(StyleSheet.getDrawable(activity, browser, ""));
	}

	@Test
	public void tagAttributesAndNumbersFallBack() {
		// One attribute of each form: single-quoted, double-quoted with an upper-case name, and
		// bare.
		final String tag = "<pagebreak style='text-vertical-align:middle' FOOTER=\"label:hidden\" width=64px>";
		assertEquals("text-vertical-align:middle", TorsalorUtilities.getAttribute(tag, "style"));
		assertEquals("label:hidden", TorsalorUtilities.getAttribute(tag, "footer"));
		assertEquals("64px", TorsalorUtilities.getAttribute(tag, "width"));
		assertNull(TorsalorUtilities.getAttribute(tag, "header"));
		// Surrounding spaces are trimmed before parsing, while a non-number or null gives the
		// default.
		assertEquals(64, TorsalorUtilities.getInt(" 64 ", 1));
		assertEquals(240, TorsalorUtilities.getInt("auto", 240));
		assertEquals(240, TorsalorUtilities.getInt(null, 240));
	}

}
