/*
 * Test helpers that launch activities through Robolectric's full lifecycle, catch and open
 * whatever activity the app starts next, poll conditions while running the main looper, and turn a
 * screen into its visible text. They keep no state of their own; everything lives in Robolectric's
 * application and the server.
 */
package lk.bhasha.puvath;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.NewsServer;

/** Drives the app under Robolectric as a user would: opens screens, follows the ones they start, waits. */
public final class AppDriver {

	private AppDriver() {
	}

	/** Starts the server replacement in this JVM (data folder: -Dnews.data, else stubs/server/data). */
	public static NewsServer server() {
		NewsServer server = NewsServer.start(new File(System.getProperty("news.data", "stubs/server/data")));
		server.setOnline(true);
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Creates, starts and resumes the activity the intent names, as Android does. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			// The intent must name a component, or getComponent() returns null; setup() then runs
			// create, start, postCreate, resume and visible.
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			// If the class name cannot be loaded, the test fails here instead of passing on a
			// checked exception.
			throw new AssertionError(e);
		}
	}

	public static <T extends Activity> T open(Class<T> type) {
		return open(new Intent(app(), type));
	}

	/** Waits for the next activity the app starts and opens it. */
	public static <T extends Activity> T follow() {
		// A one-slot array carries the intent out of the anonymous supplier, because the supplier
		// cannot assign to a local variable.
		final Intent[] next = new Intent[1];
		waitUntil(new BooleanSupplier() {
			public boolean getAsBoolean() {
				// getNextStartedActivity removes the intent it returns, so the intent is kept here
				// for open; the wait gives up after 10 s.
				next[0] = shadowOf(app()).getNextStartedActivity();
				return next[0] != null;
			}
		}, 10000);
		return open(next[0]);
	}

	/** Runs the main looper and lets background work go on until the condition holds. */
	public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each round first runs everything queued on the main looper, including results posted
			// by background work, and then checks the condition; the 50 ms sleep lets real
			// background threads make progress between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of every shown TextView on the screen, one a line. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE hides its whole subtree; children are walked depth first in
		// child order, and empty texts are skipped.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), out);
	}
}
