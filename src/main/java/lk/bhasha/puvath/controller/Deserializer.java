/*
 * Wraps the news server's API: each request goes through HttpConnector, and JSON answers are
 * mapped with Gson to model classes, with null standing for offline or unreadable. Post feeds are
 * fetched as XML, parsed by RssHandler and stored per channel in ApplicationData. They can then be
 * written to and read back from a per-channel cache file, whose save time lives in a preference
 * keyed by the same file name. The usual order is getUpdateIsNeccessary, then checkRssCache or
 * prepareRSSData, then saveRssItemsToStorage after a fresh download.
 */
package lk.bhasha.puvath.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.model.Comments;
import lk.bhasha.puvath.model.JsonStatus;
import lk.bhasha.puvath.model.NewsSources;
import lk.bhasha.puvath.model.RssItem;

/**
 * Reads the server's answers into model objects, and keeps each channel's posts in
 * ApplicationData and in a private cache file.
 */
public class Deserializer {

    /** Base of the news server's API, for every class that calls it. */
    public static final String SERVER = "http://news.example/api/index.php/";
    // Cache file of a channel's posts: this prefix and the channel id. The same name is the key of
    // its save time in ApplicationData.SHARED_PREF_CACHE.
    private static final String CACHE_FILE = "rss_cache_";
    private static final String TAG = Deserializer.class.getSimpleName();

    /**
     * All channels the server offers; null when they cannot be read.
     */
    public NewsSources getNewsSources(Context context) {
        try {
            // When the response is null (offline), Gson returns null for null input, so the method
            // also gives null in that case.
            return new Gson().fromJson(getServerResponse(SERVER + "channel/GetChannels/fromat/json", context),
                    NewsSources.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The comments of a post, with the signed-in user's likes; null when they cannot be read.
     */
    public Comments getNewsComments(String newsId, Context context) {
        try {
            // The user path makes the server include the signed-in user's own like state. With
            // nobody signed in it adds nothing.
            return new Gson().fromJson(getServerResponse(SERVER + "comment/GetComments/id/" + newsId
                    + getUserPath(context), context), Comments.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * GETs the url and gives the body, null when offline or the request fails.
     */
    public String getServerResponse(String url, Context context) {
        String data = new HttpConnector().doGet(url, context);
        // doGet returns either the sentinel or a body string, so data is never null here. The
        // sentinel is the only case mapped to null.
        return data.equals(HttpConnector.NO_CONNECTION) ? null : data;
    }

    /**
     * Reads a {"jsonStatus":{...}} answer; null when it is no such JSON.
     */
    public JsonStatus getServerJSONObject(String json) {
        try {
            return new Gson().fromJson(json, JsonStatus.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * True when a network is connected. Without a context there is nothing to ask, so false.
     */
    public static boolean hasConnection(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Downloads the newest maxCount posts of the channel and puts them in
     * ApplicationData.getAllRssItems(channelId).
     *
     * @return 0 loaded, 1 no connection, 2 the feed could not be parsed, 3 another error
     */
    public static int prepareRSSData(int channelId, String lang, Context context, int maxCount) {
        // Same URL shape as ApplicationData.setSources, but with the caller's maxCount as length
        // and the signed-in user appended. For example, maxCount 20, channel 5 and user 42 end in
        // length/20/id/5/user/42.
        String data = new Deserializer().getServerResponse(SERVER + "post/GetPostsByChannel/language/"
                + Uri.encode(lang) + "/fromat/xml/page/1/length/" + maxCount + "/id/" + channelId
                + getUserPath(context), context);
        if (data == null) {
            return 1;
        }
        try {
            // channelId is passed to the parser as the default source id. The stored list is
            // replaced only after a full parse, so on any error the channel's earlier posts stay
            // loaded.
            ApplicationData.setAllRssItems(channelId, RssHandler.parse(context, channelId, data));
            return 0;
        } catch (SAXException e) {
            Log.d(TAG, "feed of channel " + channelId + " not parsable", e);
            // Code 2 is reserved for XML that the SAX parser rejects. Every other failure,
            // including I/O and parser setup, gives 3.
            return 2;
        } catch (Exception e) {
            Log.d(TAG, "feed of channel " + channelId + " not loaded", e);
            return 3;
        }
    }

    /**
     * Writes ApplicationData.getAllRssItems(channelId) to the channel's cache file and records the
     * time of the save.
     */
    public static void saveRssItemsToStorage(Context context, int channelId) {
        // For channel 12 this is "rss_cache_12", used both as the private file name and as the
        // preference key for its save time.
        String fileName = CACHE_FILE + channelId;
        try {
            ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            // A channel with nothing loaded is written as a null object, which checkRssCache later
            // treats as no cache.
            oos.writeObject(ApplicationData.getAllRssItems(channelId));
            oos.close();
            // The time is recorded only after the file is closed, so an IOException leaves the
            // previous save time in place.
            context.getSharedPreferences(ApplicationData.SHARED_PREF_CACHE, Context.MODE_PRIVATE).edit()
                    .putLong(fileName, System.currentTimeMillis()).commit();
        } catch (IOException e) {
            Log.d(TAG, "could not write " + fileName, e);
        }
    }

    /**
     * Loads the channel's cache file into ApplicationData.getAllRssItems(channelId); false when
     * there is no readable cache.
     */
    public static boolean checkRssCache(Context context, int channelId) {
        try {
            ObjectInputStream ois = new ObjectInputStream(context.openFileInput(CACHE_FILE + channelId));
            ArrayList<RssItem> items = (ArrayList<RssItem>) ois.readObject();
            ois.close();
            // A cached null, written when nothing was loaded at save time, counts as no cache and
            // leaves the loaded posts untouched.
            if (items == null) {
                return false;
            }
            ApplicationData.setAllRssItems(channelId, items);
            return true;
        } catch (IOException | ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the channel was never saved or its last save is older than
     * ApplicationData.UPDATE_INTERVAL.
     */
    public static boolean getUpdateIsNeccessary(Context context, int channelId) {
        SharedPreferences cache = context.getSharedPreferences(ApplicationData.SHARED_PREF_CACHE, Context.MODE_PRIVATE);
        // A channel that was never saved reads 0, so the difference is the whole current time and
        // an update is needed. A save 20 minutes ago gives 1,200,000 < 1,800,000, so no update.
        // Exactly 30 minutes triggers one because of >=.
        long updatedTime = cache.getLong(CACHE_FILE + channelId, 0);
        return System.currentTimeMillis() - updatedTime >= ApplicationData.UPDATE_INTERVAL;
    }

    /**
     * "/user/{id}" of the signed-in user for the URLs that take one, "" when nobody signed in.
     */
    private static String getUserPath(Context context) {
        // The user id comes from a separate profile preference file. An id "42" gives "/user/42".
        String userId = context.getSharedPreferences("prefs_userprofile", Context.MODE_PRIVATE)
                .getString("prefs_profile_userid", "");
        return userId.isEmpty() ? "" : "/user/" + userId;
    }
}
