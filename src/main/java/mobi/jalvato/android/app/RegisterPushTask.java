/*
 * Registers the device with Google Cloud Messaging off the main thread, using the manager's sender
 * id. It then stores the id on the activity, sends it to the backend and persists it through
 * activity methods. The activity's GCM client is created lazily and shared. Success and I/O
 * failure both produce a message, which onPostExecute only logs on the main thread.
 */
package mobi.jalvato.android.app;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import mobi.jalvato.android.core.UniversoManager;

/**
 * Registers a device for push notifications in background thread.
 */
class RegisterPushTask extends AsyncTask<Void, Void, String>
{   final UMainActivity activity;

    RegisterPushTask(UMainActivity main)
    {   super();
        activity = main;
    }

    protected String registerInBackground(Void...noparams)
    {   Log.i("PUSH", "Doing registration in background");

        try
        {   if (activity.gcm == null) activity.gcm = GoogleCloudMessaging.getInstance(activity.appContext);

            String id = activity.gcm.register(UniversoManager.peekInstance().getPushSenderId());

            // Set before the backend and storage steps, so the activity holds the id even if a
            // later step throws.
            activity.registrationId = id;

            String msg = "Device registered, registration ID=" + id;

            Log.i("PUSH", msg);

            // Send the registration ID to the server.
            activity.sendRegistrationToBackend(id);

            // Persist the regID - no need to register again.
            activity.storeRegistrationId(activity.appContext, id);

            return msg;
        }
        catch (IOException ex)
        {   String msg = "Error :" + ex.getMessage();
            Log.w("PUSH", msg);
            return msg;
        }
    }

    protected void onRegistrationResult(String msg)
    {   Log.i("PUSH", "Background registration result: " + msg);
    }

    @Override
    protected String doInBackground(Void... params)
    {   return registerInBackground(params);
    }

    @Override
    protected void onPostExecute(String result)
    {   onRegistrationResult(result);
    }
}
