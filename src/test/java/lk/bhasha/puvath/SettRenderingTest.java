/*
 * Checks how SettRenderingEngine rewrites Sinhala and Tamil text, and that its output reaches the
 * screens. Conversion cases run on raw text and again on already converted text. The list and
 * offline screens are driven against the server from AppDriver. The web screen's injected script
 * is matched entry by entry against the engine.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.regex.*;

import lk.bhasha.puvath.activity.*;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.language.*;
import lk.bhasha.puvath.model.*;
import lk.bhasha.sdk.SettRenderingEngine;

@RunWith(RobolectricTestRunner.class)
public class SettRenderingTest {

	@Test
	public void preBaseSignsMoveBeforeTheirClusterOnceOnly() {
		SettRenderingEngine e = new SettRenderingEngine(AppDriver.app());
		// Each pair is input and expected output: the pre-base vowel sign becomes a leading
		// private-use character placed before its whole cluster, including a conjunct joined by
		// U+200D, while tags, Latin text, digits and spaces stay put.
		String[][] cases = { { "<b>කොළඹ</b> news 2024", "<b>\uE2D9\u0D9A\u0DCF\u0DC5\u0DB9</b> news 2024" },
				{ "\u0DB4\u0DCA\u200D\u0DBB\u0DDA\u0DB8\u0DBA", "\uE2D9\u0DB4\u0DCA\u200D\u0DBB\u0DCA\u0DB8\u0DBA" },
				{ "වෛද්‍ය", "\uE2DB\u0DC0\u0DAF\u0DCA\u200D\u0DBA" },
				{ "கொழும்பு", "\uE0C6\u0B95\u0BBE\u0BB4\u0BC1\u0BAE\u0BCD\u0BAA\u0BC1" },
				{ "வை பெண்", "\uE0C8\u0BB5 \uE0C6\u0BAA\u0BA3\u0BCD" } };
		for (String[] c : cases) {
			assertEquals(c[0], c[1], e.getSettString(c[0]));
			// Feeding the expected output back must leave it unchanged, so a sign already moved is
			// never moved again.
			assertEquals(c[0], c[1], e.getSettString(c[1]));
		}
	}

	@Test
	public void listScreenShowsPostsInSettFormAndTypeface() {
		AppDriver.server();
		ListView rows = rows(openList(11));
		RssItem post = ApplicationData.getAllRssItems(11).get(0);
		// The stored title is already in Sett form, so conversion happens when posts are loaded,
		// not only when a row is drawn.
		String title = "\uE2D9කාළඹ \uE2D9පාත් සතිය ඇර\uE2D9ඹයි";
		assertEquals(title, post.getTitle());
		assertTrue(post.getContent(), post.getContent().contains("<b>\uE2D9පාත් සතිය</b>")
				&& post.getContent().contains("<img src=\"http://news.example/images/red.png\" />"));
		TextView shown = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.txt_news_title);
		assertEquals(title, shown.getText().toString());
		Typeface sett = new SettHelper(AppDriver.app()).getTypeface();
		assertNotSame(Typeface.DEFAULT, sett);
		// assertSame needs a new SettHelper to return the very Typeface object the row uses, so
		// the typeface is shared rather than made per helper.
		assertSame(sett, shown.getTypeface());
	}

	@Test
	public void settMessagesShowOnListSourceAndSuggestScreensWhenOffline() {
		AppDriver.server();
		useSource(12);
		// useSource above needed the server online; from here both the server and the
		// ConnectivityManager, which has no active network, report offline.
		AppDriver.server().setOnline(false);
		shadowOf((ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final RssListModernActivity list = AppDriver.open(RssListModernActivity.class);
		AppDriver.waitUntil(() -> AppDriver.screen(list).contains(SettText.ERROR_CONNECTION), 10000);

		NewsSourceListActivity sources = AppDriver.open(NewsSourceListActivity.class);
		AppDriver.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// The sources screen reports the failure in a dialog yet still lists the three language
		// headings, in this order.
		assertEquals(SettText.ERROR_SOURCES_CONNECTION, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(AppDriver.screen(sources).contains(SettText.SOURCE_SINHALA + "\n" + SettText.SOURCE_TAMIL + "\n" + SettText.SOURCE_ENGLISH));

		NewsSourceSuggestActivity suggest = AppDriver.open(NewsSourceSuggestActivity.class);
		((EditText) suggest.findViewById(R.id.editText_source_name)).setText("Nava");
		((EditText) suggest.findViewById(R.id.editText_source_address)).setText("http://nava.example/");
		suggest.findViewById(R.id.button_ok).performClick();
		AppDriver.waitUntil(() -> SettText.ERROR_SUGGEST_CONNECTION.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 10000);
	}

	@Test
	public void webContentLoadsTheUrlThenTheBsdScriptOfTheEngineRule() throws Exception {
		String url = "http://news.example/news.php?newsid=101";
		// Timer threads alive before the screen opens, so the ones it starts can be told apart
		// afterwards.
		Set<Thread> timers = timerThreads();
		org.robolectric.android.controller.ActivityController<WebContentActivity> screen = Robolectric.buildActivity(WebContentActivity.class,
				new Intent(AppDriver.app(), WebContentActivity.class).putExtra("intent_url", url)).create();
		WebContentActivity web = screen.get();
		final ShadowWebView view = shadowOf((WebView) web.findViewById(R.id.webView_web_content));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs queued main-looper tasks one at a time, for at most five seconds, until the web
		// view has loaded something; that first load must be the page URL.
		for (long end = System.currentTimeMillis() + 5000; view.getLastLoadedUrl() == null; Thread.sleep(10)) {
			assertTrue("no load", System.currentTimeMillis() < end);
			if (!looper.isIdle())
				looper.runOneTask();
		}
		assertEquals(url, view.getLastLoadedUrl());
		AppDriver.waitUntil(() -> view.getLastLoadedUrl().startsWith("javascript:"), 5000);
		String script = view.getLastLoadedUrl();
		assertEquals(WebContentActivity.getNativeString(web), script);

		SettRenderingEngine e = new SettRenderingEngine(web);
		Matcher m = Pattern.compile("'\\\\u(\\w{4})':'((?:\\\\u\\w{4})+)'").matcher(script);
		int signs = 0;
		for (; m.find(); signs++) {
			// Code points starting 0B are paired with a Tamil consonant, all others with a Sinhala
			// one.
			String base = m.group(1).startsWith("0B") ? "க" : "ක";
			String to = "";
			for (String u : m.group(2).substring(2).split("\\\\u"))
				to += (char) Integer.parseInt(u, 16);
			// An entry mapping a sign to P followed by Q expects base plus sign to render as P,
			// base, Q, so the script and the engine must agree.
			assertEquals(to.charAt(0) + base + to.substring(1), e.getSettString(base + (char) Integer.parseInt(m.group(1), 16)));
		}
		assertEquals(12, signs);

		Set<Thread> started = timerThreads();
		started.removeAll(timers);
		assertFalse(started.isEmpty());
		screen.destroy(); // the screen's timers end with it
		AppDriver.waitUntil(() -> started.stream().noneMatch(Thread::isAlive), 5000);
	}

	private static Set<Thread> timerThreads() {
		Set<Thread> out = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				out.add(t);
		return out;
	}

	private static RssListModernActivity openList(int channelId) {
		useSource(channelId);
		return AppDriver.open(RssListModernActivity.class);
	}

	/** Makes the server's channel with that id the user's one source. */
	private static void useSource(int channelId) {
		List<NewsSource> mine = new ArrayList<NewsSource>();
		for (NewsSource s : new Deserializer().getNewsSources(AppDriver.app()).Channels)
			if (s.getChannel_id() == channelId)
				mine.add(s);
		ApplicationData.setUserSources(mine);
	}

	/** The post rows of the tab once loaded (row 0 is the pull-to-refresh header). */
	private static ListView rows(final RssListModernActivity list) {
		AppDriver.waitUntil(() -> rowsOrNull(list) != null, 10000);
		return rowsOrNull(list);
	}

	private static ListView rowsOrNull(RssListModernActivity list) {
		com.handmark.pulltorefresh.library.PullToRefreshListView view = list.findViewById(R.id.listView_news);
		ListView rows = view == null ? null : view.getRefreshableView();
		// More than one row means at least one post besides the header; any missing link in the
		// chain gives null, so the wait keeps polling.
		return rows != null && rows.getAdapter() != null && rows.getAdapter().getCount() > 1 ? rows : null;
	}
}
