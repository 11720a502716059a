/*
 * Handles GCM intents on the IntentService worker thread and turns each one into a notification
 * that opens UMainActivity. Every message is first turned into a JSON string with "title" and
 * "body". For error and deleted-message types that JSON is built from the extras, and for ordinary
 * "gcm" messages it is read from the "message" extra. After handling, the intent is passed to
 * completeWakefulIntent to end the wakeful work started for it.
 */
package mobi.jalvato.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import mobi.jalvato.android.app.UMainActivity;
import mobi.jalvato.android.u1096212.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 */
public class GcmIntentService extends IntentService {

    private NotificationManager notificationManager;

    public GcmIntentService() {
        // The name passed here names the worker thread.
        super( "GcmIntentService" );
    }

    private void showNotification( String pushData ) {
        notificationManager = ( NotificationManager ) this
            .getSystemService( Context.NOTIFICATION_SERVICE );

        // Request code 0 and FLAG_IMMUTABLE; tapping the notification opens UMainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity( this, 0,
            new Intent( this, UMainActivity.class ), PendingIntent.FLAG_IMMUTABLE );

        Log.i( "PUSH", "received the following json string: " + pushData );

        try {
            // getString throws JSONException when "title" or "body" is missing, so no notification
            // is shown in that case.
            JSONObject jObject = new JSONObject( pushData );
            String title = jObject.getString( "title" );
            String body = jObject.getString( "body" );

            // The vibrate pattern {1000, 1000} waits 1000 ms and then vibrates for 1000 ms.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder( this )
                .setSmallIcon( R.drawable.ic_launcher )
                .setContentTitle( title )
                .setContentText( body )
                .setStyle( new NotificationCompat.BigTextStyle().bigText( body ) )
                .setSound( Settings.System.DEFAULT_NOTIFICATION_URI )
                .setVibrate( new long[ ] { 1000, 1000 } );

            mBuilder.setAutoCancel( true );
            mBuilder.setContentIntent( contentIntent );

            // The fixed id 1 makes each new notification replace the previous one.
            notificationManager.notify( 1, mBuilder.build() );

        } catch ( JSONException e ) {
            Log.w( "PUSH", "Unable to parse the JSON from message" );
            e.printStackTrace();
            Log.w( "PUSH", e.getMessage() );

        }
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance( this );
        String messageType = gcm.getMessageType( intent );

        // For a "gcm" message without a "message" extra, String.valueOf gives "null", which fails
        // to parse as a JSON object and is logged instead of shown.
        if ( !extras.isEmpty() ) {
            /*
             * Filter messages based on message type; any other message types
             * are ignored.
             */
            if ( "send_error".equals( messageType ) ) {
                // JSONObject.quote escapes the extras text so the built string is valid JSON.
                this.showNotification( "{\"title\":\"Send error\",\"body\":" + JSONObject.quote( extras.toString() ) + "}" );
            } else if ( "deleted_messages".equals( messageType ) ) {
                this.showNotification( "{\"title\":\"Deleted messages on server\",\"body\":" + JSONObject.quote( extras.toString() ) + "}" );
            } else if ( "gcm".equals( messageType ) ) {
                // Post notification of received message.
                this.showNotification( String.valueOf( extras.get( "message" ) ) );

            }
        }
        // Runs for every intent, including those with empty extras.
        GcmBroadcastReceiver.completeWakefulIntent( intent );
    }
}
