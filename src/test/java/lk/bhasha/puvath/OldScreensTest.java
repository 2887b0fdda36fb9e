/*
 * Tests NewsListActivity and its item screens over two sources saved to sources.dat before each
 * test. It covers the background update and its guard against a second one, flinging between
 * sources, per-source caching in preferences, the licence dialog, feed error dialogs, stepping
 * through posts, sharing, opening details and the web view's self-hiding bottom bar. Readiness is
 * judged from the adapter, the cache preferences and the private update thread, which is reached
 * by reflection.
 */
package lk.bhasha.puvath;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static lk.bhasha.puvath.AppDriver.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;

import lk.bhasha.puvath.activity.*;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.model.RssItem;
import server.NewsServer;

/** Issue 12: the older list and item screens over two saved sources. */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
	/**
	 * The titles of each source's three posts, newest first, joined by | in the same way titles()
	 * returns them.
	 */
	static final String POSTS_A = "Book fair opens in Colombo|Rain forecast for the west|Train timetable & fares revised";
	static final String POSTS_B = "Cricket: final tomorrow|Fertiliser free for farmers|School holidays announced";
	/**
	 * Post 311 is the first post of source A; both Share and Details must carry this link.
	 */
	static final String LINK_311 = "http://news.example/news.php?newsid=311";

	/** Saves Morning Post (31) and Island Herald (32) to sources.dat as the source screens do. */
	@Before
	public void saveTwoSources() throws Exception {
		AppDriver.server();
		ArrayList<NewsSource> sources = new Gson().fromJson("[{id:5,channel_id:31,name:'Morning Post',namesi:'Morning Post',lang:'English'},"
				+ "{id:6,channel_id:32,name:'Island Herald',namesi:'Island Herald',lang:'English'}]", new TypeToken<ArrayList<NewsSource>>() {}.getType());
		ObjectOutputStream out = new ObjectOutputStream(AppDriver.app().openFileOutput("sources.dat", Context.MODE_PRIVATE));
		out.writeObject(sources);
		out.close();
		// Cleared so the screens load the sources from the file instead of from memory.
		ApplicationData.setUserSources(null);
	}

	@Test
	public void listShowsSourcesFlingsAndReadsCacheWithinInterval() throws Exception {
		NewsListActivity list = loadedList();
		list.findViewById(R.id.refresh).performClick();
		// The thread is captured now, while the first update is running, so it can be compared
		// after the second tap.
		Thread update = updateThread(list);
		list.findViewById(R.id.refresh).performClick(); // a second tap while the update runs starts none
		assertEquals("Please wait...", ShadowToast.getTextOfLatestToast());
		// The guard leaves the same thread object in the field instead of starting another.
		assertSame(update, updateThread(list));
		settle(list);
		String screen = AppDriver.screen(list);
		assertTrue(screen, screen.contains("Morning Post\n") && screen.contains("Island Herald\n"));
		assertEquals(POSTS_A, titles(list));
		assertEquals("Book fair opens in Colombo 2024-05-03 10:00:00|Rain forecast for the west 2024-05-02 06:30:00|"
				+ "Train timetable & fares revised 2024-04-28 15:15:00", rows(list));

		// A fast 280-pixel swipe to the left in 20 ms counts as a fling, which moves the list on
		// to source B.
		swipe(list, 300, 20);
		// Waits until the list shows source B's posts and B's cache entry exists.
		waitUntil(() -> POSTS_B.equals(titles(list)) && cached(1), 10000);
		settle(list);
		assertEquals("Cricket: final tomorrow 2024-05-03 12:10:00|Fertiliser free for farmers 2024-05-01 20:00:00|"
				+ "School holidays announced 2024-04-27 08:45:00", rows(list));

		// With the server offline, labels can only show cached posts, and no toast means nothing
		// reported a failed update.
		NewsServer.get().setOnline(false);
		ShadowToast.reset();
		label(list, 0).performClick();
		assertEquals(POSTS_A, titles(list));
		label(list, 1).performClick(); // each source's cache holds that source's posts
		assertEquals(POSTS_B, titles(list));
		NewsListActivity again = AppDriver.open(NewsListActivity.class);
		assertEquals(POSTS_A, titles(again));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void statusRefusalShowsExitDialogThatClosesTheList() {
		NewsListActivity list = AppDriver.open(NewsListActivity.class);
		waitUntil(() -> dialog("Licence") != null, 10000);
		AlertDialog licence = dialog("Licence");
		// The dialog cannot be cancelled: Back leaves it showing and the list open, so Exit is the
		// only way out.
		assertFalse(shadowOf(licence).isCancelable());
		licence.onBackPressed();
		assertTrue(licence.isShowing());
		assertFalse(list.isFinishing());
		assertEquals("Exit", licence.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets any work the click posted run before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.isFinishing());
	}

	@Test
	public void badFeedAndUnreachableFeedShowTheirDialogs() throws Exception {
		NewsListActivity list = loadedList();
		// Points source 1 at a URL that answers with the channel list as JSON instead of an RSS
		// feed, so parsing it fails.
		ApplicationData.rssLinks[1] = "http://news.example/api/index.php/channel/GetChannels/fromat/json";
		label(list, 1).performClick();
		waitUntil(() -> dialog("News source error!") != null, 10000);
		settle(list);
		assertEquals(POSTS_A, titles(list));

		NewsServer.get().setOnline(false);
		label(list, 1).performClick();
		// Offline, the same label shows the connection dialog instead of the feed error dialog.
		waitUntil(() -> dialog("No Internet access!") != null, 10000);
	}

	@Test
	public void rowOpensPostAndItemScreensStepShareAndOpenDetails() throws Exception {
		NewsListActivity list = loadedList();
		// Child 1 is the second post, which stepShareDetails expects as its starting point.
		list.getListView().getChildAt(1).performClick();
		Activity web = AppDriver.follow();
		assertTrue(web instanceof RssWebViewActivity);
		stepShareDetails(web);

		// RssViewActivity takes its start position from the static itemNumber, here the same
		// second post.
		ApplicationData.itemNumber = 1;
		stepShareDetails(AppDriver.open(RssViewActivity.class));
	}

	@Test
	public void webViewBottomBarHidesAfterDurationAndReturnsOnTouch() throws Exception {
		loadedList();
		ApplicationData.itemNumber = 0;
		Activity web = AppDriver.open(RssWebViewActivity.class);
		View bar = web.findViewById(R.id.linearLayout_bottombar);
		swipe(web, 100, 100);
		// Idles until 100 ms before BOTTOMBAR_DISPLAY_DURATION and then the remaining 100 ms: the
		// bar must still show just before the duration and be gone just after it.
		ShadowLooper.idleMainLooper(ApplicationData.BOTTOMBAR_DISPLAY_DURATION - 100, MILLISECONDS);
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		assertEquals(View.GONE, bar.getVisibility());
		swipe(web, 100, 100);
		assertEquals(View.VISIBLE, bar.getVisibility());
		ShadowLooper.idleMainLooper(ApplicationData.BOTTOMBAR_DISPLAY_DURATION - 100, MILLISECONDS);
		swipe(web, 100, 100); // a touch while it shows starts the time again
		// 200 ms later, the time since the first touch is past the duration, yet the bar still
		// shows, because the second touch restarted the timer.
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	/** Item 1 of source A shown: Next / Previous to both ends, Share, Details. */
	private static void stepShareDetails(Activity a) throws Exception {
		View next = a.findViewById(R.id.button_welcome_next), prev = a.findViewById(R.id.button_previous);
		assertTrue(shown(a).contains("Rain forecast for the west"));
		// Starting at index 1 of three posts, both directions are open; one Next reaches the last
		// post and disables Next, and two Previous reach the first post and disable Previous.
		assertTrue(next.isEnabled() && prev.isEnabled());
		next.performClick();
		assertTrue(shown(a).contains("Train timetable & fares revised"));
		assertFalse(next.isEnabled());
		prev.performClick();
		prev.performClick();
		assertTrue(shown(a).contains("Book fair opens in Colombo"));
		assertTrue(!prev.isEnabled() && next.isEnabled());

		a.findViewById(R.id.button_share).performClick();
		// Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND intent that carries the
		// link.
		Intent send = shadowOf(AppDriver.app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(LINK_311, send.getStringExtra(Intent.EXTRA_TEXT));

		a.findViewById(R.id.button_details).performClick();
		Intent open = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(LINK_311, open.getStringExtra("intent_url"));
		// created only (no idling), then one message at a time: the page load precedes the SETT script
		Activity details = Robolectric.buildActivity(WebContentActivity.class, open).create().get();
		WebView view = details.findViewById(R.id.webView_web_content);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Runs one main-looper task at a time, sleeping while the looper is idle, until the
		// WebView reports a loaded URL or 10 s pass, so the page URL is caught before any later
		// load replaces it.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(view).getLastLoadedUrl() == null && System.currentTimeMillis() < end;)
			if (main.isIdle()) Thread.sleep(20); else main.runOneTask();
		assertEquals(LINK_311, shadowOf(view).getLastLoadedUrl());
	}

	private static String shown(Activity a) {
		// RssViewActivity shows the title in a TextView; the web screen holds it in the HTML last
		// passed to loadDataWithBaseURL.
		if (a instanceof RssViewActivity)
			return ((TextView) a.findViewById(R.id.textView_sort_title)).getText().toString();
		WebView view = a.findViewById(R.id.webView_rssdescription);
		return shadowOf(view).getLastLoadDataWithBaseURL().data;
	}

	/** First open: waits until source A's posts are listed, cached, and the update thread ended. */
	private static NewsListActivity loadedList() throws Exception {
		NewsListActivity list = AppDriver.open(NewsListActivity.class);
		waitUntil(() -> POSTS_A.equals(titles(list)) && cached(0), 10000);
		settle(list);
		return list;
	}

	private static void settle(NewsListActivity list) throws Exception {
		// The join, limited to 10 s, makes sure the update thread is done; idling then runs
		// whatever it posted to the main thread.
		updateThread(list).join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Thread updateThread(NewsListActivity list) throws Exception {
		// threadUpdateBackground is private, so it is read by reflection; it holds the thread of
		// the latest update.
		Field f = NewsListActivity.class.getDeclaredField("threadUpdateBackground");
		f.setAccessible(true);
		return (Thread) f.get(list);
	}

	private static boolean cached(int source) {
		// The cache key is the selected language followed by the source's name from rssNames.
		return AppDriver.app().getSharedPreferences(ApplicationData.SHARED_PREF_CACHE, Context.MODE_PRIVATE)
				.contains(ApplicationData.selectedLanguage + ApplicationData.rssNames[source]);
	}

	private static String titles(NewsListActivity list) {
		ListAdapter adapter = list.getListAdapter();
		StringBuilder out = new StringBuilder();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.append(i > 0 ? "|" : "").append(((RssItem) adapter.getItem(i)).getTitle());
		return out.toString();
	}

	/** What the list's rows show: each one's title and date. */
	private static String rows(NewsListActivity list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getListView().getChildCount(); i++) {
			View row = list.getListView().getChildAt(i);
			out.append(i > 0 ? "|" : "").append(((TextView) row.findViewById(R.id.txt_news_title)).getText())
					.append(" ").append(((TextView) row.findViewById(R.id.txt_news_date_time)).getText());
		}
		return out.toString();
	}

	private static View label(Activity list, int i) {
		return ((ViewGroup) list.findViewById(R.id.linearLayout_labels)).getChildAt(i);
	}

	private static AlertDialog dialog(String title) {
		// Finds a showing AlertDialog by its title, or returns null while no dialog with that
		// title is showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				return (AlertDialog) d;
		return null;
	}

	/** A 20 ms swipe (a fling when long, a tap when fromX == toX). */
	private static void swipe(Activity a, float fromX, float toX) {
		// All three events share one down time; the move lands at the midpoint, and y stays at
		// 300.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}
}
