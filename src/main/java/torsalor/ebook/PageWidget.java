/*
 * Draws the current page bitmap over an optional background drawable, scaled to fit and centred,
 * and turns pages on taps. Bitmaps are fetched one at a time from the BitmapGetter, which is asked
 * again on each turn, so only the current page is held. turn keeps the index within 0 to total -
 * 1; within range it redraws and runs the callback, and at either end it runs only that end's
 * runnable. Taps act only once setDefaultOnTouchListener(true) has installed the listener.
 */
package torsalor.ebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows one page at a time, fitted to the view; a tap on the right half turns to the next page,
 * on the left half to the previous one.
 */
public class PageWidget extends View {
	
	/**
	 * Supplies the bitmap for a page index. It is called at construction with the start index and
	 * again on each turn that stays in range.
	 */
	public interface BitmapGetter {
		Bitmap get(int index);
	}
	
	private final BitmapGetter mBitmapGetter;
	private final int mTotal;
	private int mIndex;
	private Bitmap mBitmap;
	private final Drawable mPageBack;
	private final Runnable mCallback;
	private final Runnable mFirstPageRunnable;
	private final Runnable mLastPageRunnable;
	
	private final OnTouchListener mTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only the release turns the page. Returning true consumes the down event, so the up
			// event follows. An x at or past half the width counts as the right half: in a
			// 320-wide view, x = 160 turns forward.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				turn(event.getX() >= getWidth() / 2f ? 1 : -1);
			}
			return true;
		}
	};
	
	public PageWidget(Context context, BitmapGetter bitmapGetter, int total, int startIndex, Drawable pageBack, 
			Runnable callback, Runnable firstPageRunnable, Runnable lastPageRunnable) {
		super(context);
		mBitmapGetter = bitmapGetter;
		mTotal = total;
		mIndex = startIndex;
		// The start index is fetched without a range check.
		mBitmap = bitmapGetter.get(startIndex);
		mPageBack = pageBack;
		mCallback = callback;
		mFirstPageRunnable = firstPageRunnable;
		mLastPageRunnable = lastPageRunnable;
	}
	
	public void setDefaultOnTouchListener(boolean enabled) {
		// Passing false removes the listener, which leaves the widget without tap paging.
		setOnTouchListener(enabled ? mTouchListener : null);
	}
	
	/**
	 * Past either end only the runnable for that end runs.
	 */
	private void turn(int step) {
		final int index = mIndex + step;
		if (index < 0) {
			if (mFirstPageRunnable != null) mFirstPageRunnable.run();
		} else if (index >= mTotal) {
			if (mLastPageRunnable != null) mLastPageRunnable.run();
		} else {
			mIndex = index;
			mBitmap = mBitmapGetter.get(index);
			// invalidate schedules onDraw with the new bitmap before the callback runs.
			invalidate();
			if (mCallback != null) mCallback.run();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (mPageBack != null) {
			mPageBack.setBounds(0, 0, getWidth(), getHeight());
			mPageBack.draw(canvas);
		}
		if (mBitmap != null) {
			// The smaller scale keeps the whole page visible. A 640 x 960 bitmap in a 320 x 600
			// view scales by min(0.5, 0.625) = 0.5 to 320 x 480, and is centred with top = (600 -
			// 480) / 2 = 60.
			final float scale = Math.min((float)getWidth() / mBitmap.getWidth(), (float)getHeight() / mBitmap.getHeight());
			final int width = Math.round(mBitmap.getWidth() * scale);
			final int height = Math.round(mBitmap.getHeight() * scale);
			final int left = (getWidth() - width) / 2;
			final int top = (getHeight() - height) / 2;
			// A null source rect draws the whole bitmap into the destination.
			canvas.drawBitmap(mBitmap, null, new Rect(left, top, left + width, top + height), null);
		}
	}
	
}
