/*
 * Adapts the SDK push service to the app by supplying the launcher icon and the saved notification
 * switch.
 */
package lk.bhasha.puvath;

import lk.bhasha.sdk.gcm.GcmIntentService;

/**
 * The app's push service: notifications use the launcher icon and are posted only while the
 * notification setting is on.
 */
public class PuvathGcmIntentService extends GcmIntentService {

	@Override
	protected int getDefaultIcon() {
		return R.drawable.ic_launcher;
	}

	@Override
	protected boolean isNotificationEnable() {
		// Reads the preference file rather than ApplicationData.SHOULD_VIEW_NOTIFICATIONS, so the
		// saved choice applies even when no screen has loaded the flags. A key that was never
		// saved counts as on.
		return getSharedPreferences(ApplicationData.SHARED_PREF_NAME, MODE_PRIVATE)
				.getBoolean(ApplicationData.PREF_VIEW_NOTIFICATIONS, true);
	}
}
