/*
 * Handles the step 1 customer reply. It clears the loading state, then either stores the returned
 * customer id and the product id in checkout and opens step 2, or shows the server's field errors
 * on the step 1 form.
 */
package mobi.jalvato.android.checkout;

import android.util.Log;
import android.widget.Toast;

import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;

class CustomerCreateCallback implements JsonCallback {
	final CheckoutFragment owner;

	CustomerCreateCallback(CheckoutFragment checkoutFragment) {
		owner = checkoutFragment;
	}
	
	@Override
	public void onJsonLoaded(int reqHandle, JSONObject json) {
		try {
			owner.setLoading(false);
		}
		catch(Exception e){
			Log.w("Debugg", e);
		}
		try {
			// Both a JSON true and the string "true" count as success. Any missing key, including
			// data_response, ends in the connection-error toast.
			boolean success = (json.getString("success").equals("true"));
			JSONObject data = json.getJSONObject("data_response");
			if(success) {
				owner.checkout.setCustomerId(data.getString("customer_id"));
				owner.checkout.setProductId(owner.product.getId());
				owner.config.startSection(owner.getMainActivity(), owner.cellIndex, 0, owner.checkout, 2);
			}
			else {
				JSONObject errors = data.getJSONObject("errors");
				owner.showErrors(1, errors);
			}
		}
		catch (Exception e) {
			Toast.makeText(owner.getActivity(), R.string.err_no_conn, Toast.LENGTH_LONG).show();
		}
	}
}
