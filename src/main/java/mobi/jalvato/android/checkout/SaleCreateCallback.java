/*
 * Handles the step 2 sale reply. It clears the loading state, then either copies the price, sale
 * id, seller data and decoded payment credentials into checkout and starts the PagSeguro payment,
 * or shows the address errors from the server.
 */
package mobi.jalvato.android.checkout;

import android.util.Log;
import android.widget.Toast;

import mobi.jalvato.android.cache.JsonCallback;
import mobi.jalvato.android.core.Decoder;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONObject;

class SaleCreateCallback implements JsonCallback {
	final CheckoutFragment owner;

	SaleCreateCallback(CheckoutFragment checkoutFragment) {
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
			boolean success = (json.getString("success").equals("true"));
			JSONObject data = json.getJSONObject("data_response");
			if(success) {
				owner.checkout.setPrice(data.getString("total_price"));
				owner.checkout.setId(data.getString("sale_id"));
				owner.checkout.setSellerName(data.getString("seller_name"));
				owner.checkout.setSellerEmail(data.getString("seller_email"));
				owner.checkout.setAppId(Decoder.decode(data.getString("integrator_application")));
				owner.checkout.setAppKey(Decoder.decode(data.getString("integrator_key")));
				JSONObject sellerPaymentData = data.getJSONObject("seller_payment_data");
				// The payment starts only after every field above is set, since
				// startPagSeguroPayment reads all of them.
				owner.checkout.setAuthToken(Decoder.decode(sellerPaymentData.getString("code")));
				owner.startPagSeguroPayment();
			}
			else {
				JSONObject errors = data.getJSONObject("errors");
				owner.showErrors(2, errors);
			}
		}
		catch (Exception e) {
			// A missing key aborts partway through, so any fields already set keep their new
			// values and no payment starts.
			Log.w("Debugg", e);
			Toast.makeText(owner.getActivity(), R.string.err_no_conn, Toast.LENGTH_LONG).show();
		}

	}
}
