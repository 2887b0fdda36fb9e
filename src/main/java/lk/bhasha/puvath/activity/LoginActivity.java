/*
 * Sign-in screen: it shows the saved profile when a real login method is stored, and hosts one
 * fragment per sign-in option. The login method string in the prefs_userprofile preferences
 * decides which fragments are added: only the matching one when a provider is recorded, or all
 * three otherwise. Results with request code 0 are forwarded by hand to the Google fragment. It
 * also logs a Base64 SHA digest of each signing certificate to the debug log.
 */
package lk.bhasha.puvath.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.ImageConfigs;
import lk.bhasha.puvath.view.AnonymousFragment;
import lk.bhasha.puvath.view.FacebookFragment;
import lk.bhasha.puvath.view.GooglePluseFragment;
import lk.bhasha.sdk.SettRenderingEngine;

public class LoginActivity extends AppCompatActivity {

	private FacebookFragment fbFragment;
	private AnonymousFragment anonymousFragment;

	private GooglePluseFragment pluseFragment;
	private SharedPreferences sharedPref;

	String message = "";
	private ImageLoaderConfiguration imageConfig;
	private ImageLoader imageLoader;
	private RelativeLayout profileView;

	private ImageView userImage;
	private TextView userName;
	private SettRenderingEngine renderingEngine;

	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		// Weak references let cached bitmaps be reclaimed under memory pressure, and only one size
		// of each image is kept in memory.
		imageConfig = new ImageLoaderConfiguration.Builder(this)
				.memoryCache(new WeakMemoryCache())
				.denyCacheImageMultipleSizesInMemory().build();
		renderingEngine = new SettRenderingEngine(this);
		PuvathApplication.GoogleAnalyticSendView(LoginActivity.class
				.getSimpleName());
		
		// log the key hash of the app signatures
		try {
			// GET_SIGNATURES makes info.signatures hold the certificates the package was signed
			// with.
			PackageInfo info = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				// "SHA" selects SHA-1; a fresh digest is made for each signature, and a
				// NoSuchAlgorithmException is only printed.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				// Base64.DEFAULT adds a line break to the end of the encoded text.
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		Toolbar actionbar = (Toolbar) findViewById(R.id.toolbar);	
		actionbar.setTitle(getResources().getString(R.string.title_activity_login));
		// This back icon maps to android.R.id.home, which onOptionsItemSelected handles by
		// finishing.
		actionbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		setSupportActionBar(actionbar);

		profileView = (RelativeLayout) findViewById(R.id.sigin_activity_profileView_layout);
		userImage = (ImageView) findViewById(R.id.img_sigin_activity_user_img);
		userName = (TextView) findViewById(R.id.txt_sigin_activity_user_name);

		imageLoader = ImageLoader.getInstance();

		sharedPref = getSharedPreferences("prefs_userprofile", MODE_PRIVATE);

		// The empty default means no login method was ever stored.
		String loginMethod = sharedPref.getString("prefs_profile_loggedIn", "");
		// The profile shows only when a method is stored and it is not "logout"; for example,
		// "facebook" shows it, while "" or "logout" keep it hidden.
		if (!loginMethod.equals("logout") && !loginMethod.equals("")) {
			profileView.setVisibility(View.VISIBLE);
			userName.setText(renderingEngine.getSettString(sharedPref.getString("prefs_profile_username", "")));
			String imageurl = sharedPref.getString("prefs_profile_img", "");
			// The loader gets the weak-cache config only on this path, just before its first use
			// here.
			imageLoader.init(imageConfig);
			imageLoader.displayImage(imageurl, userImage,
					ImageConfigs.getImageThumbConfigs(this, imageLoader, null));
		}

		// Fragments are added only on a fresh start; after a restart the FragmentManager has
		// already restored them, and adding them again would stack duplicates.
		if (savedInstanceState == null) {
			// Add the fragment on initial activity setup
			fbFragment = new FacebookFragment();
			pluseFragment = new GooglePluseFragment();
			anonymousFragment = new AnonymousFragment();

			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			// Any other value, including "logout" and "", falls to the last branch and adds all
			// three options.
			if (sharedPref.getString("prefs_profile_loggedIn", "").equals(
					"facebook")) {
				transaction.add(R.id.fb_frame_layout, fbFragment);
			} else if (sharedPref.getString("prefs_profile_loggedIn", "")
					.equals("googlePluse")) {
				transaction.add(R.id.pluse_frame_layout, pluseFragment);
			} else if (sharedPref.getString("prefs_profile_loggedIn", "")
					.equals("anonymous")) {
				transaction.add(R.id.anonymouse_frame_layout, anonymousFragment);
			} else {
				transaction.add(R.id.fb_frame_layout, fbFragment);
				transaction.add(R.id.pluse_frame_layout, pluseFragment);
				transaction.add(R.id.anonymouse_frame_layout, anonymousFragment);
			}
			transaction.commit();
			// Or set the fragment from restored state info
		} else {
			// Restored fragments are looked up by container id; an empty container gives null.
			fbFragment = (FacebookFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fb_frame_layout);
			pluseFragment = (GooglePluseFragment) getSupportFragmentManager()
					.findFragmentById(R.id.pluse_frame_layout);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is routed to the fragment in pluse_frame_layout, which relies on a Google
		// fragment being in that container.
		if (requestCode == 0) {
			GooglePluseFragment fragment = (GooglePluseFragment) getSupportFragmentManager()
					.findFragmentById(R.id.pluse_frame_layout);
			fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returning true marks every item as handled, so the superclass never sees any of them.
		return true;
	}
}
