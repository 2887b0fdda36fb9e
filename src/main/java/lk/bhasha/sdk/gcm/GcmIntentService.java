/*
 * Turns incoming GCM intents into status-bar notifications, working on the IntentService worker
 * thread. onHandleIntent calls init and sorts the intent by GoogleCloudMessaging message type.
 * Send-error and deleted types produce error notifications. Ordinary messages either go to
 * zeroPush, or are parsed by MessageDeserializer and passed to sendNotification or
 * handleNotificationData. Subclasses supply the default icon and may override the protected hooks.
 * Every path ends by releasing the wake lock held by GcmBroadcastReceiver.
 */
package lk.bhasha.sdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import lk.bhasha.sdk.NotificationData;
import lk.bhasha.sdk.SettUtil;
import lk.bhasha.sdk.util.Constantz;
import lk.bhasha.sdk.util.MessageDeserializer;

public abstract class GcmIntentService extends IntentService {
    /**
     * Every notification is posted under this one id, so a new one replaces the one currently
     * shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 0;
    private static final String TAG = GcmIntentService.class.getSimpleName();
    NotificationCompat.Builder builder;
    protected NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");


    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs first so subclass setup is in place for every intent, including ones that end up
        // ignored.
        init();
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you
        // received in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type; any message types
             * that are not recognized are ignored.
             **/
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

                // The whole extras bundle is put into the text, so the error notification shows
                // what was received.
                NotificationData data = new NotificationData(null, "Error", "Send error: " + extras.toString(), null);
                sendNotification(data);

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

                NotificationData data = new NotificationData(null, "Error", "Deleted messages on server: " + extras.toString(), null);
                sendNotification(data);

                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                // Messages from google.com/iid are not notification payloads. The wake lock is
                // released here because the early return skips the release at the end of the
                // method.
                if ("google.com/iid".equals(extras.getString("from"))) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }

                // Trimming keeps surrounding whitespace out of the first and last fields.
                String message = extras.getString("message");
                if (message != null)
                    message = message.trim();

                String[] parts = null;
                if (message != null)
                    parts = message.split(";");
                // parts is null only when the message extra was absent, since split never returns
                // null. Such intents are dropped after the wake lock is released.
                if (parts == null) {
                    GcmBroadcastReceiver.completeWakefulIntent(intent);
                    return;
                }
                // The first ';' field picks the branch. For example, "0;x;y" goes to zeroPush and
                // builds no notification, while any other first field is parsed as a full
                // notification.
                if (parts[0].equals("0")) {
                    zeroPush();


                } else {
                    // The whole trimmed message is parsed, not parts, because the deserializer
                    // splits on '|' before ';'.
                    NotificationData notificationData = MessageDeserializer.createNotificationData(message);
                    // When a subclass turns notifications off, the parsed data goes to
                    // handleNotificationData instead, so the payload is still delivered.
                    if(isNotificationEnable()){
                        try {
                            sendNotification(notificationData);
                        } catch (Exception e) {
                            // a failed notification must not crash the service
                            e.printStackTrace();
                        }
                    }else {
                        handleNotificationData(notificationData);
                    }

                }

            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Runs on the calling thread, including a blocking image download. The tap target is chosen in
     * this order: a web link opens as ACTION_VIEW, else a named activity gets the activity data as
     * extras, else the class saved by getSaveClass is launched.
     */
    public void sendNotification(NotificationData data) {
        String title = data.getTitle();
        String msg = data.getSubtitle();
        Bitmap bitmap = getBitmapFromURL(data.getImageUrl());
        String weblink = data.getWebLink();
        // A missing or undecodable image falls back to the subclass's default icon resource.
        if (bitmap == null) {

            bitmap = BitmapFactory.decodeResource(getResources(), getDefaultIcon());
        }

        Intent intent;

        if (weblink != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weblink));
        } else if (data.getActivityName() != null) {
            intent = createNotificationDataIntent(this, data.getActivityName(), data.getActivityData());
        } else {

            intent = new Intent(this, getSaveClass(this));
        }


        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, which matches the single notification id.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = SettUtil.createNotification(getApplicationContext(), bitmap, title, msg, contentIntent);


        mNotificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Any IOException, including a malformed URL, is logged and gives null. BitmapFactory also
     * returns null when the bytes are not an image.
     */
    public Bitmap getBitmapFromURL(String strURL) {
        Bitmap myBitmap = null;
        try {

            URL url = new URL(strURL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();

        }
        return myBitmap;
    }


    /**
     * Reads back a Class object serialized into the app-private file Constantz.ACTIVITY_FILE. A
     * missing or corrupt file, an object of another type, or a null context all give null.
     */
    public Class getSaveClass(Context context) {

        Class tempClass = null;

        if (context != null) {
            try {
                Log.d(TAG, "get Object Start 149");
                FileInputStream fis = context.openFileInput(Constantz.ACTIVITY_FILE);
                ObjectInputStream ois = new ObjectInputStream(fis);
                tempClass = (Class) ois.readObject();
                ois.close();
                fis.close();
                Log.d(TAG, "get Object finish 154");
            } catch (FileNotFoundException e) {
                Log.d(TAG, "get Object Error 158");
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                Log.d(TAG, "get Object Error 161");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "get Object Error 164");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "get Object Error 167");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "get Object Error 170");
                e.printStackTrace();
            }

        }
        return tempClass;
    }


    /**
     * Follows the same pattern for Constantz.DRAWABLE_FILE. The stored object is cast and unboxed
     * to int, and any failure or a null context gives 0.
     */
    public int getSaveDrawable(Context context) {

        int tempDrawable = 0;

        if (context != null) {
            try {
                Log.d(TAG, "get Object Start 185");
                FileInputStream fis = context.openFileInput(Constantz.DRAWABLE_FILE);
                ObjectInputStream ois = new ObjectInputStream(fis);
                tempDrawable = (int) ois.readObject();
                ois.close();
                fis.close();
                Log.d(TAG, "get Object finish 192");
            } catch (FileNotFoundException e) {
                Log.d(TAG, "get Object Error 194");
                e.printStackTrace();
            } catch (StreamCorruptedException e) {
                Log.d(TAG, "get Object Error 197");
                e.printStackTrace();
            } catch (IOException e) {
                Log.d(TAG, "get Object Error 200");
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "get Object Error 202");
                e.printStackTrace();
            } catch (Exception e) {
                Log.d(TAG, "get Object Error 206");
                e.printStackTrace();
            }
        }

        return tempDrawable;
    }

    /**
     * Resource id decoded when no notification image can be loaded.
     */
    protected abstract int getDefaultIcon();

    /**
     * Resolves activityName as a fully qualified class name and copies each map entry in as a
     * string extra. A null map adds no extras, and an unknown class is logged and returns null.
     */
    public static Intent createNotificationDataIntent(Context context, String activityName, Map<String, String> activityData) {
        try {
            Class the_class = Class.forName(activityName);
            Intent intent = new Intent(context, the_class);
            if (activityData != null) {
                for (Map.Entry<String, String> entry : activityData.entrySet()) {
                    intent.putExtra(entry.getKey(), entry.getValue());
                }
            }
            return intent;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Hook for messages whose first field is "0". It does nothing by default.
     */
    protected void zeroPush() {

    }

    protected void init() {

    }

    protected boolean isNotificationEnable() {
        return true;
    }

    /**
     * Receives parsed data only when isNotificationEnable returns false.
     */
    protected void handleNotificationData(NotificationData notificationData) {

    }
}
