/*
 * Turns this broadcast receiver on or off in the package manager according to whether external
 * storage is available. When it receives a broadcast and storage is present, it schedules a check
 * for every saved location. Each change first reads the current setting and writes only when it
 * differs, and all of them lock on the class so reads and writes do not interleave.
 */
package de.syrero.rain.core.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import de.syrero.rain.core.RainConstants;

public class ExternalStorageReceiver extends BroadcastReceiver implements RainConstants {

	public static void enableComponent(Context context) {

		if (RainUtil.isExternalStorageAvailable(context)) {
			synchronized (ExternalStorageReceiver.class) {
				ComponentName component = new ComponentName(context, ExternalStorageReceiver.class);
				PackageManager pm = context.getPackageManager();

				// Only an explicit disabled state is switched; the manifest default is left as it
				// is.
				if (pm.getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
					// DONT_KILL_APP keeps the running process alive when the setting changes.
					pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
				}
			}
		}
	}

	public static void disableComponent(Context context) {
		if (RainUtil.isExternalStorageAvailable(context)) {
			synchronized (ExternalStorageReceiver.class) {
				ComponentName component = new ComponentName(context, ExternalStorageReceiver.class);
				PackageManager pm = context.getPackageManager();

				int enabled = pm.getComponentEnabledSetting(component);

				// The manifest default counts as enabled, so it is also overwritten with disabled.
				if (enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
					pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
			}
		}
	}

	public static void disableWhenStorageMissing(Context context) {
		if (!RainUtil.isExternalStorageAvailable(context)) {
			synchronized (ExternalStorageReceiver.class) {
				ComponentName component = new ComponentName(context, ExternalStorageReceiver.class);
				PackageManager pm = context.getPackageManager();

				int enabled = pm.getComponentEnabledSetting(component);

				if (enabled == PackageManager.COMPONENT_ENABLED_STATE_ENABLED || enabled == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
					pm.setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
				}
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		synchronized (ExternalStorageReceiver.class) {
			if (RainUtil.isExternalStorageAvailable(context)) {
				String ids[] = LocationUtil.getLocationIds(context);

				for (String id : ids) {
					AlarmUtil.scheduleCheck(context, id, "ExternalStorageReceiver");
				}

			} else {
				// With storage gone, the receiver turns itself off.
				disableWhenStorageMissing(context);
			}
		}
	}

}
