/*
 * Wraps an image as a page line, sized once in the constructor and centred in the rectangle the
 * page passes to draw. Given width and height are used, else the drawable's own size, shrunk in
 * proportion when a side exceeds its maximum.
 */
package torsalor.ebook;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DrawableLine implements LineInterface {
	
	private final Drawable mDrawable;
	private final Rect mRect;
	
	public DrawableLine(Drawable aDrawable, int targetWidth, int targetHeight, int maxWidth, int maxHeight) {
		mDrawable = aDrawable;
		mRect = getScaledImageRect(aDrawable, targetWidth, targetHeight, maxWidth, maxHeight);
	}
	
	public boolean isNull() {return mDrawable == null;}
	
	public boolean isPageBreak() {return false;}
	
	public int getHeight() {return mRect.height();}
	
	public void draw(Canvas canvas, Rect rect) {
		if (!isNull()) {
			// Centres the image: in a 300-wide slot a 200-wide image starts 50 pixels in.
			final int left = rect.left + (rect.width() - mRect.width()) / 2;
			final int top = rect.top + (rect.height() - mRect.height()) / 2;
			mDrawable.setBounds(left, top, left + mRect.width(), top + mRect.height());
			mDrawable.draw(canvas);
		}
	}
	
	/**
	 * Negative sizes on both axes give the whole box; otherwise the larger ratio decides, so
	 * 800x400 in a 400x600 box gets scale 2 and becomes 400x200, while smaller images keep their
	 * size.
	 */
	public static Rect getScaledImageRect(Drawable imageDrawable, int maxWidth, int maxHeight) {
		final int imageWidth = imageDrawable.getIntrinsicWidth();
		final int imageHeight = imageDrawable.getIntrinsicHeight();
		final Rect rect;
		if (imageWidth < 0 && imageHeight < 0) {
			rect = new Rect(0, 0, maxWidth, maxHeight);
		} else {
			final float scale = Math.max((float)imageWidth / (float)maxWidth, (float)imageHeight / (float)maxHeight);
			rect = scale > 1? new Rect(0, 0, Math.round((float)imageWidth / scale), Math.round((float)imageHeight / scale)) : new Rect(0, 0, imageWidth, imageHeight);
		}
		return rect;
	}
	
	/**
	 * Negative targets count as not given; a single target only lowers its own bound, and two
	 * targets are scaled themselves, so 600x300 in 300x400 becomes 300x150.
	 */
	public static Rect getScaledImageRect(Drawable imageDrawable, int targetWidth, int targetHeight, int maxWidth, int maxHeight) {
		final Rect rect;
		if (targetWidth < 0 && targetHeight < 0) {
			rect = DrawableLine.getScaledImageRect(imageDrawable, maxWidth, maxHeight);
		} else if (targetWidth < 0) {
			rect = DrawableLine.getScaledImageRect(imageDrawable, maxWidth, Math.min(targetHeight, maxHeight));
		} else if (targetHeight < 0) {
			rect = DrawableLine.getScaledImageRect(imageDrawable, Math.min(targetWidth, maxWidth), maxHeight);
		} else {
			final float scale = Math.max((float)targetWidth / (float)maxWidth, (float)targetHeight / (float)maxHeight);
			rect = scale > 1? new Rect(0, 0, Math.round((float)targetWidth / scale), Math.round((float)targetHeight / scale)) : 	new Rect(0, 0, targetWidth, targetHeight);
		}
		return rect;
	}
	
	@Override
	public String getIndexTitle() {return null;}
	
}
