/*
 * Routes WebView link taps on detail pages: one fixed URL plays the current item, and every other
 * URL goes to the main activity's openUrl, hinted "shop" when it matches store product patterns.
 */
package mobi.jalvato.android.moblet.detail;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class DetailWebViewClient extends WebViewClient {

  final DetailPagerAdapter owner;

  DetailWebViewClient(DetailPagerAdapter adapter) {
    super();
    owner = adapter;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    if ("http://app.example/%7C".equals(url)) {
      return owner.fragment.playCurrent();
    }

    String openHint;
    if (url.matches("^http.*(mercadolivre|catalog/product/view/id).*")) {
      openHint = "shop";
    } else {
      openHint = null;
    }
    return owner.fragment.getMainActivity().openUrl(url, openHint);
  }
}
