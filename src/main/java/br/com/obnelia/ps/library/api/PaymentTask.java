/*
 * Runs the card payment off the main thread as a strict chain of blocking HTTP calls: ensure a
 * session token exists, fetch an RSA public key, encrypt the card number, trade it for a durable
 * token, trade that plus the CVV for a transient token, then post the payment. Each step reads
 * values the step before wrote into restClient.businessContext, so the order cannot change.
 * doInBackground turns any exception into the ERROR response. onPostExecute, on the main thread,
 * dismisses the shared progress dialog and hands the result to the client's success or failure
 * route.
 */
package br.com.obnelia.ps.library.api;

import android.os.AsyncTask;
import android.util.Log;

import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.androidquery.callback.AjaxCallback;
import br.com.obnelia.ps.library.api.security.RSACrypt;
import br.com.obnelia.ps.library.api.vo.BaseDFResponseVO;
import br.com.obnelia.ps.library.api.vo.ModulusExponentVO;
import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;

import org.json.JSONObject;

class PaymentTask extends AsyncTask<Void, Void, PagSeguroResponse> {

	/**
	 * Card data captured at construction; in this task only the card number is encrypted, while
	 * month, year and cvv go into query strings as given.
	 */
	final RestClient restClient;
	final String cardNumber;
	final String month;
	final String year;
	final String cvv;

	PaymentTask(RestClient restClient, String cardNumber, String month, String year, String cvv) {
		this.restClient = restClient;
		this.cardNumber = cardNumber;
		this.month = month;
		this.year = year;
		this.cvv = cvv;
	}

	@Override
	protected PagSeguroResponse doInBackground(Void... params) {
		PagSeguroResponse response;
		try{
			// Because this runs off the main thread, the call blocks until the session reply is
			// stored; a missing token makes the next dereference throw, and the outer catch
			// returns ERROR.
			restClient.initDFSessionToken();


			String url = restClient.businessContext.getEnvironment().getBaseURLDF()+"/df-fe/mvc/creditcard/v1/getPublicKey?origin=pagseguro-checkout-d-newcard&tk="+
			restClient.businessContext.getDfSessionToken().getDfToken()+"&owner="+restClient.businessContext.getDfSessionToken().getAccessID();		
			AjaxCallback<ModulusExponentVO> publicKeyCallback = new AjaxCallback<ModulusExponentVO>();
			publicKeyCallback.transformer(restClient.gson).type(ModulusExponentVO.class).url(url);
			// sync runs the request on this thread; a null result makes the encrypt line throw,
			// which also ends in ERROR.
			restClient.aq.sync(publicKeyCallback);
			ModulusExponentVO modulusExponentVO = publicKeyCallback.getResult();
			Log.d("AQUERY",""+modulusExponentVO);

			RSACrypt rsaCrypt = new RSACrypt();

			// The key service's modulus and exponent build the RSA key, and in this task the card
			// number is sent only in this encrypted form.
			String creditCardEncoded = rsaCrypt.encrypt(cardNumber, modulusExponentVO.getModulus(),modulusExponentVO.getExponent());

			// The brand name relies on RestClient.cardBrand having stored a brand result earlier
			// in the shared context.
			String urlDurable = restClient.businessContext.getEnvironment().getBaseURLDF()+"/df-fe/mvc/creditcard/v1/token/getDurable/cc?tk="+
			restClient.businessContext.getDfSessionToken().getDfToken()+
			"&owner="+restClient.businessContext.getDfSessionToken().getAccessID()+
			"&brand="+restClient.businessContext.getCardBrand().getBin().getBrand().getName()+
			"&expMonth="+this.month+
			"&expYear="+this.year+
			"&dateMandatory=true&encrypted-cc="+
			creditCardEncoded+
			"&origin=pagseguro-checkout-d-newcard";
			AjaxCallback<BaseDFResponseVO> baseDFResponseCallback = new AjaxCallback<BaseDFResponseVO>();
			baseDFResponseCallback.transformer(restClient.gson).type(BaseDFResponseVO.class).url(urlDurable);
			restClient.aq.sync(baseDFResponseCallback);
			BaseDFResponseVO durableVO = baseDFResponseCallback.getResult(); 
			Log.d("AQUERY",""+durableVO);
			// Saved in the context and read straight back to build the transient-token request
			// below.
			restClient.businessContext.setDurableToken(durableVO.getDurableToken());

			String urlTransient = restClient.businessContext.getEnvironment().getBaseURLDF()+"/df-fe/mvc/creditcard/v1/token/getToken/durable"+
			"?tk="+restClient.businessContext.getDfSessionToken().getDfToken()+
			"&owner="+restClient.businessContext.getDfSessionToken().getAccessID()+
			"&cvv="+this.cvv+
			"&durableToken="+restClient.businessContext.getDurableToken()+
			"&origin="+restClient.businessContext.getDfSessionToken().getDfToken();
			AjaxCallback<BaseDFResponseVO> transientCallback = new AjaxCallback<BaseDFResponseVO>();
			transientCallback.transformer(restClient.gson).type(BaseDFResponseVO.class).url(urlTransient);
			restClient.aq.sync(transientCallback);
			BaseDFResponseVO transientVO = transientCallback.getResult();
			// RestClient.methods reads this transient token when buildPayment runs, so it must be
			// set before the payment body is built.
			restClient.businessContext.setTransientToken(transientVO.getToken());
			Log.d("AQUERY",""+transientVO);
			

			// pagamento
			String paymentURL = restClient.businessContext.getEnvironment().getBaseURL()+"/payments";
			JSONObject jsonVO = new JSONObject();
			// A failure while building the body returns ERROR before any payment request is sent.
			try {
				JSONObject jsonPayment = restClient.buildPayment();
				jsonVO.put("payment",jsonPayment);
			} catch (Exception e) {
				return PagSeguroResponse.ERROR;
			}
			AjaxCallback<PaymentResponseVO> paymentCallback = new AjaxCallback<PaymentResponseVO>();
			paymentCallback.transformer(restClient.gson);
			// Unlike the token calls, the payment post carries the content-type and X-MBGW-ID
			// authentication headers from bindHeaders.
			restClient.bindHeaders(paymentCallback);
			restClient.aq.post(paymentURL, jsonVO,  restClient.getContentType(),PaymentResponseVO.class,paymentCallback);
			// post is asynchronous, so block waits for the request to complete before the result
			// is read.
			paymentCallback.block();
			PaymentResponseVO paymentResponseVO = paymentCallback.getResult();
			Log.d("AQUERY",""+paymentResponseVO);
			
			// Wraps the payment reply with the original request and the card brand name; the
			// response class decides what success means.
			response = new PagSeguroResponse(paymentResponseVO, restClient.businessContext.getRequest(), restClient.businessContext.getCardBrand().getBin().getBrand().getName());
		} catch (Exception e) {
			response = PagSeguroResponse.ERROR;
		}
		
		return response;
	}
	@Override
	protected void onPostExecute(PagSeguroResponse response) {
		// The dialog was shown by pay; it is dismissed on every outcome before the listener runs.
		if(restClient.progressDialog != null&&restClient.progressDialog.isShowing()){
			restClient.progressDialog.dismiss();
		}

		if (response.isSuccess()) {
			restClient.onSuccess(response);
		} else {
			restClient.onFailure(response);
		}
	}
}
