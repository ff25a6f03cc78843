/*
 * Runs the HelpDiagnose screen under Robolectric with a manual New York home location and checks
 * its eight rows. It checks which rows pass, what tapping a row with a fix changes in the stored
 * data, and what a row without a fix shows. start and tap both end in waitForChecks, which pumps
 * the main looper until the progress holder is gone before any row is read. A row counts as passed
 * when its icon's content description is the platform ok string.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestApp;
import de.syrero.rain.core.util.AlarmPrefs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpDiagnoseTest {

	Context context = RuntimeEnvironment.getApplication();
	HelpDiagnose diagnose;

	@Before
	public void prepare() {
		TestApp.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a manual home location in New York
		LocationHelper.getPreferences(context, null).edit().putBoolean("location_main_automatic", false)
				.putString("longitude_new", "-74.0").putString("latitude_new", "40.7").commit();
	}

	/** Starts the screen and waits until its eight checks have finished. */
	void start() throws InterruptedException {
		diagnose = Robolectric.buildActivity(HelpDiagnose.class).setup().get();
		waitForChecks();
	}

	/**
	 * Polls up to 600 times, 50 ms apart (about 30 seconds), idling the main looper on each pass
	 * so results posted to it are applied; throws an AssertionError if the progress holder never
	 * becomes GONE.
	 */
	void waitForChecks() throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(getMainLooper()).idle();
			if (diagnose.findViewById(AppResources.ViewIds.progressHolder).getVisibility() == View.GONE) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("checks not finished");
	}

	/**
	 * True only when the icon's content description equals the platform ok string; any other text,
	 * or a null description, gives false.
	 */
	boolean ok(int icon) {
		return context.getString(android.R.string.ok).equals(((ImageView) diagnose.findViewById(icon)).getContentDescription());
	}

	/**
	 * After the click's posted work runs, it waits again for the progress holder to be gone, so
	 * the caller reads finished results.
	 */
	void tap(int row) throws InterruptedException {
		diagnose.findViewById(row).performClick();
		shadowOf(getMainLooper()).idle();
		waitForChecks();
	}

	@Test
	public void showsEightRowsAndRowTapRunsItsFix() throws InterruptedException {
		start();
		// With this setup the location, alarm and gcm rows fail and the other five pass, and the
		// contact bar is then visible.
		assertFalse(ok(AppResources.ViewIds.diagnose_location_icon));
		assertTrue(ok(AppResources.ViewIds.diagnose_coverage_icon));
		assertFalse(ok(AppResources.ViewIds.diagnose_alarm_icon));
		assertFalse(ok(AppResources.ViewIds.diagnose_gcm_icon));
		assertTrue(ok(AppResources.ViewIds.diagnose_connectivity_icon));
		assertTrue(ok(AppResources.ViewIds.diagnose_widget_icon));
		assertTrue(ok(AppResources.ViewIds.diagnose_time_icon));
		assertTrue(ok(AppResources.ViewIds.diagnose_update_icon));
		assertEquals(View.VISIBLE, diagnose.findViewById(AppResources.ViewIds.contactBar).getVisibility());

		// Tapping the alarm row must leave two alarms stored for the main location, and tapping
		// the location row switches the main location to automatic.
		tap(AppResources.ViewIds.diagnose_alarm);
		assertEquals(2, new AlarmPrefs(context, null).getAlarms().length);
		tap(AppResources.ViewIds.diagnose_location);
		assertTrue(LocationHelper.getPreferences(context, null).getBoolean("location_main_automatic", false));

		// a row without a fix shows its advice, and back closes it
		tap(AppResources.ViewIds.diagnose_gcm);
		// The advice is read from the latest dialog; its message is gcm_problem formatted with
		// main_notAvailable.
		AlertDialog advice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(advice.isShowing());
		assertEquals(context.getString(AppResources.Strings.main_advice), shadowOf(advice).getTitle().toString());
		assertEquals(String.format(context.getString(AppResources.Strings.gcm_problem), context.getString(AppResources.Strings.main_notAvailable)),
				shadowOf(advice).getMessage().toString());
		advice.onBackPressed();
		assertFalse(advice.isShowing());
	}

	@Test
	public void coverageRowPrefersTheServerMessage() throws InterruptedException {
		// A stored state of -4 together with a server message must mark the coverage row as failed
		// and end its description with a colon and that message.
		LocationHelper.getPreferences(context, null).edit().putInt("state", -4).putString("serverMessage", "No radar here").commit();
		start();
		assertFalse(ok(AppResources.ViewIds.diagnose_coverage_icon));
		assertTrue(((TextView) diagnose.findViewById(AppResources.ViewIds.diagnose_coverage_description)).getText().toString()
				.endsWith(": No radar here"));
	}

	@Test
	public void alarmFixWithoutLicenceEnablesOnlyTheCloseAlarm() throws InterruptedException {
		// Adds the default alarms and saves each one disabled, so the fix starts with all of them
		// off.
		AlarmPrefs prefs = new AlarmPrefs(context, null);
		prefs.addDefaults();
		for (AlarmPrefs.AlarmData alarm : prefs.getAlarms()) {
			alarm.enabled = false;
			prefs.save(alarm, false);
		}
		start();
		tap(AppResources.ViewIds.diagnose_alarm);
		for (AlarmPrefs.AlarmData alarm : prefs.getAlarms()) {
			// After the fix, only the alarm named config_alarm_close is enabled; the alarm's name
			// serves as the failure message.
			assertEquals(alarm.name, alarm.name.equals(context.getString(AppResources.Strings.config_alarm_close)), alarm.enabled);
		}
	}
}
