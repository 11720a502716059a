/*
 * Handles the step 4 finish or cancel button: each click calls finishCheckout, which reloads the
 * page through config.
 */
package mobi.jalvato.android.checkout;

import android.view.View;

class FinishClickListener implements View.OnClickListener {
	final CheckoutFragment owner;

	FinishClickListener(CheckoutFragment checkoutFragment) {
		owner = checkoutFragment;
	}

	@Override
	public void onClick(final View pressedButton) {
		owner.finishCheckout();
	}

}
