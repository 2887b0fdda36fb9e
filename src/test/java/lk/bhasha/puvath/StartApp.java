/*
 * Runs the app as the launcher would, against the server from AppDriver, and prints the text of
 * every screen it reaches. The first run goes through splash, welcome, source wizard, order screen
 * and news list, choosing the first source of the wizard's first two tabs. The later run leads
 * straight from launch to the news list. Screens are reached through AppDriver.follow, so each
 * step needs the one before it to have started its next screen.
 */
package lk.bhasha.puvath;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lk.bhasha.puvath.view.RssListModernFragment;
import lk.bhasha.puvath.view.SourceListFragment;

/**
 * The README's start (mvn -B test -Dtest=StartApp), not a test: launches the app as Android does,
 * with the server replacement running, and prints every screen it opens, on a first and a later run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppDriver.server();
		Intent launch = AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());

		System.out.println("######## first run");
		show(AppDriver.open(launch));
		Activity welcome = show(AppDriver.follow());
		welcome.findViewById(R.id.btn_welcome_next).performClick();
		Activity wizard = AppDriver.follow();
		AppDriver.waitUntil(() -> wizard.findViewById(R.id.buttons).getVisibility() == View.VISIBLE, 10000);
		for (int tab = 0; tab < 2; tab++) { // the first source of the first two tabs
			((ViewPager) wizard.findViewById(R.id.pager)).setCurrentItem(tab, false);
			// A copy of tab for the lambda, which can only capture effectively final locals.
			final int t = tab;
			AppDriver.waitUntil(() -> sources(t) != null && sources(t).getChildCount() > 0, 5000);
			// Clicks the row's text view, not the row itself, as the tap that selects the source.
			sources(tab).getChildAt(0).findViewById(R.id.text).performClick();
		}
		show(wizard);
		wizard.findViewById(R.id.button_ok).performClick();
		Activity order = show(AppDriver.follow());
		order.findViewById(R.id.button_ok).performClick();
		newsList(AppDriver.follow());

		System.out.println("######## later run");
		// a new process: the app's static state is gone, its files and settings stay
		ApplicationData.setUserSources(null);
		SourceData.categorizedSources = null;
		SourceListFragment.fragments = null;
		RssListModernFragment.fragments = null;
		show(AppDriver.open(launch));
		newsList(AppDriver.follow());
	}

	private static ListView sources(int tab) {
		// The page has no view until the pager has built it, hence the null check that keeps the
		// wait polling.
		View page = SourceListFragment.fragments.get(tab).getView();
		return page == null ? null : (ListView) page.findViewById(R.id.listView_news);
	}

	/** Prints the news list once every tab's posts are shown. */
	private static void newsList(Activity news) {
		AppDriver.waitUntil(() -> {
			for (RssListModernFragment tab : RssListModernFragment.fragments.values()) {
				View page = tab.getView();
				ListView posts = page == null ? null : ((PullToRefreshListView) page.findViewById(R.id.listView_news)).getRefreshableView();
				// A hidden list, or one with fewer than two child rows, means that tab's posts are
				// not shown yet.
				if (posts == null || !posts.isShown() || posts.getChildCount() < 2)
					return false;
			}
			return true;
		}, 15000);
		show(news);
	}

	private static Activity show(Activity screen) {
		System.out.println("======== " + screen.getClass().getName() + "\n" + AppDriver.screen(screen));
		return screen;
	}
}
