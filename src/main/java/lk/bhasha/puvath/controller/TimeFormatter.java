/*
 * Converts between the server's date text and Date, and turns an elapsed time into a short English
 * age. Each call builds its own SimpleDateFormat in Locale.US, so no formatter is shared between
 * threads and digits stay ASCII.
 */
package lk.bhasha.puvath.controller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of posts and comments ("yyyy-MM-dd HH:mm:ss") and their age as text.
 */
public class TimeFormatter {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * The age of something, given as a difference in milliseconds, e.g. "5 minutes ago".
     */
    public static String millisToLong(long millis) {
        // Integer division truncates at each step: 5,400,000 ms is 90 minutes, then 1 hour, giving
        // "1 hour ago". Any negative input falls under one minute and reads "just now".
        long minutes = millis / 60000;
        if (minutes < 1) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + (minutes == 1 ? " minute ago" : " minutes ago");
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + (hours == 1 ? " hour ago" : " hours ago");
        }
        long days = hours / 24;
        return days + (days == 1 ? " day ago" : " days ago");
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss"; null when the text does not have that form.
     */
    public static Date convertStringToDate(String date) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static String getCurrentDate() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }
}
