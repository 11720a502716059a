/*
 * Handles the step 1 button: each click calls submitCustomer, which validates the customer form
 * before posting it.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class FirstStepClickListener implements View.OnClickListener {
	final CheckoutFragment owner;

	FirstStepClickListener(CheckoutFragment checkoutFragment) {
		owner = checkoutFragment;
	}

	@Override
	public void onClick(final View pressedButton) {
		owner.submitCustomer();
	}

}
