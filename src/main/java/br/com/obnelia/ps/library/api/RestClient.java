/*
 * Central client for the card payment flow. It owns the HTTP helper, the JSON transformer, the
 * progress dialog and the business context that the callbacks and PaymentTask read and write. init
 * sends a first request, initDFSessionToken obtains the session token once, cardBrand looks the
 * brand up by the card's first six digits, and pay starts PaymentTask in the background.
 * bindHeaders adds content-type and authentication headers to a request, and buildPayment
 * assembles the payment JSON from the request data and the transient token. Outcomes reach the
 * caller through the listener given at construction.
 */
package br.com.obnelia.ps.library.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.util.Log;

import br.com.obnelia.ps.library.PagSeguro.Environment;
import br.com.obnelia.ps.library.PagSeguro.PagSeguroListener;
import br.com.obnelia.ps.library.PagSeguroRequest.AuthType;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.androidquery.AQuery;
import br.com.obnelia.ps.library.androidquery.callback.AjaxCallback;
import br.com.obnelia.ps.library.androidquery.callback.Transformer;
import br.com.obnelia.ps.library.androidquery.util.AQUtility;
import br.com.obnelia.ps.library.api.vo.BaseResponseVO;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.api.vo.DFStartSessionResponseVO;
import br.com.obnelia.ps.library.api.vo.ItemVO;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.json.GsonTransformer;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class RestClient {

	private Context context;
	private PagSeguroListener listener;
	/**
	 * Shared mutable state: the session token, card brand, durable token and transient token are
	 * written here by the callbacks and PaymentTask and read by later steps.
	 */
	BusinessContext businessContext;
	Transformer gson = new GsonTransformer(); 
	/**
	 * aq, gson and progressDialog are package-visible so PaymentTask and the callbacks can issue
	 * requests and close the dialog.
	 */
	AQuery aq;
	ProgressDialog progressDialog;

	public RestClient(Context context, BusinessContext businessContext, PagSeguroListener listener) {
		this.context = context;
		this.businessContext = businessContext;
		this.listener = listener;
		this.aq = new AQuery(this.context);
		// A spinner that the user cannot cancel; init and pay set its message before it appears.
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setProgress(0);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setMessage("");
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		AQUtility.setDebug(false);
	}
	/**
	 * Returns the callback so the caller can follow the asynchronous call; the dialog passed to
	 * progress is shown while the request runs, and the reply only reaches InitCallback's logging.
	 */
	public AjaxCallback init(){

		String url = this.businessContext.getEnvironment().getBaseURL();
		InitCallback initCallback = new InitCallback(this);
		this.bindHeaders(initCallback);

		this.progressDialog.setMessage("Iniciando sessão segura com PagSeguro...");
		aq.transformer(this.gson)
									.progress(this.progressDialog)
									.ajax(url, BaseResponseVO.class,initCallback);
		return initCallback;

	}

	public void initDFSessionToken() {
		// Runs only when no token is stored, so repeated calls reuse one session;
		// DFSessionCallback stores the token when the reply arrives.
		if (this.businessContext.getDfSessionToken() == null) {
			String url = this.businessContext.getEnvironment().getBaseURL() + "/df-sessions";
			DFSessionCallback sessionCallback = new DFSessionCallback(this);
			this.bindHeaders(sessionCallback);

			aq.transformer(gson).post(url, new JSONObject(), getContentType(), DFStartSessionResponseVO.class, sessionCallback);
			// On the main thread the call is not awaited, so the token may still be null on return
			// and cardBrand then skips its lookup.
			if (Looper.myLooper() != Looper.getMainLooper()) {
				// the card lookup and the payment task read the token right after this call
				sessionCallback.block();
			}
		}		
	}

public CardBrandResponseVO cardBrand(String creditCard) {
	this.initDFSessionToken();

	if (this.businessContext.getDfSessionToken() != null) {

		// Only the first six digits are sent; substring throws for a number shorter than six
		// characters.
		String url = this.businessContext.getEnvironment().getBaseURLDF()+"/df-fe/mvc/creditcard/v1/getBin?origin=pagseguro-undefined-c-carddata&tk="+
		this.businessContext.getDfSessionToken().getDfToken()+"&owner="+this.businessContext.getDfSessionToken().getAccessID()+"&creditCard="+
		creditCard.substring(0, 6);

		AjaxCallback<CardBrandResponseVO> cardBrandCallback = new AjaxCallback<CardBrandResponseVO>();
		cardBrandCallback.transformer(gson).type(CardBrandResponseVO.class).url(url);
		this.aq.sync(cardBrandCallback);
		// The result replaces any earlier brand and is also what this method returns.
		this.businessContext.setCardBrand(cardBrandCallback.getResult());
		Log.d("AQUERY",""+this.businessContext.getCardBrand());
	}
	// Without a token, whatever brand was stored before is returned unchanged.
	return this.businessContext.getCardBrand();

}
/**
 * Shows the dialog only if it is not already up, then returns at once; the payment runs in
 * PaymentTask and ends in onSuccess or onFailure.
 */
public void pay(String creditCard, String owner, String monthValidade, String yearValidade, String cvv) {
	if(this.progressDialog!= null&&!this.progressDialog.isShowing()){
	this.progressDialog.setMessage("Efetuando pagamento...");
     this.progressDialog.show();
	}
	new PaymentTask(this, creditCard, monthValidade, yearValidade, cvv).execute();
}

public SSLSocketFactory defaultSocketFactory() throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException{
	// Use the platform's default socket factory, which validates certificates and host names
	return SSLSocketFactory.getSocketFactory();
}

final void bindHeaders(AjaxCallback<?> callback) {
	callback.header("Content-Type", getContentType());
	callback.header("Accept",getContentType());
	// APP auth sends "APP appId#appKey#authToken"; any other type sends "SELLER email#authToken",
	// each field joined by #.
	if (this.businessContext.getRequest().getAuthType() == AuthType.APP) {
		callback.header("X-MBGW-ID", "APP "+this.businessContext.getRequest().getAppId()+"#"+this.businessContext.getRequest().getAppKey()+"#"+this.businessContext.getRequest().getAuthToken());
	} else {
		callback.header("X-MBGW-ID", "SELLER "+this.businessContext.getRequest().getEmail()+"#"+this.businessContext.getRequest().getAuthToken());
	}
	// Outside production this also installs the default SSL socket factory through a static
	// setter, so it applies beyond this one callback.
	treatSSL(callback);
}

/**
 * Both listener hooks pass the stored context and do nothing when no listener was given.
 */
final void onFailure(PagSeguroResponse response){
	if (listener != null) {
		listener.onFailure(response, this.context);
	}
}

final void onSuccess(PagSeguroResponse response){
	if (listener != null) {
		listener.onSuccess(response, this.context);
	}
}


private void treatSSL(AjaxCallback<?> callback) {

	// Outside production the platform's default socket factory is installed
	if ((this.businessContext.getEnvironment() != Environment.PRODUCTION)) {
		try {
			AjaxCallback.setSSF(defaultSocketFactory());
		} catch (Exception e) {
			// A failure here is only logged, and the request goes ahead with whatever factory was
			// already set.
			Log.e("AQUERY",e.getMessage(),e);
		} 
	} 
}
/**
 * Keys are added in the order email, cartItems, methods, referenceCode; a failing put is
 * swallowed, so the object returned may lack the keys after it.
 */
final JSONObject buildPayment() {
	JSONObject payment = new JSONObject();
	try {
		payment.put("email", this.businessContext.getRequest().getVendorEmail());
		payment.put("cartItems", cartItems());
		payment.put("methods", methods());
		payment.put("referenceCode", this.businessContext.getRequest().getReferenceCode());
	} catch (Exception e) {
	}
	return payment;
}

private JSONArray cartItems() {
	JSONArray json = new JSONArray();

	for (ItemVO item : this.businessContext.getRequest().getItems()) {
		JSONObject jitem = new JSONObject();
		try{
			jitem.put("description", item.getDescription());
			// stripTrailingZeros alone would turn a quantity of 20 into 2E+1, and toPlainString
			// writes it back as "20"; amount keeps its own scale.
			jitem.put("quantity", BigDecimal.valueOf(item.getQuantity()).stripTrailingZeros().toPlainString());
			jitem.put("amount", item.getAmount().toPlainString());
		} catch (Exception e) {
		}		
		// Each item is appended even if one of its puts failed, so an entry can be partial.
		json.put(jitem);
	}

	return json;

}
/**
 * Always a single credit-card method carrying the transient token stored by PaymentTask, with
 * walletId fixed to the string "0".
 */
private JSONArray methods() {
	JSONArray json = new JSONArray();
	JSONObject jmethod = new JSONObject();

	try{
		jmethod.put("type", "CREDIT_CARD");
		jmethod.put("dfTokenTransient", this.businessContext.getTransientToken());
		jmethod.put("walletId", "0");
	}catch (Exception e) {
	}

	json.put(jmethod);

	return json;
}
/**
 * Used as both the Content-Type and Accept header and as the content type of the posted body.
 */
final String getContentType() {
	return "application/vnd.mbgw.pagseguro.v1+json";
}
}
