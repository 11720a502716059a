/*
 * Receives the reply to the session-start request and, when a response object was parsed, stores
 * its session token in the shared business context for later calls.
 */
package br.com.obnelia.ps.library.api;

import android.util.Log;

import br.com.obnelia.ps.library.androidquery.callback.AjaxCallback;
import br.com.obnelia.ps.library.androidquery.callback.AjaxStatus;
import br.com.obnelia.ps.library.api.vo.DFStartSessionResponseVO;

class DFSessionCallback extends AjaxCallback<DFStartSessionResponseVO> {

	final RestClient restClient;

	DFSessionCallback(RestClient restClient) {
		super();
		this.restClient = restClient;
	}

	@Override
	public void callback(String url, DFStartSessionResponseVO object, AjaxStatus status) {
		Log.d("AQUERY",""+object);
		// A null object leaves any token already stored untouched.
		if (object != null) {
			restClient.businessContext.setDfSessionToken(object.getDfSession());
		}
	}
}
