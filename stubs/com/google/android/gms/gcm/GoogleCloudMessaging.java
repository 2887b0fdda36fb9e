// Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm, not served here).
// register() hands out one generated registration id per install (kept in memory); the message type
// is read from the push intent's "message_type" extra, as GCM delivers it. A push is an intent that a
// test or run sends to lk.bhasha.sdk.gcm.GcmBroadcastReceiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;
    private static String registrationId;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null)
            instance = new GoogleCloudMessaging();
        return instance;
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /**
     * senderIds are ignored and it never throws; the real call reaches the GCM service, blocks,
     * and throws IOException when that fails.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (registrationId == null)
            registrationId = UUID.randomUUID().toString();
        return registrationId;
    }
}
