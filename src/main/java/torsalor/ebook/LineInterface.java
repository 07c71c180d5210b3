/*
 * Contract for entries that Page stacks and draws in order.
 */
package torsalor.ebook;

import android.graphics.Canvas;
import android.graphics.Rect;

public interface LineInterface {
	boolean isNull();
	boolean isPageBreak();
	int getHeight();
	void draw(Canvas canvas, Rect rect);
	String getIndexTitle();
}
