/*
 * Robolectric tests of ExternalStorageReceiver, driven by sending storage broadcasts to the
 * application and running the main looper. With one extra stored location, mounting storage should
 * schedule alarms whose intent actions cover the null location and location "1". Removing storage
 * should leave the receiver component disabled in the package manager.
 */
package de.syrero.rain.core.util;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExternalStorageReceiverTest {

	Context context = RuntimeEnvironment.getApplication();

	/** Without the file: data Android sends: Robolectric registers manifest receivers with their actions only. */
	void broadcast(String action) {
		context.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so it is drained before anything is
		// checked.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void storageBackSchedulesEveryLocation() {
		TestServer.start();
		// Stores location "1" in the default preferences, besides the default location, so two
		// actions are expected.
		LocationHelper.getPreferences(context, null).edit().putStringSet("locations", Collections.singleton("1")).commit();
		// The environment's storage state is set to agree with the broadcast that follows.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		broadcast(Intent.ACTION_MEDIA_MOUNTED);

		Set<String> jobs = new HashSet<>();
		// Collects the intent action of every scheduled alarm; a set ignores repeats.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			jobs.add(shadowOf(alarm.operation).getSavedIntent().getAction());
		}
		// containsAll allows other scheduled alarms, and the set's text is the failure message.
		assertTrue(jobs.toString(), jobs.containsAll(Arrays.asList("checkBg_null", "checkBg_1")));
	}

	@Test
	public void storageGoneDisablesTheReceiver() {
		// As above, the state is set to agree with the broadcast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		broadcast(Intent.ACTION_MEDIA_REMOVED);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, ExternalStorageReceiver.class)));
	}
}
