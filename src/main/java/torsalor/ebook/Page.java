/*
 * Holds one page's lines with a running height total and renders them to a new bitmap on request.
 * Drawing paints the background, stacks the lines at the top, middle or bottom of the content
 * rectangle, then writes the header above and the footer below it. PageFactory may overwrite the
 * package-visible footer text and index title before drawing.
 */
package torsalor.ebook;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import torsalor.core.style.StyleSheet;

public class Page {

	String indexTitle = null;
	private String mHeader = null;
	private Paint mHeaderPaint = null;
	private boolean mHeaderLine = false;
	String mFooter = null;
	Paint mFooterPaint = null;
	private boolean mFooterLine = false;

	private final int mWidth;
	private final int mHeight;
	/**
	 * Sum of added line heights, which PageFactory compares with the rectangle height to close the
	 * page.
	 */
	private int mContentHeight = 0;
	private final String mVerticalAlign;
	private final Rect mRect;
	private final Drawable mBackground;
	private final ArrayList<LineInterface> mLines;

	public Page(int width, int height, final String verticalAlign, final Rect rect, final Drawable bg, final StyleSheet headerStyle,
			final StyleSheet footerStyle) {
		mWidth = width;
		mHeight = height;
		mVerticalAlign = verticalAlign;
		mRect = rect;
		mBackground = bg;
		mLines = new ArrayList<LineInterface>();
		setHeader(headerStyle);
		setFooter(footerStyle);
	}

	public void add(LineInterface line) {
		mLines.add(line);
		mContentHeight += line.getHeight();
	}

	public void setHeader(StyleSheet headerStyle) {
		if (headerStyle != null) {
			mHeader = headerStyle.label;
			mHeaderLine = headerStyle.horizontal_line.equalsIgnoreCase("true");
			mHeaderPaint = headerStyle.getPaint();
		}
	}
	
	public void setFooter(StyleSheet footerStyle) {
		if (footerStyle != null) {
			mFooter = footerStyle.label;
			mFooterLine = footerStyle.horizontal_line.equalsIgnoreCase("true");
			mFooterPaint = footerStyle.getPaint();
		}
	}

	public boolean isNull() {return mLines == null || mLines.size() == 0;}

	public Rect getRect() {return mRect;}

	public int getContentHeight() {return mContentHeight;}

	/**
	 * Gives null for a page without lines.
	 */
	public Bitmap draw() {
		if (!isNull()) {
			final Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
			final Canvas canvas = new Canvas(bitmap);
			
			if (mBackground != null) mBackground.draw(canvas);
			
			final int startY;
			if (mVerticalAlign.equalsIgnoreCase("middle")) {
				// Any other alignment value means top; middle with a 100 to 500 rectangle and 300
				// pixels of content starts at 150.
				startY = mRect.top + Math.round((mRect.height() - mContentHeight) / 2);
			} else  if (mVerticalAlign.equalsIgnoreCase("bottom")) {
				startY = mRect.bottom - mContentHeight;
			} else {
				startY = mRect.top;
			}
			
			int lastY = startY;
			for (int i = 0; i < mLines.size(); i++) {
				final LineInterface line = mLines.get(i);
				// Each line spans the full content width, directly below the previous one.
				final Rect r = new Rect(mRect.left, lastY, mRect.right, lastY + line.getHeight());
				line.draw(canvas, r);
				lastY = r.bottom;
			}
			
			if (mHeaderPaint != null && mHeader != null && mHeader.length() > 0) {
				final int y;
				if (mHeaderLine) {
					canvas.drawLine(mRect.left, mRect.top - 12, mRect.right, mRect.top - 10, mHeaderPaint);
					y = mRect.top - 22;
				} else {
					// Without a rule the baseline sits mid-way in the top margin: top 60 and text
					// size 20 give 30 + 10 = 40.
					y = mRect.top / 2 + (int)(mHeaderPaint.getTextSize()) / 2;
				}
				canvas.drawText(mHeader, TextLine.getOriginX(mRect, mHeaderPaint), y, mHeaderPaint);
			}
			
			// A footer reading "hidden" in any letter case is not drawn.
			if (mFooterPaint != null && mFooter != null && !mFooter.toLowerCase().equals("hidden") && mFooter.length() > 0) {
				final int y;
				if (mFooterLine) {
					canvas.drawLine(mRect.left, mRect.bottom + 10, mRect.right, mRect.bottom + 12, mFooterPaint);
					y = mRect.bottom + 16 + (int)(mFooterPaint.getTextSize());
				} else {
					// Centres the baseline in the bottom margin: bottom 440, height 480 and text
					// size 20 give 440 + 20 + 10 - 2 = 468.
					y = mRect.bottom + (mHeight - mRect.bottom) / 2 + (int)(mFooterPaint.getTextSize()) / 2 - 2;
				}
				canvas.drawText(mFooter, TextLine.getOriginX(mRect, mFooterPaint), y, mFooterPaint);
			}
			return bitmap;
		}
		return null;
	}

}
