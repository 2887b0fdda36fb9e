/*
 * Parses "image;title;subtitle[;weblink]|activity;data" into a NotificationData, where data is
 * URL-encoded key=value pairs joined by '&'. Pieces with unexpected field counts are left unset
 * rather than rejected, so the result is never null.
 */
package lk.bhasha.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import lk.bhasha.sdk.NotificationData;

public class MessageDeserializer {
    /**
     * split takes a regex, so the pipe must be escaped.
     */
    private static final String SEPERATOR_MAIN = "\\|";
    private static final String SEPERATOR_SUB = ";";
    private static final String SEPERATOR_ACTIVITY_DATA = "&";
    private static final String SEPERATOR_ACTIVITY_DATA_VALUE = "=";

    public static NotificationData createNotificationData(String message) {
        NotificationData notificationData = new NotificationData();

        if (message != null) {
            String[] splits = message.split(SEPERATOR_MAIN);
            // Two or more '|' characters give more than two pieces, and every field is left unset.
            if (splits.length == 2) {
                deserializeMsg(splits[0], notificationData);
                deserializeActivity(splits[1], notificationData);
            } else if (splits.length == 1) {
                deserializeMsg(splits[0], notificationData);
            }

        }


        return notificationData;
    }


    private static void deserializeMsg(String serializedMsg, NotificationData notificationData) {
        if (notificationData != null && serializedMsg != null) {
            // split drops trailing empty strings, so "img;Hi;There;" yields three fields and no
            // web link.
            String[] splits = serializedMsg.split(SEPERATOR_SUB);

            // Fewer than three fields sets nothing. Five or more sets only the first three.
            if (splits.length >= 3) {
                notificationData.setImageUrl(setString(splits[0]));
                notificationData.setTitle(setString(splits[1]));
                notificationData.setSubtitle(setString(splits[2]));
            }
            if (splits.length == 4) {
                notificationData.setWebLink(splits[3]);
            }
        }
    }

    /**
     * Maps an empty field to null so blank positions read as absent.
     */
    private static String setString(String strData) {
        if (strData != null && strData.length() == 0)
            strData = null;
        return strData;
    }

    private static void deserializeActivity(String serializedActivity, NotificationData notificationData) {
        if (notificationData != null && serializedActivity != null) {
            String[] splits = serializedActivity.split(SEPERATOR_SUB);
            if (splits.length == 2) {
                notificationData.setActivityName(setString(splits[0]));
                try {
                    // The data is decoded before it is split. For example, "a%3D1%26b%3D2" becomes
                    // "a=1&b=2", which gives a to 1 and b to 2.
                    for (String keyValueString : URLDecoder.decode(splits[1], "UTF8").split(SEPERATOR_ACTIVITY_DATA)) {
                        String[] keyValue = keyValueString.split(SEPERATOR_ACTIVITY_DATA_VALUE);
                        // "a=b=c" and "a=" do not split into exactly two pieces, so both are
                        // skipped.
                        if (keyValue.length == 2) {
                            String key = setString(keyValue[0]);
                            String value = setString(keyValue[1]);
                            if (key != null && value != null) {
                                // A repeated key keeps the value from its last occurrence.
                                notificationData.getActivityData().put(key, value);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

    }

}
