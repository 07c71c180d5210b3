/*
 * Turns a marked-up text into fixed-size pages in two passes and serves each as a bitmap by index.
 * The first pass splits paragraphs into lines: page-break tags become PageBreakLine entries,
 * paragraph-break tags change the paint and line height for following text, img tags become
 * DrawableLine entries and other text is wrapped into TextLine entries. The second pass fills Page
 * objects until the next line would not fit, then numbers footers and records index titles.
 * Nothing is available until createFactory has run.
 */
package torsalor.ebook;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;

import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.style.StyleSheet;
import torsalor.core.utilities.TorsalorUtilities;

public class PageFactory {
	
	/**
	 * Handed to String.split, so any paragraphSplit is read as a regular expression.
	 */
	public static final String DEFAULT_PARAGRAPH_SPLIT = "\n";
	
	private final ArrayList<Page> mPages;
	/**
	 * One-based page number to that page's index title.
	 */
	private final HashMap<Integer, String> mIndexes;
	
	public PageFactory() {
		mPages = new ArrayList<Page>();
		mIndexes = new HashMap<Integer, String>();
	}
	
	public void createFactory(TorsalorBrowser browser, final String data, final String paragraphSplit, final StyleSheet styleSheet, final float screenDensity) {
		// Pixel size from the style with 240 and 320 as fallbacks, times density; "300px" at 1.5
		// gives 450.
		final int mWidth = Math.round(screenDensity * TorsalorUtilities.getInt(styleSheet.width.toLowerCase().replaceAll("px", ""), 240));
		final int mHeight = Math.round(screenDensity * TorsalorUtilities.getInt(styleSheet.height.toLowerCase().replaceAll("px", ""), 320));
		
		Rect defaultRect = new Rect(styleSheet.getLabelPaddingLeft(), styleSheet.getLabelPaddingTop(), mWidth - styleSheet.getLabelPaddingRight(), mHeight - styleSheet.getLabelPaddingBottom());
        String defaultVerticalAlign = styleSheet.text_vertical_align;
		Drawable defaultBackground = StyleSheet.getDrawable(browser.getContext(), browser, styleSheet.label_background_color);
		defaultBackground.setBounds(0, 0, mWidth, mHeight);
		defaultBackground.setAlpha(Math.round(styleSheet.getAlpha() * 255));
		Paint defaultPaint = styleSheet.getPaint();
        
        final String pSplit = paragraphSplit != null ? paragraphSplit : DEFAULT_PARAGRAPH_SPLIT;
        // Tabs become eight spaces before splitting, so breakText measures them as ordinary width.
        final String[] paragraphs = data.replaceAll("\\t", "        ").split(pSplit);
        
        ArrayList<LineInterface> lines = new ArrayList<LineInterface>();
        
        Rect pageRect = defaultRect;
        Paint paint = defaultPaint;
		// line_height is a percentage of text size with 150 as fallback; at size 20 lines are 30
		// pixels tall.
		int lineHeight = (int)(TorsalorUtilities.getInt(styleSheet.line_height.toLowerCase().replaceAll("%", ""), 
				150) * defaultPaint.getTextSize() / 100);
		
		for (int i = 0; i < paragraphs.length; i++) {
			String tmp = paragraphs[i];
			final String check = tmp.trim().toLowerCase();
			
			// Tags are matched on the trimmed, lower-cased copy, while attributes are read from
			// the original paragraph.
			if (check.startsWith("<pagebreak ") || check.startsWith("<pagebreak>") || check.startsWith("</pagebreak>") || check.startsWith("<pagebreak/>")) {
				
				String styleString = TorsalorUtilities.getAttribute(tmp, "style");
				StyleSheet style = styleSheet.clone().parseStyle(styleString);
				Drawable background;
				if (style.label_background_color.equalsIgnoreCase(styleSheet.label_background_color) && style.getAlpha() == styleSheet.getAlpha()) {
					background = defaultBackground;
				} else {
					background = StyleSheet.getDrawable(browser.getContext(), browser, style.label_background_color);
					background.setBounds(0, 0, mWidth, mHeight);
					background.setAlpha(Math.round(style.getAlpha() * 255));
				}
				// From here on pageRect bounds later images and the wrap width of later text.
				pageRect = new Rect(style.getLabelPaddingLeft(), style.getLabelPaddingTop(), mWidth - style.getLabelPaddingRight(), mHeight - style.getLabelPaddingBottom());
				
				String headerString = TorsalorUtilities.getAttribute(tmp, "header");
				StyleSheet header = styleSheet.clone().parseStyle(headerString);
				String footerString = TorsalorUtilities.getAttribute(tmp, "footer");
				StyleSheet footer = styleSheet.clone().parseStyle(footerString);
				lines.add(new PageBreakLine(pageRect, style.text_vertical_align, background, header, footer));
				
			} else if (check.startsWith("<paragraphbreak ") || check.startsWith("<paragraphbreak>") || check.startsWith("</paragraphbreak>") || check.startsWith("<paragraphbreak/>")) {
				
				final String styleString = TorsalorUtilities.getAttribute(tmp, "style");
				StyleSheet style = styleSheet.clone().parseStyle(styleString);
				Paint p = style.getPaint();
				// The held paint object is replaced only when the new style's paint differs, and
				// line height is recomputed from it.
				if (p.equals(defaultPaint)) {
					paint = defaultPaint;
				} else if (!p.equals(paint)) {
				    paint = p;
				}
				lineHeight = (int)(TorsalorUtilities.getInt(style.line_height.toLowerCase().replaceAll("%", ""), 
						150) * paint.getTextSize() / 100);
				
			} else if (check.startsWith("<img ")) {
				
				final Drawable src = StyleSheet.getDrawable(browser.getContext(), browser, TorsalorUtilities.getAttribute(tmp, "src"));
				final String w = TorsalorUtilities.getAttribute(tmp, "width");
				// A missing or unreadable size becomes -1, which DrawableLine treats as not given.
				final int width = (w == null) ? -1 : TorsalorUtilities.getInt(w.replaceAll("px", ""), -1);
				final String h = TorsalorUtilities.getAttribute(tmp, "height");
				final int height = (h == null) ? -1 : TorsalorUtilities.getInt(h.replaceAll("px", ""), -1);
				lines.add(new DrawableLine(src, width, height, pageRect.width(), pageRect.height()));
				
			} else {
				// An empty paragraph yields one blank line; the wrap loop adds nothing for it.
				if (tmp.length() == 0) lines.add(new TextLine("", lineHeight, paint));
				String title = null;
				if (check.startsWith("<title>")) {
					// Takes the text between the first ">" and the next "<" as the index title; a
					// bare "<title>" gives an empty one.
					title = tmp.split(">", 2)[1];
					if (title != null) title = title.split("<")[0];
					tmp = tmp.replaceAll("(?i)<title>", "");
					tmp = tmp.replaceAll("(?i)</title>", "");
				}
				while (tmp.length() > 0) {
					// Takes as many characters as fit the width, and at least one, so that the loop
					// ends even where no character fits.
					final int size = Math.max(1, paint.breakText(tmp, true, pageRect.width(), null));
					final TextLine line = new TextLine(tmp.substring(0, size), lineHeight, paint);
					// Only the first wrapped line carries the title, so the page it lands on gets
					// the index entry.
					if (title != null) {
						line.indexTitle = title;
						title = null;
					}
					lines.add(line);
					tmp = tmp.substring(size);
				}
			}
		}
		
		Page page = null;
		Rect rect = defaultRect;
		String verticalAlign = defaultVerticalAlign;
		Drawable background = defaultBackground;
		StyleSheet header = null;
		StyleSheet footer = null;
		for (int i = 0; i < lines.size(); i ++) {
			// Pages open lazily; before the first break the default rectangle, alignment and
			// background apply with no header or footer style.
			if (page == null) page = new Page(mWidth, mHeight, verticalAlign, rect, background, header, footer);
			if (lines.get(i).isPageBreak()) {
				// A break on an empty page drops that page, so a break just after a full page adds
				// no blank one.
				if (page.getContentHeight() > 0) {
					mPages.add(page);
				}
				PageBreakLine line = ((PageBreakLine)lines.get(i));
				rect = line.rect;
				verticalAlign = line.verticalAlign;
				background = line.background;
				header = line.headerStyle;
				footer = line.footerStyle;
				page = new Page(mWidth, mHeight, verticalAlign, rect, background, header, footer);
			} else {
				final LineInterface line = lines.get(i);
				page.add(line);
				if (line.getIndexTitle() != null) page.indexTitle = line.getIndexTitle();
				// Closes on the last line or when the next line would reach the rectangle height:
				// 400 pixels with 30-pixel lines holds 13, since 390 + 30 = 420.
				if (i == lines.size() - 1 || page.getContentHeight() + lines.get(i + 1).getHeight() >= page.getRect().height()) {
					mPages.add(page);
					page = null;
				}
			}
		}
		
		final int pageSize = mPages.size();
		for (int i = 0; i < pageSize; i++) {
			final Page p = mPages.get(i);
			// Pages without footer text get "page/total" text, using the base style's paint when
			// none was set; a footer of "hidden" keeps its text and stays undrawn.
			if (p.mFooter == null || p.mFooter.equals("")) {
				if (p.mFooterPaint == null) p.setFooter(styleSheet);
				p.mFooter = (i + 1) + "/" + pageSize;
			}
			if (p.indexTitle != null) {
				mIndexes.put(i + 1, p.indexTitle);
			}
		}
	}
	
	public Bitmap getPage(final int index) {
		// Out-of-range indexes give null; each call draws a new bitmap.
		return (index >= 0 && index <= mPages.size() - 1) ? mPages.get(index).draw() : null;
	}
	
	public int getTotal() {return mPages.size();}
	
	public HashMap<Integer, String> getIndexes() {return mIndexes;}
	
}
