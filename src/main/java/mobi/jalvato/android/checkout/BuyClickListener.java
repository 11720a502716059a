package mobi.jalvato.android.checkout;

import android.view.View;

class BuyClickListener implements View.OnClickListener {

	final DetailPagerAdapter adapter;

	final int position;

	/**
	 * @param adapter
	 *            the adapter that created the button.
	 * @param position
	 *            the feed index of the item to buy (section headers included).
	 */
	BuyClickListener(DetailPagerAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	// @see android.view.View.OnClickListener#onClick(android.view.View)
	@Override
	public void onClick(View view) {
		this.adapter.fragment.host.startSection(this.adapter.fragment.getMainActivity(), this.position, 0, null, 1);
	}
}
