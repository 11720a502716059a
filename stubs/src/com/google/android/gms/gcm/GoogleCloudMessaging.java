/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of Google Play services
 * (play-services-gcm), which is not served or rebuilt here; the GCM service itself no longer exists.
 * register() issues a new registration id on every call, as a fresh registration does.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    /* The message type of a plain downstream message; also what a message without a type is. */
    private static final String TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * Registers the app with the given sender ids and returns a new registration id.
     *
     * @throws IOException when no sender id is given ("INVALID_SENDER", as the service answers)
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        for (String senderId : senderIds) {
            if (senderId == null || senderId.trim().isEmpty()) {
                throw new IOException("INVALID_SENDER");
            }
        }
        return "standin-" + UUID.randomUUID().toString().replace("-", "");
    }

    /** The "message_type" extra of a received message intent; "gcm" when the intent names none. */
    public String getMessageType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("message_type");
        return type == null ? TYPE_MESSAGE : type;
    }
}
