package de.syrero.rain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import de.syrero.rain.wear.Main;
import de.syrero.rain.wear.Phone;

import static org.robolectric.Shadows.shadowOf;

/**
 * The watch app's start command (see README): the host's part, with the phone's side played by
 * Phone (answers as the phone app does, tiles from the replacement server). It starts the
 * launcher activity Main2 (or -Dactivity=...), gives it the window focus, lets the main looper run
 * while the phone answers, then starts in turn what the activity started; prints the texts on each
 * screen and in shown dialogs and writes target/screen.png of the last. Not a test: surefire runs
 * it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		Phone phone = new Phone();
		Context context = RuntimeEnvironment.getApplication();
		String name = System.getProperty("activity", "");
		Intent intent;
		if (name.isEmpty()) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			intent = new Intent().setClassName(context, name);
		}
		if (name.equals(Main.class.getName())) {
			// Main2 starts Main only behind the licence answer (iap_wear true), with the phone's
			// preferences in the watch preferences and the round flag; a run of Main begins there.
			phone.putPreferences(context);
			intent.putExtra("round", context.getResources().getConfiguration().isScreenRound());
		}
		Activity activity = null;
		long seconds = Long.getLong("seconds", 3);
		for (int screens = 0; intent != null && screens < 3; screens++) {
			name = intent.getComponent().getClassName();
			activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup()
					.windowFocusChanged(true).get();
			for (int i = 0; i < seconds * 10; i++) {
				phone.run();
			}
			System.out.println("Screen " + name + ":");
			Screen.print(activity.getWindow().getDecorView());
			intent = shadowOf(activity).getNextStartedActivity();
		}
		Screen.write(activity);
	}
}
