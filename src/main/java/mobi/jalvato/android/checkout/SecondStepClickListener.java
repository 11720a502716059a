/*
 * Handles the step 2 button: each click calls submitSale, which validates the address form before
 * posting the sale.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class SecondStepClickListener implements View.OnClickListener {
	final CheckoutFragment owner;

	SecondStepClickListener(CheckoutFragment checkoutFragment) {
		owner = checkoutFragment;
	}

	@Override
	public void onClick(final View pressedButton) {
		owner.submitSale();
	}

}
