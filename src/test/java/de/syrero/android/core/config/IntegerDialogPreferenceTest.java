/*
 * Opens the settings screen in a Robolectric activity, clicks the transparency preference and
 * works its number dialog: the picker must start on the text "30", and confirming index 9 must
 * write 45 both to the shared preferences and to the preference's summary.
 */
package de.syrero.android.core.config;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import de.syrero.android.core.R2;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.config.RainConfigureFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntegerDialogPreferenceTest {

	/** The dialog is laid out from R2.layout.number_dialog; its fragment finds the picker by R2.id.picker. */
	@Test
	public void dialogShowsThePickerFromItsLayoutAndStoresThePick() {
		TestServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(context, SimplePreferenceFragmentActivity.class);
		intent.putExtra("class", RainConfigureFragment.class);
		intent.putExtra("className", RainConfigureFragment.class.getName());
		// setup() runs the activity through create, start and resume, so the fragment tagged
		// "Main" has been added before it is looked up.
		FragmentActivity activity = Robolectric.buildActivity(SimplePreferenceFragmentActivity.class, intent).setup().get();
		Preference transparency = ((PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag("Main"))
				.findPreference("transparency");
		transparency.performClick();
		// The dialog is shown from a posted task, so the main looper has to run before
		// getLatestDialog can return it.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker picker = dialog.findViewById(R2.id.picker);
		assertEquals("30", picker.getDisplayedValues()[picker.getValue()]);
		// NumberPicker.setValue does not notify the listener, so the next line calls it by hand
		// with old value 6 and new value 9; index 6 showed "30" and index 9 must store 45, which
		// fits a step of 5 per index.
		picker.setValue(9);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 6, 9);
		// android.R.id.button1 is the dialog's positive button; clicking it is what commits the
		// pick.
		dialog.findViewById(android.R.id.button1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The default -1 makes a missing key fail here instead of matching.
		assertEquals(45, context.getSharedPreferences("MRain", Context.MODE_PRIVATE).getInt("transparency", -1));
		assertEquals("45", transparency.getSummary().toString());
	}
}
