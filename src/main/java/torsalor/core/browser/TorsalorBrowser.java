package torsalor.core.browser;

import android.content.Context;

/**
 * The host that a book is shown in; it hands its Android Context to the views and dialogs.
 */
public class TorsalorBrowser {
	
	private final Context mContext;
	
	public TorsalorBrowser(Context context) {
		mContext = context;
	}
	
	/**
	 * DivDialog builds its dialog and content view with this Context.
	 */
	public Context getContext() {return mContext;}
	
}
