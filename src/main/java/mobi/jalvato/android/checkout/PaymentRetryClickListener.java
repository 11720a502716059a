/*
 * Handles the step 4 retry button: each click restarts the PagSeguro payment with the data already
 * held in checkout.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class PaymentRetryClickListener implements View.OnClickListener {
	final CheckoutFragment owner;

	PaymentRetryClickListener(CheckoutFragment checkoutFragment) {
		owner = checkoutFragment;
	}

	@Override
	public void onClick(final View pressedButton) {
		owner.startPagSeguroPayment();
	}

}
