/*
 * Walks through the first run from start to end: picking sources in each language tab, reordering
 * them, saving them to sources.dat, and finding them again after the app's static state is dropped
 * to act like a new process. Other tests cover the refusal of an empty pick, keeping tabs when the
 * screen is recreated, the dialog for an unreachable server and the suggestion form. The helpers
 * find rows by tab through SourceListFragment.fragments and wait through AppDriver until the lists
 * have loaded.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import lk.bhasha.puvath.activity.NewsSourceActivity;
import lk.bhasha.puvath.activity.NewsSourceListActivity;
import lk.bhasha.puvath.activity.NewsSourceSuggestActivity;
import lk.bhasha.puvath.activity.RssListModernActivity;
import lk.bhasha.puvath.activity.WelcomeActivity;
import lk.bhasha.puvath.language.SettText;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.model.NewsSourceCheckable;
import lk.bhasha.puvath.view.RssListModernFragment;
import lk.bhasha.puvath.view.SourceListAdapter;
import lk.bhasha.puvath.view.SourceListFragment;
import lk.bhasha.sdk.SettRenderingEngine;
import server.NewsServer;

/** Issue 5: the first run, the user's news sources and source suggestions. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	/**
	 * The toast text that every refusal path must show.
	 */
	private static final String NONE = "You need to select at least one news source to continue";
	private NewsServer server;

	@Before
	public void freshApp() {
		server = AppDriver.server();
		newProcess(); // files and prefs are fresh per test already
	}

	/** Drops the app's static state, as a new process starts without it. */
	private static void newProcess() {
		// These static fields outlive activities within one JVM; setting them to null makes the
		// next launch rebuild everything from files and the server, as a cold start would.
		ApplicationData.setUserSources(null);
		SourceData.categorizedSources = null;
		SourceListFragment.fragments = null;
		RssListModernFragment.fragments = null;
	}

	@Test
	public void firstRunPicksOrdersAndKeepsSources() throws Exception {
		// The launcher intent names the app's launch activity; with no saved sources, that
		// activity must lead on to WelcomeActivity.
		AppDriver.open(launcher());
		Activity welcome = AppDriver.follow();
		assertTrue(welcome instanceof WelcomeActivity);
		welcome.findViewById(R.id.btn_welcome_next).performClick();
		NewsSourceListActivity wizard = AppDriver.follow();
		loaded(wizard);
		row(wizard, 0, 0).performClick(); // Udaya, Sinhala
		row(wizard, 2, 1).performClick(); // Island Herald, English
		wizard.findViewById(R.id.button_ok).performClick();

		NewsSourceActivity order = AppDriver.follow();
		DragSortListView list = order.findViewById(R.id.list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			shown.add(String.valueOf(list.getAdapter().getItem(i)));
		// The first pick's other name is compared in its SETT-rendered form, which is how the
		// reorder list shows it.
		String udaya = new SettRenderingEngine(order).getSettString("උදය");
		// Comparing sets ignores the order the two rows arrive in; the drag below fixes the order.
		assertEquals(new HashSet<>(Arrays.asList(udaya, "Island Herald")), new HashSet<>(shown));
		list.moveItem(1, 0); // a drag of the second row above the first
		order.findViewById(R.id.button_ok).performClick();

		// Moving row 1 to the top reverses the order that was shown: if the list showed [a, b],
		// both the tabs and sources.dat must read [b, a].
		List<String> expected = Arrays.asList(shown.get(1), shown.get(0));
		RssListModernActivity news = AppDriver.follow();
		assertEquals(expected, tabs(news));
		assertEquals(expected, names(saved()));

		// a later run: the saved sources, no Welcome
		newProcess();
		AppDriver.open(launcher());
		Activity again = AppDriver.follow();
		assertTrue(again instanceof RssListModernActivity);
		assertEquals(expected, tabs(again));

		// "News Providers" from the drawer shows both picks checked
		ListView drawer = again.findViewById(R.id.listview_drawer);
		// Position 1 is the first row below the header, which is the News Providers row.
		drawer.performItemClick(null, 1, 0);
		NewsSourceListActivity providers = AppDriver.follow();
		assertFalse(providers.getIntent().getBooleanExtra("wizard", false));
		loaded(providers);
		// Each list holds the first two rows of one tab: only tab 0 row 0 and tab 2 row 1, the two
		// wizard picks, come back checked, and the middle tab has none checked.
		assertEquals(Arrays.asList(true, false), checks(providers, 0));
		assertEquals(Arrays.asList(false, false), checks(providers, 1));
		assertEquals(Arrays.asList(false, true), checks(providers, 2));
	}

	@Test
	public void okWithNoSourceCheckedIsRefused() throws Exception {
		// Both the wizard form and the drawer form of the screen must refuse.
		for (boolean wizard : new boolean[] { true, false }) {
			Activity screen = AppDriver.open(new Intent(AppDriver.app(), NewsSourceListActivity.class).putExtra("wizard", wizard));
			loaded(screen);
			row(screen, 1, 0).performClick();
			// The two clicks leave the row unchecked, so the pick is empty even though the row was
			// touched.
			row(screen, 1, 0).performClick(); // checked, then unchecked again
			screen.findViewById(R.id.button_ok).performClick();
			assertEquals(NONE, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(AppDriver.app()).getNextStartedActivity());
			assertFalse(screen.isFinishing());
			assertFalse(AppDriver.app().getFileStreamPath("sources.dat").exists());
		}
		// the reorder screen with no saved sources has no list
		ApplicationData.setUserSources(null);
		AppDriver.open(NewsSourceActivity.class).findViewById(R.id.button_ok).performClick();
		assertEquals(NONE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sourceListKeepsItsTabsWhenRecreatedAndSkipsSavedSourcesOfALanguageWithNoList() throws Exception {
		ActivityController<NewsSourceListActivity> list = Robolectric.buildActivity(NewsSourceListActivity.class).setup();
		loaded(list.get());
		list.recreate(); // as after a rotation
		loaded(list.get());
		// The tag has the form FragmentPagerAdapter gives its pages, the pager id and then the
		// position; after recreation, position 1 must still hold the Tamil list.
		Fragment tamil = list.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		ListView rows = tamil.getView().findViewById(R.id.listView_news);
		assertEquals("Tamil", ((NewsSourceCheckable) rows.getAdapter().getItem(0)).getSource().getLang());

		// a recycled row of a source with no Sinhala name shows the source's own name
		NewsSource lamp = new Gson().fromJson("{id:9,channel_id:91,name:'Evening Lamp',lang:'English'}", NewsSource.class);
		SourceListAdapter adapter = new SourceListAdapter(list.get(), 0, Arrays.asList(new NewsSourceCheckable(
				ApplicationData.allSources.get(0), false), new NewsSourceCheckable(lamp, false)), 2);
		// Passing row 0's view as convertView makes row 1 reuse it, so the title must be replaced
		// by the name field, because lamp has no namesi.
		View row = adapter.getView(1, adapter.getView(0, null, rows), rows);
		assertEquals("Evening Lamp", ((TextView) row.findViewById(R.id.title)).getText().toString());
		// a first pick for the third language
		assertTrue(SourceData.add(2, lamp));
		assertFalse(SourceData.remove(4, lamp));
		assertEquals(Arrays.asList(lamp), SourceData.merge());

		// the server has no Tamil sources any more, and Malar (Tamil) was saved
		File data = Files.createTempDirectory("news").toFile();
		new File(data, "posts").mkdir();
		Files.write(new File(data, "channels.txt").toPath(), "1|11|Udaya|උදය|සිංහල\n5|31|Morning Post|Morning Post|English\n".getBytes("UTF-8"));
		NewsServer.start(data);
		ApplicationData.setUserSources(new ArrayList<>(Arrays.asList(new Gson().fromJson(
				"{id:3,channel_id:21,name:'Malar',namesi:'மலர்',lang:'Tamil'}", NewsSource.class))));
		// The test passes if the list still loads even though the saved Tamil source has no list
		// to be checked in.
		loaded(AppDriver.open(NewsSourceListActivity.class));
	}

	@Test
	public void sourceListShowsErrorDialogWhenServerIsUnreachable() {
		server.setOnline(false);
		AppDriver.open(NewsSourceListActivity.class);
		// The dialog appears only after the failed request returns, so the test polls for it.
		AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(SettText.ERROR_SOURCES_CONNECTION, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void suggestionReachesServerAndEmptyNameIsRefused() {
		NewsSourceSuggestActivity form = AppDriver.open(NewsSourceSuggestActivity.class);
		EditText name = form.findViewById(R.id.editText_source_name);
		((EditText) form.findViewById(R.id.editText_source_address)).setText("lamp.example");
		((EditText) form.findViewById(R.id.editText_source_rss)).setText("lamp.example/rss");
		int before = server.suggestions().size();
		form.findViewById(R.id.button_ok).performClick();
		// An empty name is refused on the name field itself, and nothing is sent.
		AppDriver.waitUntil(() -> name.getError() != null, 10000);
		assertEquals("News Source must have a name", name.getError().toString());
		assertEquals(before, server.suggestions().size());

		name.setText("Evening Lamp");
		form.findViewById(R.id.button_ok).performClick();
		AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		assertEquals(SettText.SUCCESS_SUGGEST_CONNECTION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The entry the server recorded: the name as the subject, and the address and feed URL
		// joined by one space as the message.
		Map<String, String> sent = server.suggestions().get(before);
		assertEquals("Evening Lamp", sent.get("subject"));
		assertEquals("lamp.example lamp.example/rss", sent.get("message"));

		server.setOnline(false); // not taken by the server: not reported as sent
		form.findViewById(R.id.button_ok).performClick();
		// Waits for the error text itself, because the earlier success dialog stays the latest
		// dialog until a new one shows.
		AppDriver.waitUntil(() -> SettText.ERROR_SUGGEST_CONNECTION.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000);
		// The count is still the one from after the accepted suggestion, so the offline attempt
		// added nothing.
		assertEquals(before + 1, server.suggestions().size());
	}

	private static Intent launcher() {
		// The same intent a home-screen launcher uses, so the app's launch activity chooses the
		// first screen.
		return AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());
	}

	/** Waits until the source list has loaded (its buttons show). */
	private static void loaded(Activity screen) {
		AppDriver.waitUntil(() -> screen.findViewById(R.id.buttons).getVisibility() == View.VISIBLE, 10000);
	}

	/** The check box of a row in a language tab, as shown. */
	private static CheckedTextView row(Activity screen, int tab, int index) {
		((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(tab, false);
		// The page is switched without animation, and the wait covers the ListView filling its
		// rows after the page is laid out.
		AppDriver.waitUntil(() -> rows(tab).getChildCount() > index, 5000);
		return rows(tab).getChildAt(index).findViewById(R.id.text);
	}

	private static ListView rows(int tab) {
		View page = SourceListFragment.fragments.get(tab).getView();
		// A page whose view does not exist yet gives an empty ListView, so callers that are
		// waiting see zero rows instead of a NullPointerException.
		return page == null ? new ListView(AppDriver.app()) : (ListView) page.findViewById(R.id.listView_news);
	}

	private static List<Boolean> checks(Activity screen, int tab) {
		List<Boolean> out = new ArrayList<>();
		for (int i = 0; i < 2; i++)
			out.add(row(screen, tab, i).isChecked());
		return out;
	}

	private static List<String> tabs(Activity news) {
		// The indicator's first child holds one TextView per tab, in tab order.
		ViewGroup strip = (ViewGroup) ((ViewGroup) news.findViewById(R.id.indicator)).getChildAt(0);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < strip.getChildCount(); i++)
			out.add(((TextView) strip.getChildAt(i)).getText().toString());
		return out;
	}

	@SuppressWarnings("unchecked")
	private static List<NewsSource> saved() throws Exception {
		// sources.dat holds a Java-serialized List of NewsSource, the same form these tests write.
		try (ObjectInputStream in = new ObjectInputStream(AppDriver.app().openFileInput("sources.dat"))) {
			return (List<NewsSource>) in.readObject();
		}
	}

	private static List<String> names(List<NewsSource> sources) {
		List<String> out = new ArrayList<>();
		for (NewsSource s : sources)
			out.add(s.toString());
		return out;
	}

}
