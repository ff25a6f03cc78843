package de.syrero.rain.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.provider.ProviderDatabase;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.rain.core.R;

import org.json.JSONException;

/**
 * Checks run when the app or one of its background jobs starts.
 */
public class StartupChecks {

	/**
	 * Runs the data upgrade once when the stored lastVersion differs from the package's version
	 * code. Without lastVersion the stored flags give the guess that MainCore makes.
	 */
	public static void checkVersion(Context context) {
		synchronized (StartupChecks.class) {
			SharedPreferences prefs = LocationHelper.getPreferences(context, null);
			int version;
			try {
				version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}
			int oldVersion = prefs.getBoolean("privacyPolicy", false) ? (prefs.contains("foreground") ? 298 : 249) : -1;
			int lastVersion = prefs.getInt("lastVersion", oldVersion);
			if (lastVersion != version) {
				DataUpgrader.upgrade(context, version, lastVersion);
			}
		}
	}

	/**
	 * The licence step of the background jobs: a plus build without a valid licence in this
	 * process asks the market.
	 */
	public static void checkLicense(Context context) {
		LicenseManager manager = LicenseManager.getInstance(context);
		if (RainUtil.isPlusVersion(context) && !manager.isFine(context)) {
			manager.check(context, false);
		}
	}

	/**
	 * After a restore from backup ("restored" is not kept by the backup), the locations' checks
	 * and the location tracking are set up again on this device.
	 */
	public static void restoreLocations(Activity activity) {
		SharedPreferences prefs = LocationHelper.getPreferences(activity, null);
		if (prefs.getBoolean("restored", true)) {
			AlarmUtil.scheduleCheck(activity, null, "restoreLocations");
			for (String locationId : LocationUtil.getLocationIds(activity)) {
				AlarmUtil.scheduleCheck(activity, locationId, "restoreLocations");
			}
			LocationUtil.checkLocationService(activity, "restoreLocations");
			prefs.edit().putBoolean("restored", false).apply();
		}
	}

	/**
	 * Imports the providers list shipped with the app when the app was updated after the last
	 * import; "providers" holds the time of that import, 0 asks for a new one.
	 */
	public static void refreshProviders(Activity activity) {
		SharedPreferences prefs = LocationHelper.getPreferences(activity, null);
		long updated;
		try {
			updated = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).lastUpdateTime;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		if (prefs.getLong("providers", 0) <= updated) {
			ProviderDatabase db = new ProviderDatabase(activity);
			db.open();
			try {
				db.importJson(DeviceInfo.readRawText(activity, R.raw.providers), 0);
				prefs.edit().putLong("providers", System.currentTimeMillis()).apply();
			} catch (JSONException e) {
				Crashlytics.logException(e);
			} finally {
				db.close();
			}
		}
	}
}
