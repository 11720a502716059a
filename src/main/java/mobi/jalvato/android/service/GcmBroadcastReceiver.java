package mobi.jalvato.android.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the GCM messages and hands them to {@link GcmIntentService}, which
 * runs while this receiver holds a wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {
        ComponentName service = new ComponentName( context.getPackageName(), GcmIntentService.class.getName() );
        startWakefulService( context, intent.setComponent( service ) );
        setResultCode( Activity.RESULT_OK );
    }
}
