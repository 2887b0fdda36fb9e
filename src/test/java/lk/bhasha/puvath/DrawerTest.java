/*
 * Checks the main screen's navigation drawer and toolbar menu while nobody is signed in. It covers
 * each drawer row's label and the screen it starts, the sign-in header's request code, and the
 * About and Settings entries in the menu. Before each test the user profile is cleared, every
 * channel becomes a user source and the first-run flag is stored as false, so the main screen
 * opens directly.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import lk.bhasha.puvath.activity.AboutActivity;
import lk.bhasha.puvath.activity.LoginActivity;
import lk.bhasha.puvath.activity.NewsSourceActivity;
import lk.bhasha.puvath.activity.NewsSourceListActivity;
import lk.bhasha.puvath.activity.NewsSourceSuggestActivity;
import lk.bhasha.puvath.activity.RssListModernActivity;
import lk.bhasha.puvath.activity.SettingsActivity;
import lk.bhasha.puvath.controller.Deserializer;

/** Issue 6: the main screen's drawer (rows, footer, header) and its menu. (Header after sign-in: SignInTest.) */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	private RssListModernActivity main;

	@Before
	public void openMain() {
		AppDriver.server();
		// With the profile preferences cleared, the header shows its signed-out state.
		AppDriver.app().getSharedPreferences("prefs_userprofile", 0).edit().clear().commit();
		// Every channel the Deserializer reports becomes one of the user's chosen sources.
		ApplicationData.setUserSources(new Deserializer().getNewsSources(AppDriver.app()).Channels);
		AppDriver.app().getSharedPreferences(ApplicationData.SHARED_PREF_NAME, 0).edit()
				.putBoolean(ApplicationData.IS_FIRSTV3, false).commit();
		main = AppDriver.open(RssListModernActivity.class);
	}

	private String next() {
		// Takes and removes the next intent started anywhere in the app; if nothing was started,
		// the call throws a NullPointerException.
		return shadowOf(AppDriver.app()).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void drawerRowsFooterAndHeaderOpenTheirScreens() {
		ListView drawer = (ListView) main.findViewById(R.id.listview_drawer);
		ListAdapter rows = drawer.getAdapter();
		// Five rows: the header, three navigation rows and the Settings row.
		assertEquals(5, rows.getCount());

		// Header: "Sign in" while nobody is signed in; it opens LoginActivity for a result.
		assertEquals("Sign in", ((TextView) rows.getView(0, null, drawer).findViewById(R.id.txt_userName)).getText().toString());
		assertEquals("", ((TextView) rows.getView(0, null, drawer).findViewById(R.id.txt_logedin_source)).getText().toString());
		// A newly built header view is clicked directly, so its own click listener handles the
		// click instead of the list's item listener.
		rows.getView(0, null, drawer).performClick();
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(1001, login.requestCode);

		String[] names = {"News Providers", "Change Order", "Suggest News"};
		Class<?>[] screens = {NewsSourceListActivity.class, NewsSourceActivity.class, NewsSourceSuggestActivity.class};
		// Row i + 1 pairs with names[i] and screens[i]; each row is clicked through the list's
		// item listener and must both start its screen and finish the main activity.
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ((TextView) rows.getView(i + 1, null, drawer).findViewById(R.id.txt_itemname)).getText().toString());
			drawer.performItemClick(rows.getView(i + 1, null, drawer), i + 1, rows.getItemId(i + 1));
			assertEquals(screens[i].getName(), next());
			assertTrue(main.isFinishing());
		}

		assertEquals("Settings", ((TextView) rows.getView(4, null, drawer).findViewById(R.id.txt_itemname)).getText().toString());
		rows.getView(4, null, drawer).performClick();
		assertEquals(SettingsActivity.class.getName(), next());
	}

	@Test
	public void menuOpensAboutAndSettings() {
		Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
		// Fires the menu item as a tap would; true means an item with that id was found and run.
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_about, 0));
		Activity about = AppDriver.follow();
		assertTrue(about instanceof AboutActivity);
		// The screen text is also the failure message, so a mismatch shows what the About page
		// held.
		assertTrue(AppDriver.screen(about), AppDriver.screen(about).startsWith("Puvath 1.0\n"));
		assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
		assertEquals(SettingsActivity.class.getName(), next());
		assertTrue(main.isFinishing());
	}
}
