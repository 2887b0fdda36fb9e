/*
 * Drives the settings screen by tapping its list rows as a user would, and checks where each
 * choice lands. Choices should reach the app's own shared preferences, ApplicationData's static
 * flags and the screens that read them. One test simulates a restart through the splash screen.
 * One checks the screens each row opens and the image cache clear. One replays stored settings on
 * and off against the news list and a post.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.*;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.*;
import android.widget.*;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.*;

import lk.bhasha.puvath.activity.*;
import lk.bhasha.puvath.controller.*;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.view.RssItemFragment;
import lk.bhasha.sdk.util.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Preference keys on the settings screen; STORED holds the keys the app itself writes, checked
	 * as a set rather than pair by pair.
	 */
	private static final String[] CHECKBOXES = { "prefLoadImages", "prefLoadYoutube", "prefViewFullscreen", "prefViewPushMessages" };
	private static final String[] STORED = { ApplicationData.PREF_LOAD_IMAGES, ApplicationData.PREF_LOAD_YOUTUBE,
			ApplicationData.PREF_VIEW_FULLSCREEN, ApplicationData.PREF_VIEW_NOTIFICATIONS };

	private final SharedPreferences prefs = AppDriver.app().getSharedPreferences(ApplicationData.SHARED_PREF_NAME, 0);

	@Test
	public void eachChangeIsStoredSetsItsFlagAndIsReadBackAfterARestart() {
		SettingsActivity settings = AppDriver.open(SettingsActivity.class);
		for (String key : CHECKBOXES) {
			assertTrue(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
			click(settings, key);
		}
		for (String key : STORED)
			assertFalse(key, prefs.getBoolean(key, true));
		assertFalse(ApplicationData.SHOULD_LOAD_IMAGES || ApplicationData.SHOULD_LOAD_YOUTUBE
				|| ApplicationData.SHOULD_VIEW_FULLSCREEN || ApplicationData.SHOULD_VIEW_NOTIFICATIONS);
		// Choices are stored in the app's own form: the third zoom entry as the string CLOSE, the
		// first count entry as the int 10, which getInt would reject if it were stored as a
		// string.
		choose(settings, "listPrefZoom", 2);
		choose(settings, "listPrefNewsCount", 0);
		assertEquals("CLOSE", prefs.getString(ApplicationData.PREF_DEFAULT_ZOOM, null));
		assertEquals(10, prefs.getInt(ApplicationData.PREF_NO_OF_NEWS, 0));

		// A restart: the framework's own copy is gone, the flags start on, the splash reads them back.
		PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().clear().commit();
		// Set back on so that only the splash's reload can turn them off again.
		ApplicationData.SHOULD_LOAD_IMAGES = ApplicationData.SHOULD_LOAD_YOUTUBE = ApplicationData.SHOULD_VIEW_FULLSCREEN = true;
		prefs.edit().putBoolean(ApplicationData.IS_FIRSTV3, false).commit();
		AppDriver.open(SplashActivity.class);
		// The splash starting its next screen is taken as the sign it has finished reading
		// settings.
		AppDriver.waitUntil(() -> shadowOf(AppDriver.app()).peekNextStartedActivity() != null, 6000);
		assertFalse(ApplicationData.SHOULD_LOAD_IMAGES || ApplicationData.SHOULD_LOAD_YOUTUBE || ApplicationData.SHOULD_VIEW_FULLSCREEN);
		settings = AppDriver.open(SettingsActivity.class);
		// The checkboxes come back off although the default preferences were wiped, so the screen
		// shows what the app's own file holds.
		for (String key : CHECKBOXES)
			assertFalse(key, ((CheckBoxPreference) settings.findPreference(key)).isChecked());
	}

	@Test
	public void clicksOpenTheirScreensAndClearCacheEmptiesTheDiskCache() throws Exception {
		SettingsActivity settings = AppDriver.open(SettingsActivity.class);
		String[] keys = { "prefSources", "prefSort", "prefSuggest", "prefUserProfile" };
		Class<?>[] screens = { NewsSourceListActivity.class, NewsSourceActivity.class, NewsSourceSuggestActivity.class, LoginActivity.class };
		for (int i = 0; i < keys.length; i++) {
			click(settings, keys[i]);
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// click's screen.
			Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals(i < 3, next.getBooleanExtra("settings", false));
		}

		ImageLoader loader = ImageLoader.getInstance();
		// Configures the loader, which also gives it the disk cache used below.
		ImageConfigs.getImageThumbConfigs(AppDriver.app(), loader, (Drawable) null);
		String url = "http://news.example/images/red.png";
		loader.getDiskCache().save(url, new ByteArrayInputStream(new byte[] { 1, 2, 3 }), null);
		assertTrue(loader.getDiskCache().get(url).exists());
		click(settings, "prefClearCache");
		File cached = loader.getDiskCache().get(url);
		// Either no file or a file that no longer exists counts as cleared.
		assertTrue(cached == null || !cached.exists());
		assertEquals("Cache cleared successfully!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storedSettingsShapeTheListAndThePost() {
		AppDriver.server();
		List<NewsSource> mine = new ArrayList<NewsSource>();
		for (NewsSource s : new Deserializer().getNewsSources(AppDriver.app()).Channels)
			if (s.getChannel_id() == 11)
				mine.add(s);
		ApplicationData.setUserSources(mine);
		// Runs the same checks with every stored setting on and then off, so neither value can
		// pass by default.
		for (final boolean on : new boolean[] { true, false }) {
			ApplicationData.saveLoadImagesSetting(AppDriver.app(), on);
			ApplicationData.saveLoadYouTubeSetting(AppDriver.app(), on);
			ApplicationData.saveViewFullscreenSetting(AppDriver.app(), on);
			prefs.edit().putString(ApplicationData.PREF_DEFAULT_ZOOM, on ? "CLOSE" : "FAR").commit();

			final RssListModernActivity list = AppDriver.open(RssListModernActivity.class);
			AppDriver.waitUntil(() -> rows(list).getAdapter() != null && rows(list).getAdapter().getCount() > 1, 10000);
			View row = rows(list).getAdapter().getView(1, null, rows(list));
			// Row 1 is the first post; its source image shows only when images are on.
			assertEquals(on, row.findViewById(R.id.img_news_source_image).getVisibility() == View.VISIBLE);
			assertEquals(on, fullscreen(list));

			final RssModernViewActivity post = AppDriver.open(new Intent(AppDriver.app(), RssModernViewActivity.class)
					.putExtra("sourceID", 11).putExtra("itemIndex", 0));
			AppDriver.waitUntil(() -> !texts(post).isEmpty(), 10000);
			assertEquals(on, fullscreen(post));
			boolean video = false, images = false;
			// Scans the post's fragments: a VideoFragment appears only with YouTube on, and
			// ImageViewPlus children only with images on.
			for (Fragment f : post.getSupportFragmentManager().getFragments()) {
				video |= f instanceof VideoFragment;
				if (f instanceof RssItemFragment)
					for (View v : children(f.getView().findViewById(R.id.widget156)))
						images |= v instanceof ImageViewPlus;
			}
			assertEquals(on, video);
			assertEquals(on, images);
			// The expected size converts the zoom constant from sp to pixels with the post's
			// display metrics, to match getTextSize.
			float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, on ? ApplicationData.ZOOM_CLOSE : ApplicationData.ZOOM_FAR,
					post.getResources().getDisplayMetrics());
			for (TextView t : texts(post))
				assertEquals(size, t.getTextSize(), 0.01f);
		}
	}

	/** Taps the preference's row in the settings list, as a user does. */
	private static void click(SettingsActivity settings, String key) {
		Preference pref = settings.findPreference(key);
		ListView list = settings.getListView();
		ListAdapter rows = list.getAdapter();
		// Compares by identity, so the row must hold this very Preference object.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == pref) {
				list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
				// Idling the main looper lets the click's posted work, such as a dialog or a
				// started screen, run before the caller checks it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A key missing from the list fails the test with that key as message.
		fail(key);
	}

	/** Taps a list preference and then its choice at that index. */
	private static void choose(SettingsActivity settings, String key, int index) {
		click(settings, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView rows(Activity list) {
		return ((com.handmark.pulltorefresh.library.PullToRefreshListView) list.findViewById(R.id.listView_news)).getRefreshableView();
	}

	private static boolean fullscreen(Activity activity) {
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	/** The post text paragraphs of the shown pages (made in code, so without an id). */
	private static List<TextView> texts(RssModernViewActivity post) {
		List<TextView> out = new ArrayList<TextView>();
		for (Fragment f : post.getSupportFragmentManager().getFragments())
			if (f instanceof RssItemFragment && f.getView() != null)
				for (View v : children(f.getView().findViewById(R.id.widget156)))
					if (v instanceof TextViewPlus && v.getId() == View.NO_ID)
						out.add((TextView) v);
		return out;
	}

	private static List<View> children(View group) {
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++)
			out.add(((ViewGroup) group).getChildAt(i));
		return out;
	}
}
