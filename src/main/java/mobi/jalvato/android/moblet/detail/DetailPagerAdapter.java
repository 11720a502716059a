/*
 * Builds the pages of a media detail pager from the fragment's pages list, followed by extraCount
 * placeholder pages. Each item page is inflated either as an HTML body shown in a WebView, whose
 * link taps go to a shared DetailWebViewClient, or as a text body whose HTML description is
 * rendered with this adapter as the image getter. Tapping the text page's image, or the play link
 * inside the WebView, asks the fragment to play the current item. Page views are added to and
 * removed from fragment.pager directly.
 */
package mobi.jalvato.android.moblet.detail;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import mobi.jalvato.android.core.AdUnit;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.RemoteImageDrawable;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.detail.MediaDetailFragment;
import mobi.jalvato.android.u1096212.R;

public class DetailPagerAdapter extends PagerAdapter implements Html.ImageGetter, View.OnClickListener {

  final MediaDetailFragment fragment;
  private TextView htmlTarget = null;
  private WebViewClient webClient = null;

  public DetailPagerAdapter(MediaDetailFragment frag) {
    super();
    fragment = frag;
  }

  @Override
  public int getCount() {
    // Extra pages follow the items: with 3 pages and extraCount 1 the count is 4, and position 3
    // is a placeholder titled with lbl_more.
    return fragment.pages.size() + fragment.extraCount;
  }

  @Override
  public int getItemPosition(Object object) {
    // POSITION_NONE makes the pager recreate every page on each notifyDataSetChanged.
    return POSITION_NONE;
  }

  @Override
  public CharSequence getPageTitle(int position) {
    return position < fragment.pages.size() ?
        fragment.pages.get(position).getDisplayTitle() :
        fragment.getString(R.string.lbl_more);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    View page;
    if (position < fragment.pages.size()) {
      FeedItem item = fragment.pages.get(position);
      AdUnit adUnit = UniversoManager.peekInstance().getAdUnit();
      boolean isHtml = fragment.isHtmlItem(item);

      page = fragment.getActivity().getLayoutInflater().inflate(isHtml ? R.layout.udetail_body_html : R.layout.udetail_body_text,
                                                                null);
      View cell = ((ViewGroup)page).getChildAt(0);
      // The cell style goes on the first child of the inflated layout, not on the root.
      UCell.applyCellStyle(cell, adUnit, 1, 1);

      View target = page.findViewById(R.id.ucell_description);
      if (isHtml) {
        WebView webView = (WebView)target;
        UCell.loadItem(webView, adUnit, 1, item);
        // Created on first use and shared by every WebView page of this adapter.
        if (webClient == null) {
          webClient = new DetailWebViewClient(this);
        }
        webView.setWebViewClient(webClient);
      } else {
        TextView text = (TextView)page.findViewById(R.id.ucell_title);
        UCell.setStyledText(text, adUnit, 1, item.getTitle());

        text = (TextView)target;
        if (item.getDescriptionHtml().length() > 0)  {
          UCell.applyTextStyle(text, adUnit, 1);
          // Set only while fromHtml runs so getDrawable can hand this TextView to each
          // RemoteImageDrawable; afterwards it is null again.
          htmlTarget = text;
          text.setText(UCell.formatHtml(Html.fromHtml(item.getDescriptionHtml(), this, null)), TextView.BufferType.SPANNABLE);
          htmlTarget = null;

          // Lets the link spans in the rendered HTML respond to taps.
          text.setMovementMethod(LinkMovementMethod.getInstance());
        } else  {
          // A plain description gets its web URLs auto-linked instead.
          text.setAutoLinkMask(Linkify.WEB_URLS);
          UCell.setStyledText(text, adUnit, 1, item.getDescription());
        }

        text = (TextView)page.findViewById(R.id.ucell_footer);
        UCell.setStyledText(text, adUnit, 1, item.getFooter());

        page.findViewById(R.id.ucell_image).setOnClickListener(this);
        // Tags the text page with its item.
        page.setTag(item);
      }
    } else {
      page = fragment.createPlaceholderView();
    }
    // Index 0 puts the new page first among the pager's children.
    fragment.pager.addView(page, 0);
    return page;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    fragment.pager.removeView((View)object);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // The page view itself is the key object returned by instantiateItem.
    return view == object;
  }

  // ImageGetter implementation
  @Override
  public Drawable getDrawable(String source) {
    return new RemoteImageDrawable(htmlTarget, source);
  }

  // OnClickListener implementation
  @Override
  public void onClick(View view) {
    fragment.playCurrent();
  }
}
