/*
 * Tests push handling: push() broadcasts a GCM RECEIVE intent to the manifest's receiver, takes
 * the service it started, runs PuvathGcmIntentService through a ServiceController until the
 * service stops itself, and returns that service's intent. message() wraps a semicolon-separated
 * message in such a push. Results are read from the shadow NotificationManager, and opens() gives
 * the intent each notification's PendingIntent carries. openList sets one source and marks the app
 * as past its first run before opening the list, which registers for pushes.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import lk.bhasha.puvath.activity.RssListModernActivity;
import lk.bhasha.puvath.activity.RssModernViewActivity;
import lk.bhasha.puvath.model.NewsSource;
import server.NewsServer;

/** Issue 10: registering for pushes, and what each kind of push posts and opens. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Checked for the registered device id.
	 */
	private NewsServer server;

	@Before
	public void setUp() {
		server = AppDriver.server();
	}

	/** Opens the news list (not first run, one source) as the app does; it registers for pushes. */
	private Activity openList() {
		List<NewsSource> sources = new ArrayList<NewsSource>();
		sources.add(new Gson().fromJson("{\"id\":5,\"channel_id\":31,\"name\":\"Morning Post\",\"namesi\":\"Morning Post\",\"lang\":\"English\"}", NewsSource.class));
		// A single English source on channel 31.
		ApplicationData.setUserSources(sources);
		// Cleared so the list starts as on a later run, not the first-run flow.
		AppDriver.app().getSharedPreferences(ApplicationData.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(ApplicationData.IS_FIRSTV3, false).commit();
		return AppDriver.open(RssListModernActivity.class);
	}

	/** Sends a push to the manifest's receiver and runs the service it starts until it stops itself. */
	private static Intent push(Intent push) {
		// The category is the app's package and "from" a sender, as a GCM delivery carries.
		AppDriver.app().sendBroadcast(push.setAction("com.google.android.c2dm.intent.RECEIVE")
				.addCategory("lk.bhasha.puvath").putExtra("from", "123"));
		shadowOf(Looper.getMainLooper()).idle(); // delivers the broadcast
		Intent started = shadowOf(AppDriver.app()).getNextStartedService();
		assertNotNull("receiver started no service", started);
		// The broadcast must hand the work to this service.
		assertEquals(PuvathGcmIntentService.class.getName(), started.getComponent().getClassName());
		ServiceController<PuvathGcmIntentService> service = Robolectric.buildService(PuvathGcmIntentService.class, started).create();
		// Starts it with flags 0 and start id 1.
		service.startCommand(0, 1);
		// The service works off the main thread; it stopping itself marks the end of its work.
		AppDriver.waitUntil(() -> shadowOf(service.get()).isStoppedBySelf(), 10000);
		return started;
	}

	private static Intent message(String message) {
		return push(new Intent().putExtra("message", message));
	}

	private static List<Notification> notifications() {
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getAllNotifications();
	}

	private static Notification only() {
		List<Notification> all = notifications();
		// Exactly one notification must exist; more or none fails here.
		assertEquals(1, all.size());
		return all.get(0);
	}

	private static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void listRegistersAndPlainPushOpensTheRegisteringActivity() {
		openList();
		final String regId;
		try {
			// Obtains the registration id; the list is expected to send this id to the server.
			regId = GoogleCloudMessaging.getInstance(AppDriver.app()).register("x");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		AppDriver.waitUntil(() -> server.deviceIds().contains(regId), 10000);

		// Fields are image, title and subtitle; with no fourth field the notification opens the
		// list.
		message("image;Hello title;Hello subtitle");
		Notification n = only();
		assertEquals("Hello title", shadowOf(n).getContentTitle().toString());
		assertEquals("Hello subtitle", shadowOf(n).getContentText().toString());
		assertEquals(RssListModernActivity.class.getName(), opens(n).getComponent().getClassName());
	}

	@Test
	public void pushWithWebLinkOpensTheLink() {
		// A fourth field holding a web URL makes the notification open it with ACTION_VIEW.
		message("http://news.example/images/red.png;Linked;Read more;http://news.example/news.php?newsid=311");
		Intent link = opens(only());
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://news.example/news.php?newsid=311", link.getDataString());
	}

	@Test
	public void pushForAPostShowsItAndBackLeadsToTheList() {
		// After "|" come the activity to open and its extras; %3D is the URL-encoded "=", so the
		// extra decodes to notification_position=311.
		message(";Morning;Book fair|lk.bhasha.puvath.activity.RssModernViewActivity;notification_position%3D311");
		Intent open = opens(only());
		assertEquals(RssModernViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("311", open.getStringExtra("notification_position"));

		final Activity view = AppDriver.open(open);
		// The post screen loads post 311 from the server before its text shows.
		AppDriver.waitUntil(() -> AppDriver.screen(view).contains("Book fair opens in Colombo"), 10000);
		// Back from a post opened by a push finishes it and starts the list, which would otherwise
		// be missing.
		view.onBackPressed();
		assertTrue(view.isFinishing());
		Intent next = shadowOf(AppDriver.app()).getNextStartedActivity();
		assertEquals(RssListModernActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void zeroPushAndPushesWithNotificationsOffPostNothing() {
		openList();
		// A first field of "0" posts nothing.
		message("0;Quiet;Nothing");
		assertTrue(notifications().isEmpty());

		AppDriver.app().getSharedPreferences(ApplicationData.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(ApplicationData.PREF_VIEW_NOTIFICATIONS, false).commit();
		message("image;Hidden;Not shown");
		assertTrue(notifications().isEmpty());

		push(new Intent()); // no message: nothing posted, and the wake lock is let go
		assertTrue(notifications().isEmpty());
		// Even with no message, the wake lock taken for the push is released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void sendErrorAndDeletedMessagesPostTheirNotices() {
		openList();
		// A send_error push posts an "Error" notice.
		push(new Intent().putExtra("message_type", "send_error"));
		Notification n = only();
		assertEquals("Error", shadowOf(n).getContentTitle().toString());
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Send error: "));

		push(new Intent().putExtra("message_type", "deleted_messages"));
		// only() passing again means the deleted_messages notice took the place of the send_error
		// one.
		n = only();
		assertEquals("Error", shadowOf(n).getContentTitle().toString());
		assertTrue(shadowOf(n).getContentText().toString().startsWith("Deleted messages on server: "));
	}
}
