package mobi.jalvato.android.checkout;

import android.view.View;

class BuyClickListener implements View.OnClickListener {

	final DetailPagerAdapter adapter;

	final int position;

	/**
	 * @param detailPagerAdapter
	 *            the adapter that created the button.
	 * @param i
	 *            the feed index of the item to buy (section headers included).
	 */
	BuyClickListener(DetailPagerAdapter detailPagerAdapter, int i) {
		this.adapter = detailPagerAdapter;
		this.position = i;
	}

	// @see android.view.View.OnClickListener#onClick(android.view.View)
	@Override
	public void onClick(View view) {
		this.adapter.fragment.host.startSection(this.adapter.fragment.getMainActivity(), this.position, 0, null, 1);
	}
}
