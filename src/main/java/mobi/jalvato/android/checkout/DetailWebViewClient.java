package mobi.jalvato.android.checkout;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class DetailWebViewClient extends WebViewClient {

	final DetailPagerAdapter adapter;

	/**
	 * @param adapter
	 *            the adapter whose fragment handles the links.
	 */
	DetailWebViewClient(DetailPagerAdapter adapter) {
		this.adapter = adapter;
	}

	// @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if ("http://app.example/%7C".equals(url)) {
			return adapter.fragment.playCurrentItem();
		}
		if (url.matches("^http.*(mercadolivre|catalog/product/view/id).*")) {
			// Product pages are reported as shop events.
			return adapter.fragment.getMainActivity().openUrl(url, "shop");
		}
		return adapter.fragment.getMainActivity().openUrl(url, null);
	}
}
