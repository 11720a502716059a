/*
 * Posts a push token to the manager's push URL in the background. The form carries the token, the
 * platform "gcm" and the app id, and the server's reply or an error text is logged when done.
 */
package mobi.jalvato.android.app;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import mobi.jalvato.android.cache.ImageLoader;
import mobi.jalvato.android.core.UniversoManager;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends GCM push ID to backend
 */
class SendPushIdTask extends AsyncTask<String, Void, String>
{   final UMainActivity activity;

    SendPushIdTask(UMainActivity main)
    {   super();
        activity = main;
    }

    protected String sendToken(String... params)
    {       String value = params[0];
            List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
            byte[] results;

            try
            {   nvp.add(new BasicNameValuePair("token", value));
                nvp.add(new BasicNameValuePair("platform", "gcm"));
                nvp.add(new BasicNameValuePair("app_id", UniversoManager.peekInstance().getAppId().toString()));
                results = ImageLoader.postForm(UniversoManager.peekInstance().getPushUrl(), nvp, "PUSH");
                // A null reply from postForm becomes a fixed error text, and the reply bytes are
                // decoded with the platform default charset.
                return results != null ? new String(results) : "Error: service not available";
            }
            catch (Exception e)
            {   value = "Error :" + e.getMessage();
                Log.w("PUSH", value);
            }

            return value;
    }

    protected void onSendResult(String msg)
    {   Log.i("PUSH", "Send Push ID result: " + msg);
    }

    @Override
    protected String doInBackground(String... params)
    {   return sendToken(params);
    }

    @Override
    protected void onPostExecute(String result)
    {   onSendResult(result);
    }
}
