/*
 * Handles the reply to the first request sent by RestClient.init. It logs the URL, the parsed
 * response and the code, error, message and headers of the status under the AQUERY tag. It changes
 * no state, so the flow's tokens are set only by the other callbacks and PaymentTask.
 */
package br.com.obnelia.ps.library.api;

import android.util.Log;

import br.com.obnelia.ps.library.androidquery.callback.AjaxCallback;
import br.com.obnelia.ps.library.androidquery.callback.AjaxStatus;
import br.com.obnelia.ps.library.api.vo.BaseResponseVO;

class InitCallback extends AjaxCallback<BaseResponseVO> {
	
	final RestClient restClient;
	
	InitCallback(RestClient restClient) {
		super();
		this.restClient = restClient;
	}

	@Override
	public void callback(String url, BaseResponseVO object, AjaxStatus status) {

		Log.d("AQUERY","url:"+url);
		Log.d("AQUERY","response:"+object);
		Log.d("AQUERY","status code:"+status.getCode());
		Log.d("AQUERY","status error:"+status.getError());
		Log.d("AQUERY","status message:"+status.getMessage());
		Log.d("AQUERY","status headers:"+status.getHeaders());
	}

}
