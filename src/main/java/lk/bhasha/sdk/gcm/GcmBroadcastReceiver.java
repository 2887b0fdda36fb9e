/*
 * Sends each broadcast it receives, extras unchanged, to the first service in the app's own
 * package whose class extends GcmIntentService. It starts that service with a wake lock held and
 * sets the broadcast's result to RESULT_OK.
 */
package lk.bhasha.sdk.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands a push intent, holding a wake lock, to the app's own GcmIntentService subclass (the
 * service of the app's manifest that extends GcmIntentService).
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context.getPackageName(), findService(context)));
        startWakefulService(context, intent);
        setResultCode(Activity.RESULT_OK);
    }

    private static String findService(Context context) {
        try {
            for (ServiceInfo service : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services) {
                // Class.forName loads each declared service, and the services are checked in the
                // order the package manager lists them.
                if (GcmIntentService.class.isAssignableFrom(Class.forName(service.name)))
                    return service.name;
            }
        } catch (Exception e) {
            // Any failure in the package lookup or in loading a class ends the scan, and the
            // method then returns null.
            e.printStackTrace();
        }
        return null;
    }
}
