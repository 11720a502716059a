/*
 * Ends a WebFragment's loading state when a page finishes and hands every link the page follows to
 * the main activity. It shares state with the fragment by reading viewCreated and animateFirst
 * directly.
 */
package mobi.jalvato.android.frame;

import android.os.Build;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressWarnings ("deprecation")
class WebFragmentClient extends WebViewClient {
	final WebFragment fragment;

	WebFragmentClient(WebFragment parent) {
		super();
		this.fragment = parent;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// The page can finish after the fragment's view is gone, so the UI work is skipped then.
		if (this.fragment.viewCreated) {
			this.fragment.setLoading(false);
			view.setVisibility(View.VISIBLE);
			// The slide-in animation plays only for the first finished page; later pages appear
			// without it.
			if (this.fragment.animateFirst) {
				this.fragment.animateFirst = false;
				view.startAnimation(AnimationUtils.makeInChildBottomAnimation(this.fragment.getActivity()));
			}
			this.fragment.refresh();

			// Request focus explicitly below API level 16
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.requestFocus(View.FOCUS_DOWN);
			}
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// True tells the WebView the activity handled the URL; false lets the WebView load it
		// itself.
		return this.fragment.getMainActivity().openUrl(url, null);
	}
}
