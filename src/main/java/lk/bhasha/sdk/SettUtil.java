/*
 * Builds a notification that goes away when tapped; its small icon is always the application's own
 * icon and its large icon is the caller's bitmap.
 */
package lk.bhasha.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;

public class SettUtil {

    /**
     * Builds a notification with the app's icon; the title and text go through the SETT engine,
     * like every other string the app shows.
     */
    public static Notification createNotification(Context context, Bitmap bitmap, String title, String msg, PendingIntent contentIntent) {
        // This engine is created for each call and no field here keeps it; both the title and the
        // message are rendered through this one instance.
        SettRenderingEngine sett = new SettRenderingEngine(context);
        return new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setLargeIcon(bitmap)
                .setContentTitle(sett.getSettString(title))
                .setContentText(sett.getSettString(msg))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }
}
