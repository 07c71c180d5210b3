package torsalor.ebook;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A line of text, drawn vertically centred in the rectangle it is drawn into.
 */
public class TextLine implements LineInterface {
	
	String indexTitle = null;
	private final String mText;
	private final int mHeight;
	private final Paint mPaint;
	
	public TextLine(String text, int height, Paint paint) {
		mText = text;
		mHeight = height;
		mPaint = paint;
	}
	
	/**
	 * A null text draws nothing but still takes its height.
	 */
	public boolean isNull() {return mText == null;}
	
	public boolean isPageBreak() {return false;}
	
	public int getHeight() {return mHeight;}
	
	public void draw(Canvas canvas, Rect rect) {
		if (!isNull()) {
			final Paint.FontMetrics metrics = mPaint.getFontMetrics();
			// The baseline that puts the middle of ascent and descent on the middle of rect.
			final float y = rect.exactCenterY() - (metrics.ascent + metrics.descent) / 2;
			// For example, an ascent of -14, a descent of 4 and a centre of 100 put the baseline
			// at 105.
			canvas.drawText(mText, getOriginX(rect, mPaint), y, mPaint);
		}
	}
	
	/**
	 * The x that drawText aligns the text to with the paint's alignment.
	 */
	public static int getOriginX(Rect rect, Paint paint) {
		// Must match the paint's alignment, because drawText treats x as the left edge, centre or
		// right edge accordingly.
		switch (paint.getTextAlign()) {
			case CENTER: return rect.centerX();
			case RIGHT: return rect.right;
			default: return rect.left;
		}
	}
	
	@Override
	public String getIndexTitle() {return indexTitle;}
	
}
