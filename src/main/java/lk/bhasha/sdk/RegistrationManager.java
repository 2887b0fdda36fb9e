/*
 * Prepares push messaging in two calls. registerOnGCM saves the calling component's class and an
 * icon id to private files, then gets a registration id in the background; registerOnserver sends
 * that id to the server. Both background steps share regid, so registerOnserver must be called
 * after registerOnGCM, or it finds regid null and does nothing.
 */
package lk.bhasha.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import lk.bhasha.sdk.util.Constantz;

/**
 * Registers the device for push messages and hands the registration id to the news server.
 * Both steps run in the background, one after the other (AsyncTask's serial executor), so
 * registerOnserver() sends the id that registerOnGCM() obtained.
 */
public class RegistrationManager {
    private static final String TAG = RegistrationManager.class.getSimpleName();
    private static final String SENDER_ID = "000000000000";
    private static final String SERVER_URL = "http://news.example/api/index.php/";

    private final Context context;
    private final int drawableRes;
    /**
     * volatile because one background thread writes it and other threads read it; it stays null
     * until registration succeeds.
     */
    private volatile String regid;

    public RegistrationManager(Context activity, int drawableRes) {
        this.context = activity;
        this.drawableRes = drawableRes;
    }

    public void registerOnGCM() {
        // GcmIntentService opens this activity and uses this icon for pushes without a target.
        saveObject(Constantz.ACTIVITY_FILE, context.getClass());
        saveObject(Constantz.DRAWABLE_FILE, drawableRes);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                } catch (IOException e) {
                    Log.e(TAG, "GCM registration failed", e);
                }
            }
        });
    }

    public void registerOnserver() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // regid is also null when registration threw; the server is then told nothing, and
                // this call does not retry.
                if (regid == null)
                    return;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(SERVER_URL + "device/Register/regid/" + regid).openConnection();
                    // getResponseCode() is what sends the request. The code is only logged, so a
                    // server error is never reported to the caller.
                    Log.d(TAG, "device registration: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e(TAG, "device registration failed", e);
                }
            }
        });
    }

    public String getRegid() {
        return regid;
    }

    /**
     * Overwrites the named private file with one serialized object; a write failure is printed and
     * otherwise ignored.
     */
    private void saveObject(String fileName, Object object) {
        try {
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
