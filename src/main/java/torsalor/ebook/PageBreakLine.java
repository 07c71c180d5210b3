/*
 * Marks where a new page starts and carries the layout for the pages after it: content rectangle,
 * vertical alignment, background and header and footer styles. With zero height and no drawing, it
 * is read by PageFactory and never added to a Page.
 */
package torsalor.ebook;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import torsalor.core.style.StyleSheet;

public class PageBreakLine implements LineInterface {
	
	public final Rect rect;
	public final String verticalAlign;
	public final Drawable background;
	public final StyleSheet headerStyle;
	public final StyleSheet footerStyle;
	
	public PageBreakLine(final Rect rect, final String verticalAlign, final Drawable background, final StyleSheet headerStyle, final StyleSheet footerStyle) {
		this.rect = rect;
		this.verticalAlign = verticalAlign;
		this.background = background;
		this.headerStyle = headerStyle;
		this.footerStyle = footerStyle;
	}
	
	public boolean isNull() {return false;}
	
	public boolean isPageBreak() {return true;}

	public int getHeight() {return 0;}
	
	public void draw(Canvas canvas, Rect rect) {}
	
	@Override
	public String getIndexTitle() {return null;}
	
}
