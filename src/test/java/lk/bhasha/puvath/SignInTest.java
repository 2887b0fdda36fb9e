/*
 * Signs in and out by Facebook, Google and an anonymous name from the main screen's drawer header,
 * against the server from AppDriver and the accounts set on LoginManager and Plus. Each test
 * starts from a reset state and opens LoginActivity from the header. It hands LoginActivity's
 * result back to the main screen. It then checks the stored profile, the server's user, the header
 * text and which sign-in fragment LoginActivity shows. The loginIntent field links openLogin to
 * the later closed and reopen steps, so openLogin must run first.
 */
package lk.bhasha.puvath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.plus.Plus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import lk.bhasha.puvath.activity.LoginActivity;
import lk.bhasha.puvath.activity.RssListModernActivity;
import lk.bhasha.puvath.controller.Deserializer;
import lk.bhasha.puvath.view.AnonymousFragment;
import lk.bhasha.puvath.view.FacebookFragment;
import lk.bhasha.puvath.view.GooglePluseFragment;
import server.NewsServer;

/** Issue 9: signing in and out by each method, from the drawer header of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Frames LoginActivity uses, one per sign-in method.
	 */
	private static final int[] FRAMES = {R.id.fb_frame_layout, R.id.pluse_frame_layout, R.id.anonymouse_frame_layout};
	private NewsServer server;
	private RssListModernActivity main;
	private Intent loginIntent;

	@Before
	public void reset() {
		server = AppDriver.server();
		// Wipes the stored profile and unsets both accounts, so no sign-in carries over between
		// tests.
		prefs().edit().clear().commit();
		LoginManager.setAccount(null, null, null);
		Plus.setAccount(null, null, null);
		// Gives the package one signature, for code that reads the app's signatures.
		shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(AppDriver.app().getPackageName())
				.signatures = new Signature[] {new Signature("00")};
		ApplicationData.setUserSources(new Deserializer().getNewsSources(AppDriver.app()).Channels);
		AppDriver.app().getSharedPreferences(ApplicationData.SHARED_PREF_NAME, 0).edit()
				.putBoolean(ApplicationData.IS_FIRSTV3, false).commit();
		main = AppDriver.open(RssListModernActivity.class);
	}

	private static SharedPreferences prefs() {
		return AppDriver.app().getSharedPreferences("prefs_userprofile", 0);
	}

	private View header() {
		ListView drawer = (ListView) main.findViewById(R.id.listview_drawer);
		// Builds a fresh header view from the adapter on each call, so the text read reflects the
		// current profile.
		return drawer.getAdapter().getView(0, null, drawer);
	}

	private String headerText() {
		return ((TextView) header().findViewById(R.id.txt_userName)).getText() + "|"
				+ ((TextView) header().findViewById(R.id.txt_logedin_source)).getText();
	}

	/** Taps the drawer header and opens the LoginActivity it starts for a result. */
	private LoginActivity openLogin() {
		header().performClick();
		// The header starts LoginActivity for a result; its intent is kept so closed can answer it
		// and a later check can reopen it.
		loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		return AppDriver.open(loginIntent);
	}

	/** Waits for LoginActivity to close and hands its (empty) result back to the main screen. */
	private void closed(final LoginActivity login) {
		AppDriver.waitUntil(login::isFinishing, 10000);
		// Always answers with RESULT_CANCELED and no data, so the header checks that follow hold
		// whatever result LoginActivity set.
		shadowOf(main).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);
	}

	/** Checks the stored profile, the header, LoginActivity's profile and lone fragment; then signs out there. */
	private void signedInThenSignOut(String method, String name, String img, String via, Class<?> fragment, int ownFrame, int signOut) {
		// The id is read back rather than passed in, and the server must know the same name under
		// it.
		String id = prefs().getString("prefs_profile_userid", "");
		assertEquals(method, prefs().getString("prefs_profile_loggedIn", ""));
		assertEquals(name, prefs().getString("prefs_profile_username", ""));
		assertEquals(img, prefs().getString("prefs_profile_img", ""));
		assertEquals(name, server.userName(id));
		assertEquals(name + "|via " + via, headerText());

		LoginActivity login = openLogin();
		assertEquals(View.VISIBLE, login.findViewById(R.id.sigin_activity_profileView_layout).getVisibility());
		assertEquals(name, ((TextView) login.findViewById(R.id.txt_sigin_activity_user_name)).getText().toString());
		for (int frame : FRAMES) {
			Fragment shown = login.getSupportFragmentManager().findFragmentById(frame);
			assertEquals(frame == ownFrame, shown != null);
			assertTrue(shown == null || fragment.isInstance(shown));
		}
		login.findViewById(signOut).performClick();
		closed(login);
		// Signing out stores the marker logout and leaves no name.
		assertEquals("logout", prefs().getString("prefs_profile_loggedIn", ""));
		assertEquals("", prefs().getString("prefs_profile_username", ""));
		assertEquals("Sign in|", headerText());
		assertEquals(View.GONE, AppDriver.open(loginIntent).findViewById(R.id.sigin_activity_profileView_layout).getVisibility());
	}

	@Test
	public void facebookSignInAndOut() {
		// LoginManager's logIn answers at once with this account, so no result has to be handed
		// over.
		LoginManager.setAccount("fb-7", "Nimal Perera", "http://news.example/images/red.png");
		LoginActivity login = openLogin();
		login.findViewById(R.id.btn_facebook_signin).performClick();
		closed(login);
		assertEquals("fb-7", prefs().getString("prefs_profile_userid", ""));
		signedInThenSignOut("facebook", "Nimal Perera", "http://news.example/images/red.png", "Facebook",
				FacebookFragment.class, R.id.fb_frame_layout, R.id.btn_facebook_signout);
	}

	@Test
	public void googleSignInAndOut() {
		Plus.setAccount("g-42", "Kamala Silva", "http://news.example/images/blue.png");
		LoginActivity login = openLogin();
		login.findViewById(R.id.btn_pluse_signin).performClick();
		// Google sign-in starts a screen for a result; the test answers it with RESULT_OK as if
		// the user confirmed.
		Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, null);
		closed(login);
		assertEquals("g-42", prefs().getString("prefs_profile_userid", ""));
		signedInThenSignOut("googlePluse", "Kamala Silva", "http://news.example/images/blue.png", "Google+",
				GooglePluseFragment.class, R.id.pluse_frame_layout, R.id.btn_pluse_signout);
	}

	@Test
	public void anonymousSignInAndOut() {
		LoginActivity login = openLogin();
		((EditText) login.findViewById(R.id.edt_anonymous_name)).setText(" Sunil ");
		login.findViewById(R.id.btn_anonymous_signin).performClick();
		closed(login);
		// Anonymous ids carry the prefix anon-, unlike the account ids the other methods store.
		assertTrue(prefs().getString("prefs_profile_userid", "").startsWith("anon-"));
		signedInThenSignOut("anonymous", "Sunil", "", "Anonymous", AnonymousFragment.class, R.id.anonymouse_frame_layout, R.id.btn_anonymous_signout);
	}

	/** Cancelled, refused and failed sign-ins store nothing and leave LoginActivity open. */
	@Test
	public void failedSignInsStoreNothing() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.btn_facebook_signin).performClick(); // no Facebook account: cancelled

		Plus.setAccount("g-1", "Ruwan", "");
		login.findViewById(R.id.btn_pluse_signin).performClick();
		Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
		// A cancelled Google screen stores nothing.
		shadowOf(login).receiveResult(signIn, Activity.RESULT_CANCELED, null);
		Plus.setAccount(null, null, null);
		// With no Google account, even RESULT_OK must store nothing.
		login.findViewById(R.id.btn_pluse_signin).performClick();
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		EditText name = (EditText) login.findViewById(R.id.edt_anonymous_name);
		name.setText("   ");
		login.findViewById(R.id.btn_anonymous_signin).performClick();
		// A name of spaces only is refused with an error on the field.
		assertEquals("Enter a name", String.valueOf(name.getError()));

		// The server is down: the (serial) register task fails last, after any task started above.
		server.setOnline(false);
		name.setText("Sunil");
		login.findViewById(R.id.btn_anonymous_signin).performClick();
		AppDriver.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(login.getString(R.string.signin_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// A null default makes any stored value fail, even an empty one.
		assertNull(prefs().getString("prefs_profile_loggedIn", null));
		// The Google account refused earlier must not have been registered on the server.
		assertNull(server.userName("g-1"));
	}
}
