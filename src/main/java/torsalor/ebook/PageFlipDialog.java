/*
 * Shows a PageFactory's pages in a dialog through a PageWidget given the page count, start index,
 * the dialog style's background and the passed runnables. The widget asks for bitmaps by index
 * through a callback, so pages are drawn only when requested.
 */
package torsalor.ebook;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.style.StyleSheet;
import torsalor.core.widget.DivDialog;

public class PageFlipDialog extends DivDialog {
	
	public PageWidget pageView;
	public PageFactory pageFactory;
	
	public PageFlipDialog(final TorsalorBrowser browser, final String dialogId, 
			final PageFactory thePageFactory, final String style, 
			final int startIndex, final Runnable callback, 
			final Runnable firstPageRunnable, final Runnable lastPageRunnable) {
		super(browser, dialogId, style);
		pageFactory = thePageFactory;
		// Reads the pageFactory field at each call.
		PageWidget.BitmapGetter bitmapGetter = new PageWidget.BitmapGetter() {
			@Override
			public Bitmap get(int index) {
				return pageFactory.getPage(index);
			}
		};
		Drawable pageBack = StyleSheet.getDrawable(
				browser.getContext(), browser, styleSheet.background_color);
		pageView = new PageWidget(browser.getContext(), bitmapGetter, pageFactory.getTotal(), 
				startIndex, pageBack, callback, firstPageRunnable, lastPageRunnable);
		pageView.setDefaultOnTouchListener(true);
		addChild(pageView);
	}
	
}
