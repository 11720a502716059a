/*
 * Receives the PagSeguro outcome, records it in checkout's selected flag and opens step 4 with the
 * same checkout. setupStepFour then reads that flag to show success or failure.
 */
package mobi.jalvato.android.checkout;

import android.content.Context;
import android.util.Log;

import br.com.obnelia.ps.library.PagSeguro.PagSeguroListener;
import br.com.obnelia.ps.library.PagSeguroResponse;

class PagSeguroResultListener implements PagSeguroListener {
	final CheckoutFragment owner;

	PagSeguroResultListener(CheckoutFragment checkoutFragment) {
		owner = checkoutFragment;
	}
	
	@Override
	public void onFailure(PagSeguroResponse pagSeguroResponse, Context context) {
		owner.checkout.setSelected(false);
		Log.w("Debugg", "Fail! Response: " + pagSeguroResponse.getMessage());
		// The response message is only logged; step 4 shows a generic failure text instead.
		owner.config.startSection(owner.getMainActivity(), owner.cellIndex, 0, owner.checkout, 4);
	}

	@Override
	public void onSuccess(PagSeguroResponse pagSeguroResponse, Context context) {
		owner.checkout.setSelected(true);
		Log.w("Debugg", "Success! Response: " + pagSeguroResponse.getMessage());
		owner.config.startSection(owner.getMainActivity(), owner.cellIndex, 0, owner.checkout, 4);
	}
	
	
}
