package torsalor.core.widget;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.style.StyleSheet;

/**
 * A dialog without a title whose content is a FrameLayout filling it; the style is parsed for
 * subclasses to read.
 */
public class DivDialog extends Dialog {
	
	protected final StyleSheet styleSheet;
	private final FrameLayout mContent;
	
	public DivDialog(final TorsalorBrowser browser, final String dialogId, final String style) {
		super(browser.getContext());
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A null style leaves every default in place.
		styleSheet = new StyleSheet().parseStyle(style);
		mContent = new FrameLayout(browser.getContext());
		setContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public void addChild(View view) {
		// Children stack in the FrameLayout, and later ones are drawn over earlier ones.
		mContent.addView(view);
	}
	
}
