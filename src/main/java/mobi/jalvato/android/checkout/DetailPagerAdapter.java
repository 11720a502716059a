/*
 * Supplies the pages of the detail pager: one per feed item held by the parent fragment, followed
 * by extra placeholder pages titled "more". Each item page is inflated as an HTML web view or as a
 * styled text body, chosen by the fragment's isHtmlItem. HTML links go through a shared
 * DetailWebViewClient, and inline images in text bodies come from getDrawable. Views are added to
 * and removed from the fragment's pager directly, and each view is also its page's key object.
 */
package mobi.jalvato.android.checkout;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import mobi.jalvato.android.core.AdUnit;
import mobi.jalvato.android.core.FeedItem;
import mobi.jalvato.android.core.RemoteImageDrawable;
import mobi.jalvato.android.core.UCell;
import mobi.jalvato.android.core.UniversoManager;
import mobi.jalvato.android.u1096212.R;

/**
 * Pager adapter for the detail ViewPager. This class is responsible for infla-
 * ting an HTML or a text body for each item, followed by the "more" pages.
 */
class DetailPagerAdapter extends PagerAdapter implements Html.ImageGetter, View.OnClickListener {

	/**
	 * The parent fragment, which holds the items shown by the pages.
	 */
	final MediaDetailFragment fragment;

	/**
	 * Set only while Html.fromHtml runs, and null at all other times.
	 */
	private TextView currentText = null;

	/**
	 * Created on the first HTML page and then reused by every later HTML page.
	 */
	private WebViewClient webClient = null;

	/**
	 * Constructs a DetailPagerAdapter object.
	 * 
	 * @param fragment
	 *            The parent fragment.
	 */
	DetailPagerAdapter(MediaDetailFragment fragment) {
		this.fragment = fragment;
	}

	// @see android.support.v4.view.PagerAdapter#getCount()
	@Override
	public int getCount() {
		// For example, 3 items with an extraCount of 2 give 5 pages, where positions 3 and 4 are
		// placeholders.
		return fragment.pages.size() + fragment.extraCount;
	}

	// @see android.support.v4.view.PagerAdapter#getItemPosition(java.lang.Object)
	@Override
	public int getItemPosition(Object object) {
		// Treat every page as changed, so it is always recreated.
		return POSITION_NONE;
	}

	// @see
	// android.support.v4.view.PagerAdapter#getPageTitle(int)
	@Override
	public CharSequence getPageTitle(int position) {
		if (position < fragment.pages.size()) {
			return fragment.pages.get(position).getDisplayTitle();
		}
		// Every position past the items shares the same "more" title.
		return fragment.getString(R.string.lbl_more);
	}

	// @see
	// android.support.v4.view.PagerAdapter
	// #instantiateItem(android.view.ViewGroup, int)
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view;
		if (position >= fragment.pages.size()) {
			view = fragment.createPlaceholderView();
		} else {
			FeedItem item = fragment.pages.get(position);
			AdUnit adUnit = UniversoManager.peekInstance().getAdUnit();
			boolean isHtml = fragment.isHtmlItem(item);

			view = fragment.getActivity().getLayoutInflater()
					.inflate(isHtml ? R.layout.upurchase_detail_body_html : R.layout.upurchase_detail_body_text, null);

			// Child 0 is styled here, and the inflated root is styled again after the body is
			// bound.
			UCell.applyCellStyle(((ViewGroup) view).getChildAt(0), adUnit, 1, 1);
			View body = view.findViewById(R.id.ucell_description);
			if (isHtml) {
				WebView html = (WebView) body;
				UCell.loadItem(html, adUnit, 1, item);
				if (webClient == null) {
					webClient = new DetailWebViewClient(this);
				}
				html.setWebViewClient(webClient);
			} else {
				TextView text = (TextView) body;
				TextView title = (TextView) view.findViewById(R.id.ucell_title);
				UCell.setStyledText(title, adUnit, 1, item.getTitle());
				if (item.getDescriptionHtml().length() > 0) {
					UCell.applyTextStyle(text, adUnit, 1);
					// Lets getDrawable() know which view the images belong to.
					currentText = text;
					text.setText(UCell.formatHtml(Html.fromHtml(item.getDescriptionHtml(), this, null)),
							TextView.BufferType.SPANNABLE);
					// Cleared right after parsing, so any image getDrawable is asked for later
					// gets a null view.
					currentText = null;
					text.setMovementMethod(LinkMovementMethod.getInstance());
				} else {
					// Plain text without HTML still has its web URLs turned into links.
					text.setAutoLinkMask(Linkify.WEB_URLS);
					UCell.setStyledText(text, adUnit, 1, item.getDescription());
				}
				// Bind the footer.
				TextView footer = (TextView) view.findViewById(R.id.ucell_footer);
				UCell.setStyledText(footer, adUnit, 1, item.getFooter());
				view.findViewById(R.id.ucell_image).setOnClickListener(this);
				// Only text pages are tagged with their item; HTML pages carry no tag.
				view.setTag(item);
			}
			UCell.applyCellStyle(view, adUnit, 1, 1);
			// This is an exact, case-sensitive string match, so only "true" shows the buy button.
			if (item.getAvailableToSell().equals("true")) {
				Button buyButton = (Button) view.findViewById(R.id.ucell_action_button);
				UCell.setStyledText(buyButton, adUnit, 6, fragment.getActivity().getString(R.string.button_buy));
				buyButton.setVisibility(View.VISIBLE);
				// Passes the item's feed index, not the pager position, so section headers count
				// toward it.
				buyButton.setOnClickListener(new BuyClickListener(this, item.getIndex()));
			}
		}
		// Added to the fragment's pager at index 0 rather than to the container argument;
		// destroyItem removes it from the same pager.
		fragment.pager.addView(view, 0);
		return view;
	}

	// @see
	// android.support.v4.view.PagerAdapter
	// #destroyItem(android.view.ViewGroup, int, java.lang.Object)
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		fragment.pager.removeView((View) object);
	}

	// @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the view itself as the key.
		return view == object;
	}

	// @see android.text.Html.ImageGetter#getDrawable(java.lang.String)
	@Override
	public Drawable getDrawable(String source) {
		// A new drawable is made for each image source and tied to the text view being filled.
		return new RemoteImageDrawable(currentText, source);
	}

	// @see android.view.View.OnClickListener#onClick(android.view.View)
	@Override
	public void onClick(View view) {
		// Clicking the image on any page calls playCurrentItem, whichever page the clicked view
		// belongs to.
		fragment.playCurrentItem();
	}
}
