/*
 * Holds the app's process-wide state in static fields: the user's saved news sources (read lazily
 * from a serialized file), the name and feed-URL arrays built from them, each channel's loaded
 * posts keyed by channel id, and display settings mirrored from a private preference file.
 * getUserSources or setUserSources must run before setSources, because setSources reads the
 * in-memory list directly and yields empty arrays when it is null. Each save*Setting method writes
 * the preference and then the matching static flag. The set*FromSettings methods copy stored
 * values back, defaulting to true like the flags. The instance methods index rssNames, rssLinks
 * and userSources by the same position.
 */
package lk.bhasha.puvath;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.model.RssItem;

/**
 * State shared by the screens: the user's news sources, the loaded posts and the settings.
 */
public class ApplicationData {

	/** The app's own preference file (not the default one the settings screen also writes). */
	public static final String SHARED_PREF_NAME = "puvath_settings";
	/** Cache file name -> time (ms) it was last written. */
	public static final String SHARED_PREF_CACHE = "puvath_cache";

	public static final String IS_FIRST = "isFirst";
	public static final String IS_FIRSTV3 = "isFirstV3";
	public static final String PREF_FIRST_RSS = "firstRss";
	public static final String PREF_DEFAULT_ZOOM = "defaultZoom";
	public static final String PREF_NO_OF_NEWS = "noOfNews";
	public static final String PREF_LOAD_IMAGES = "loadImages";
	public static final String PREF_LOAD_YOUTUBE = "loadYoutube";
	public static final String PREF_VIEW_FULLSCREEN = "viewFullscreen";
	public static final String PREF_VIEW_NOTIFICATIONS = "viewNotifications";
	public static final String PREF_LANGUAGE = "language";

	public static final int DEFAULT_NEWS_COUNT = 20;
	/** Cached posts older than this are fetched again. */
	public static final long UPDATE_INTERVAL = 30 * 60 * 1000;
	public static final long BOTTOMBAR_DISPLAY_DURATION = 3000;

	/** Text sizes of a post for the zoom settings CLOSE, MEDIUM and FAR. */
	public static final float ZOOM_CLOSE = 20;
	public static final float ZOOM_MEDIUM = 16;
	public static final float ZOOM_FAR = 13;

	/**
	 * In-memory copies of the boolean settings. They stay true until a set*FromSettings or
	 * save*Setting call replaces them, which matches the default those methods read with.
	 */
	public static boolean SHOULD_LOAD_IMAGES = true;
	public static boolean SHOULD_LOAD_YOUTUBE = true;
	public static boolean SHOULD_VIEW_FULLSCREEN = true;
	public static boolean SHOULD_VIEW_NOTIFICATIONS = true;

	private static final String SOURCES_FILE = "sources.dat";
	private static final String POSTS_URL = Deserializer.SERVER + "post/GetPostsByChannel/language/";
	/** Language names by language id, as the sources name them. */
	private static final String[] LANGUAGES = { "සිංහල", "Tamil", "English" };

	public static int itemNumber;
	/**
	 * Used directly as an index into LANGUAGES by getSelectedLanguageName, so only 0, 1 and 2 are
	 * meaningful.
	 */
	public static int selectedLanguage;

	public static ArrayList<RssItem> rssItems;
	public static ArrayList<RssItem> viewingItems;
	/** Name and feed link of each saved source, in the saved order (see setSources). */
	public static String[] rssNames = new String[0];
	public static String[] rssLinks = new String[0];
	public static ArrayList<NewsSource> allSources;

	private static List<NewsSource> userSources;
	/**
	 * Keyed by channel id. It is only read or written inside the synchronized accessors below, so
	 * loads of different channels never touch it at the same time.
	 */
	private static final Map<Integer, ArrayList<RssItem>> allRssItems = new HashMap<Integer, ArrayList<RssItem>>();

	/**
	 * The user's sources; read from sources.dat when none are in memory yet. Null when none were
	 * saved. The list itself is returned, so changes to it are the user's sources.
	 */
	public static synchronized List<NewsSource> getUserSources(Context context) {
		// Only a null list triggers the file read. An empty list given to setUserSources is kept,
		// and the file is not read again.
		if (userSources == null) {
			loadNewsSourcesFromFile(context);
		}
		return userSources;
	}

	public static synchronized void setUserSources(List<NewsSource> sources) {
		userSources = sources;
	}

	@SuppressWarnings("unchecked")
	public static synchronized void loadNewsSourcesFromFile(Context context) {
		try {
			FileInputStream fis = context.openFileInput(SOURCES_FILE);
			ObjectInputStream ois = new ObjectInputStream(fis);
			userSources = (List<NewsSource>) ois.readObject();
			ois.close();
		} catch (Exception e) {
			// nothing saved yet: keep what is in memory
		}
	}

	/**
	 * Fills rssNames and rssLinks from the user's sources.
	 */
	public static synchronized void setSources() {
		// A null source list gives zero-length arrays rather than null, so readers of rssNames and
		// rssLinks can always take their length.
		int count = userSources == null ? 0 : userSources.size();
		rssNames = new String[count];
		rssLinks = new String[count];
		for (int i = 0; i < count; i++) {
			NewsSource source = userSources.get(i);
			rssNames[i] = source.toString();
			// Example: a source with language "si" and channel id 5 gives POSTS_URL followed by
			// si/fromat/xml/page/1/length/20/id/5. Uri.encode escapes language values that are not
			// URL-safe, such as non-ASCII text.
			rssLinks[i] = POSTS_URL + Uri.encode(source.getLang()) + "/fromat/xml/page/1/length/"
					+ DEFAULT_NEWS_COUNT + "/id/" + source.getChannel_id();
		}
	}

	/** Posts loaded for a channel id, or null when none are loaded. */
	public static synchronized ArrayList<RssItem> getAllRssItems(int sourceId) {
		return allRssItems.get(sourceId);
	}

	public static synchronized void setAllRssItems(int sourceId, ArrayList<RssItem> items) {
		allRssItems.put(sourceId, items);
	}

	/**
	 * "1" is the default font; a source in the Gossip Lanka font gets that font's name.
	 */
	public static synchronized String getFontNameFromID(int sourceId) {
		// Only the user's own sources are searched, and the name test ignores case. A source named
		// "Gossip Lanka" with id 7 makes 7 return "gossiplanka". Any other id, or no loaded list,
		// gives "1".
		if (userSources != null) {
			for (NewsSource source : userSources) {
				if (source.getChannel_id() == sourceId && source.getName() != null
						&& source.getName().toLowerCase().contains("gossip")) {
					return "gossiplanka";
				}
			}
		}
		return "1";
	}

	public static Bitmap takeScreenshot(Activity activity) {
		View view = activity.getWindow().getDecorView();
		// Each side is raised to at least 1 because Bitmap.createBitmap rejects a zero size, which
		// a decor view has before its first layout. Such a call yields a 1x1 blank bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}

	private static void saveSetting(Context context, String key, boolean value) {
		// commit writes the preference to disk on the calling thread before it returns.
		getSettings(context).edit().putBoolean(key, value).commit();
	}

	public static void saveLoadImagesSetting(Context context, boolean value) {
		saveSetting(context, PREF_LOAD_IMAGES, value);
		SHOULD_LOAD_IMAGES = value;
	}

	public static void saveLoadYouTubeSetting(Context context, boolean value) {
		saveSetting(context, PREF_LOAD_YOUTUBE, value);
		SHOULD_LOAD_YOUTUBE = value;
	}

	public static void saveViewFullscreenSetting(Context context, boolean value) {
		saveSetting(context, PREF_VIEW_FULLSCREEN, value);
		SHOULD_VIEW_FULLSCREEN = value;
	}

	public static void saveNotificationSetting(Context context, boolean value) {
		saveSetting(context, PREF_VIEW_NOTIFICATIONS, value);
		SHOULD_VIEW_NOTIFICATIONS = value;
	}

	public static void setLoadImagesFromSettings(Context context) {
		// Falls back to true when the key was never saved, the same as the field's initial value,
		// so a fresh install loads images.
		SHOULD_LOAD_IMAGES = getSettings(context).getBoolean(PREF_LOAD_IMAGES, true);
	}

	public static void setLoadYoutubeFromSettings(Context context) {
		SHOULD_LOAD_YOUTUBE = getSettings(context).getBoolean(PREF_LOAD_YOUTUBE, true);
	}

	public static void setViewFullscreenFromSettings(Context context) {
		SHOULD_VIEW_FULLSCREEN = getSettings(context).getBoolean(PREF_VIEW_FULLSCREEN, true);
	}

	public static void setNotificationFromSettings(Context context) {
		SHOULD_VIEW_NOTIFICATIONS = getSettings(context).getBoolean(PREF_VIEW_NOTIFICATIONS, true);
	}

	public String getSelectedLanguageName() {
		return LANGUAGES[selectedLanguage];
	}

	/** English name of the i-th saved source. */
	public String getSelectedRssNameInEnglish(int i) {
		// Indexes userSources, not rssNames, so i must refer to the list that setSources was last
		// built from.
		return userSources.get(i).getName();
	}

	/** Index in rssNames of the saved source with that language and English name; 0 if none. */
	public int getNameIndex(String lang, String name) {
		// Counts by rssNames but reads userSources at the same position, so both must come from
		// the latest setSources call. When nothing matches, the result is index 0, the first
		// source.
		for (int i = 0; i < rssNames.length; i++) {
			NewsSource source = userSources.get(i);
			if (lang.equals(source.getLang()) && name.equals(source.getName())) {
				return i;
			}
		}
		return 0;
	}

	/** Every saved source is enabled. */
	public boolean getEnabled(int i) {
		// With 3 saved sources, indexes 0 to 2 give true and 3 gives false.
		return i < rssLinks.length;
	}
}
