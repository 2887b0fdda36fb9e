/*
 * Presents the app's settings screen from R.xml.settings and mirrors its choices into the app's
 * own SharedPreferences file named by ApplicationData.SHARED_PREF_NAME. onCreate looks up each
 * preference by key, registers this activity as its click or change listener, and sets the four
 * checkboxes from that file, with true as the default. Change events write the list values
 * directly and pass checkbox values to ApplicationData save and apply methods. Click events open
 * related screens, clear the image disk cache or open login. Leaving by Home or Back opens
 * RssListModernActivity, and onDestroy stores ApplicationData.selectedLanguage.
 */
package lk.bhasha.puvath.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.widget.Toast;

import lk.bhasha.puvath.ApplicationData;
import lk.bhasha.puvath.PuvathApplication;
import lk.bhasha.puvath.R;
import lk.bhasha.puvath.controller.ImageConfigs;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/**
	 * Kept as fields so the listener callbacks can tell which preference fired by comparing
	 * references.
	 */
	ListPreference listZoom, listNoOfNews;
	Preference prefSources, prefSort, prefSuggest, prefClearCache, prefUserProfile;
	CheckBoxPreference prefNotification, prefLoadImages, prefLoadYoutube, prefFullscreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//-- Send tracking
		PuvathApplication.GoogleAnalyticSendView(SettingsActivity.class.getSimpleName());
		
		addPreferencesFromResource(R.xml.settings);
		// Checkbox states are read from this named file rather than the preference framework's own
		// store, so each box is set explicitly below; a key never written reads as true.
		SharedPreferences settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
		boolean shouldLoadImages = settings.getBoolean(ApplicationData.PREF_LOAD_IMAGES, true);
		boolean shouldLoadYoutube = settings.getBoolean(ApplicationData.PREF_LOAD_YOUTUBE, true);
		boolean viewFullscreen = settings.getBoolean(ApplicationData.PREF_VIEW_FULLSCREEN, true);
		boolean viewNotifications = settings.getBoolean(ApplicationData.PREF_VIEW_NOTIFICATIONS, true);
		
		// Every key looked up here must exist in R.xml.settings, because findPreference returns
		// null for an unknown key and the listener call that follows would then throw.
		prefSources = findPreference("prefSources");
		prefSources.setOnPreferenceClickListener(this);
		
		prefSort = findPreference("prefSort");
		prefSort.setOnPreferenceClickListener(this);
		
		prefSuggest = findPreference("prefSuggest");
		prefSuggest.setOnPreferenceClickListener(this);
		
		prefClearCache = findPreference("prefClearCache");
		prefClearCache.setOnPreferenceClickListener(this);
		
		prefUserProfile = findPreference("prefUserProfile");
		prefUserProfile.setOnPreferenceClickListener(this);
		
		listZoom = (ListPreference) findPreference("listPrefZoom");
		listZoom.setOnPreferenceChangeListener(this);
		
		listNoOfNews = (ListPreference) findPreference("listPrefNewsCount");
		listNoOfNews.setOnPreferenceChangeListener(this);
		
		//-- Load images settings
		prefLoadImages = (CheckBoxPreference)findPreference("prefLoadImages");
		prefLoadImages.setOnPreferenceChangeListener(this);
		// setChecked is called after the change listener is attached, but a programmatic
		// setChecked does not go through onPreferenceChange, so nothing is saved again here.
		prefLoadImages.setChecked(shouldLoadImages);
		
		//-- Load Youtube setting
		prefLoadYoutube = (CheckBoxPreference)findPreference("prefLoadYoutube");
		prefLoadYoutube.setOnPreferenceChangeListener(this);
		prefLoadYoutube.setChecked(shouldLoadYoutube);
		
		//-- View fullscreen setting
		prefFullscreen = (CheckBoxPreference)findPreference("prefViewFullscreen");
		prefFullscreen.setOnPreferenceChangeListener(this);
		prefFullscreen.setChecked(viewFullscreen);
				
		//-- Notifications setting
		prefNotification = (CheckBoxPreference)findPreference("prefViewPushMessages");
		prefNotification.setOnPreferenceChangeListener(this);
		prefNotification.setChecked(viewNotifications);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		
		// Home
			case android.R.id.home:
				// Home opens the news list without finishing this screen, unlike onBackPressed,
				// which also calls super.
				Toast.makeText(getApplicationContext(), "Applying changes...",
						Toast.LENGTH_SHORT).show();
	
				Intent myIntent = new Intent(getApplicationContext(), RssListModernActivity.class);
				startActivity(myIntent);
	
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public boolean onPreferenceChange(Preference preference, Object newValue) {
		
		// Preferences are matched by identity against the fields set in onCreate; returning true
		// at the end lets the framework accept each change and update the widget.
		if (preference == listZoom) {//-- Default zoom
			SharedPreferences settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// The zoom entry value is stored as the raw string the ListPreference supplies.
			editor.putString(ApplicationData.PREF_DEFAULT_ZOOM, (String) newValue);
			editor.commit();
		} else if (preference == listNoOfNews) {//-- No of news
			SharedPreferences settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			// List values arrive as strings, so "20" is parsed to the int 20; a value that is not
			// a decimal integer makes Integer.parseInt throw NumberFormatException.
			editor.putInt(ApplicationData.PREF_NO_OF_NEWS, Integer.parseInt(newValue.toString()));
			editor.commit();
		} else if (preference == prefLoadImages) {//-- Load images
			// In every checkbox branch the save call runs before the paired set...FromSettings
			// call, and both receive this activity as context.
			ApplicationData.saveLoadImagesSetting(this, (Boolean) newValue);
			ApplicationData.setLoadImagesFromSettings(this);
		} else if (preference == prefLoadYoutube) {//-- Load Youtube
			ApplicationData.saveLoadYouTubeSetting(this, (Boolean) newValue);
			ApplicationData.setLoadYoutubeFromSettings(this);
		} else if (preference == prefFullscreen) {//-- View fullscreen
			ApplicationData.saveViewFullscreenSetting(this, (Boolean) newValue);
			ApplicationData.setViewFullscreenFromSettings(this);
		} else if (preference == prefNotification) {//-- Notification
			ApplicationData.saveNotificationSetting(this, (Boolean) newValue);
			ApplicationData.setNotificationFromSettings(this);
		}
		
		return true;
	}

	@Override
	public void onBackPressed() {
		Toast.makeText(getApplicationContext(), "Applying changes...",
				Toast.LENGTH_SHORT).show();

		Intent myIntent = new Intent(getApplicationContext(),
				RssListModernActivity.class);
		startActivity(myIntent);

		// super.onBackPressed finishes this activity after the list screen has been started.
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {

		SharedPreferences settings = getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// selectedLanguage is written on every destroy, whether or not it changed, so the stored
		// language always matches the in-memory value at that moment.
		editor.putInt(ApplicationData.PREF_LANGUAGE, ApplicationData.selectedLanguage);
		editor.commit();

		super.onDestroy();
	}

	public boolean onPreferenceClick(Preference preference) {

		// Stays null only on paths that return early, so the Intent below always gets one of the
		// three activity classes.
		Class className = null;

		if (preference == prefSources) {
			className = NewsSourceListActivity.class;
		} else if (preference == prefSort) {
			className = NewsSourceActivity.class;
		} else if (preference == prefSuggest) {
			className = NewsSourceSuggestActivity.class;
		} else if (preference == prefClearCache) {
			ImageConfigs.clearDiskCache();
			Toast.makeText(getApplicationContext(), "Cache cleared successfully!", Toast.LENGTH_LONG).show();

			return true;
		} else if (preference == prefUserProfile) {
			startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			
			return true;
		} else {
			// Returning false for an unrecognised preference leaves the click to the framework's
			// default handling.
			return false;
		}

		Intent myIntent = new Intent(getApplicationContext(), className);
		// Each of the three target screens receives the boolean extra "settings" set to true.
		myIntent.putExtra("settings", true);

		startActivity(myIntent);

		return true;
	}
}
