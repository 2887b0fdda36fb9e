package lk.bhasha.puvath;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lk.bhasha.puvath.activity.WelcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void launcherLeadsToWelcomeOnFirstRun() {
		AppDriver.server();
		Intent launch = AppDriver.app().getPackageManager().getLaunchIntentForPackage(AppDriver.app().getPackageName());
		Activity splash = AppDriver.open(launch);
		System.out.println(AppDriver.screen(splash));
		Activity next = AppDriver.follow();
		System.out.println(AppDriver.screen(next));
		assertTrue(next instanceof WelcomeActivity);
	}
}
