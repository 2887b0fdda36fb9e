/*
 * Application-wide holder created before any activity: it keeps a reference to the image loader
 * singleton and one Google Analytics tracker, plus a notification item list and a screenshot
 * bitmap that screens can pass to each other. The static send methods read the static tracker, so
 * they work only after onCreate has set it up.
 */
package lk.bhasha.puvath;

import android.app.Application;
import android.graphics.Bitmap;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import lk.bhasha.puvath.model.RssItem;

public class PuvathApplication extends Application {

	public ImageLoader imageloader;
	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	/**
	 * Static, so the bitmap lives as long as the process rather than one screen.
	 */
	private static Bitmap screenShot;
	
	private List<RssItem> notificationData = new ArrayList<RssItem>();

	@Override
	public void onCreate() {
		super.onCreate();
		imageloader = ImageLoader.getInstance();

		analytics = GoogleAnalytics.getInstance(this);
		// Queued hits are dispatched every 1800 seconds, that is every 30 minutes.
		analytics.setLocalDispatchPeriod(1800);

		tracker = analytics
				.newTracker(getResources().getString(R.string.google_analytics_key));
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
	}

	public static void GoogleAnalyticSendView(String screenName) {
		// The screen name set here stays on the shared tracker and also applies to later hits,
		// including events.
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}
	
	public List<RssItem> getNotificationData() {
		return notificationData;
	}

	public void setNotificationData(List<RssItem> notificationData) {
		this.notificationData = notificationData;
	}

	public static void sentEventToGoogleTracker(String screenName,
			String category, String action, String label) {
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.EventBuilder().setCategory(category)
				.setAction(action).setLabel(label).build());
	}

	public static Bitmap getScreenShot() {
		return screenShot;
	}

	public static void setScreenShot(Bitmap screenShot) {
		PuvathApplication.screenShot = screenShot;
	}
}
