package lk.bhasha.puvath;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import lk.bhasha.puvath.activity.RssListModernActivity;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.controller.RssHandler;
import lk.bhasha.puvath.controller.TimeFormatter;
import lk.bhasha.puvath.language.SettText;
import lk.bhasha.puvath.model.NewsSource;
import lk.bhasha.puvath.model.RssItem;
import server.NewsServer;

/** Issue 4: the main screen's tab per chosen source, its cache and error states. */
@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = AppDriver.app();

	@Before
	public void setUp() {
		AppDriver.server(); // also brings back the standard data after the malformed-feed test
		online(true);
		ApplicationData.saveLoadImagesSetting(app, true);
		app.getSharedPreferences(ApplicationData.SHARED_PREF_NAME, 0).edit().putBoolean(ApplicationData.IS_FIRSTV3, false).commit();
	}

	@Test
	public void showsATabPerSourceWithItsNewestPostsUpToTheSetCount() throws Exception {
		get("like/AddLikePost/id/311/user/t2");
		get("comment/AddCommentPost/id/311/user/" + NewsServer.get().register("anonymous", "", "T", "") + "/comment/hi");
		app.getSharedPreferences(ApplicationData.SHARED_PREF_NAME, 0).edit().putInt(ApplicationData.PREF_NO_OF_NEWS, 2).commit();
		ApplicationData.setUserSources(sources(31, 32));
		ActivityController<RssListModernActivity> controller = Robolectric.buildActivity(RssListModernActivity.class).setup();
		Activity main = controller.get();
		waitFor(main, "Cricket: final tomorrow");
		String screen = AppDriver.screen(main);
		assertTrue(screen, screen.matches("(?s).*Morning Post\nIsland Herald\n.*"));
		assertTrue(screen, screen.matches("(?s).*Book fair opens in Colombo\n\\d+ days ago\nLike\n1\nComment\n1\nRain forecast for the west\n.*"));
		ListView posts = ((PullToRefreshListView) main.findViewById(R.id.listView_news)).getRefreshableView();
		assertEquals(2, posts.getCount() - posts.getHeaderViewsCount() - posts.getFooterViewsCount()); // 31 has 3 posts
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_news_source_image).getVisibility());
		controller.recreate(); // as after a rotation: each tab keeps its source
		waitFor(controller.get(), "Cricket: final tomorrow");
	}

	@Test
	public void secondStartWithinTheIntervalAndOfflineShowsTheCachedPosts() throws Exception {
		ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("sources.dat", 0));
		out.writeObject(sources(32));
		out.close();
		ApplicationData.setUserSources(null);
		waitFor(AppDriver.open(RssListModernActivity.class), "Cricket: final tomorrow");
		// a new start: nothing in memory, no connection, images off
		ApplicationData.setUserSources(null);
		ApplicationData.setAllRssItems(32, null);
		online(false);
		ApplicationData.saveLoadImagesSetting(app, false);
		Activity main = AppDriver.open(RssListModernActivity.class);
		waitFor(main, "Cricket: final tomorrow");
		assertEquals(View.GONE, main.findViewById(R.id.img_news_source_image).getVisibility());
		assertNull(ShadowToast.getTextOfLatestToast()); // within the interval: no "could not update"
	}

	@Test
	public void withoutConnectionOrCacheShowsTheErrorAndRetryLoadsOnceOnline() {
		ApplicationData.setUserSources(sources(31));
		online(false);
		Activity main = AppDriver.open(RssListModernActivity.class);
		waitFor(main, SettText.ERROR_CONNECTION);
		View retry = main.findViewById(R.id.button_refresh);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertFalse(AppDriver.screen(main).contains("Book fair"));
		online(true);
		retry.performClick();
		waitFor(main, "Book fair opens in Colombo");
		assertEquals(View.GONE, retry.getVisibility());
	}

	@Test
	public void pullToRefreshReloadsThePosts() throws Exception {
		ApplicationData.setUserSources(sources(32));
		Activity main = AppDriver.open(RssListModernActivity.class);
		waitFor(main, "Fertiliser free for farmers\n");
		String liked = "Fertiliser free for farmers\n\\d+ days ago\nLike\n1\n";
		assertFalse(shows(main, liked));
		get("like/AddLikePost/id/322/user/t2");
		View list = main.findViewById(R.id.listView_news);
		long t = SystemClock.uptimeMillis();
		int[][] pull = {{MotionEvent.ACTION_DOWN, 5}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
		for (int[] e : pull)
			list.dispatchTouchEvent(MotionEvent.obtain(t, t += 20, e[0], 100, e[1], 0));
		waitFor(main, liked);
	}

	@Test
	public void malformedFeedShowsTheErrorStateInsteadOfCrashing() throws Exception {
		// The server keeps "]]>" inside CDATA and escapes the other fields, but passes control
		// characters through: U+0001 is not allowed anywhere in XML 1.0.
		File data = tmp.newFolder();
		new File(data, "posts").mkdir();
		Files.write(new File(data, "channels.txt").toPath(), "1|99|Broken|Broken|English\n".getBytes("UTF-8"));
		Files.write(new File(data, "posts/1.txt").toPath(), "id: 1\nchannel_id: 99\ntitle: Bad\ndate: 2024-05-03 10:00:00\nthumb: red.png\n\n<p>a\u0001b</p>".getBytes("UTF-8"));
		NewsServer.start(data);
		assertEquals(2, Deserializer.prepareRSSData(99, "English", app, 20)); // 2: not parsable
		ApplicationData.setUserSources(sources(99));
		Activity main = AppDriver.open(RssListModernActivity.class);
		waitFor(main, SettText.ERROR_CONNECTION);
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_refresh).getVisibility());
	}

	@Test
	public void timeFormatterAgesAndDateRoundTrip() {
		assertEquals("just now", TimeFormatter.millisToLong(59999));
		assertEquals("1 minute ago", TimeFormatter.millisToLong(60000));
		assertEquals("59 minutes ago", TimeFormatter.millisToLong(3599999));
		assertEquals("1 hour ago", TimeFormatter.millisToLong(3600000));
		assertEquals("23 hours ago", TimeFormatter.millisToLong(86399999));
		assertEquals("1 day ago", TimeFormatter.millisToLong(86400000));
		Date now = TimeFormatter.convertStringToDate(TimeFormatter.getCurrentDate());
		assertTrue(Math.abs(System.currentTimeMillis() - now.getTime()) < 2000);
		assertNull(TimeFormatter.convertStringToDate("03/05/2024 10:00"));
	}

	@Test
	public void rssHandlerReadsTheContractFieldsAndDefaultsTheSource() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>C</title><item><title>T &amp; U</title>"
				+ "<link>L</link><description><![CDATA[<p>x</p>]]></description><pubDate>2024-05-03 10:00:00</pubDate>"
				+ "<news_id>7</news_id><channel_name>N</channel_name><channel_icon>I</channel_icon><thumb>P</thumb>"
				+ "<comments>3</comments><likes>4</likes><user_liked>true</user_liked></item></channel></rss>";
		RssHandler handler = new RssHandler(app, 55);
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
		RssItem item = handler.getRssItems().get(0);
		assertEquals(1, handler.getRssItems().size()); // the channel's own <title> makes no item
		assertEquals("T & U|L|<p>x</p>|7|N|I|P|55|3|4|true",
				String.join("|", item.getTitle(), item.getLink(), item.getContent(), item.getNewsId(), item.getChannel(), item.getChannel_icon(),
						item.getThumb(), "" + item.getSource_id(), "" + item.getComments(), "" + item.getLikes(), "" + item.isUserLiked()));
		assertEquals(TimeFormatter.convertStringToDate("2024-05-03 10:00:00"), item.getStandardDate());
	}

	/** The server's channels with these channel ids, as the source screens pick them. */
	private ArrayList<NewsSource> sources(int... channelIds) {
		ArrayList<NewsSource> chosen = new ArrayList<NewsSource>();
		for (int id : channelIds)
			for (NewsSource s : new Deserializer().getNewsSources(app).Channels)
				if (s.getChannel_id() == id)
					chosen.add(s);
		return chosen;
	}

	private void online(boolean on) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	private static void get(String call) throws Exception {
		new URL("http://news.example/api/index.php/" + call).openStream().close();
	}

	private static void waitFor(final Activity main, final String regex) {
		AppDriver.waitUntil(() -> shows(main, regex), 10000);
	}

	private static boolean shows(Activity main, String regex) {
		return Pattern.compile(regex).matcher(AppDriver.screen(main)).find();
	}
}
