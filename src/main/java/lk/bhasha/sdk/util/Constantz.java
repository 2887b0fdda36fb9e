/*
 * Names of the app-private files that GcmIntentService reads saved values from.
 */
package lk.bhasha.sdk.util;

public class Constantz {

    public static final String ACTIVITY_FILE = "file";
    public static final String DRAWABLE_FILE = "drawable";
}
