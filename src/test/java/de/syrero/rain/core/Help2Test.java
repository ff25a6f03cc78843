/*
 * Drives the help screen Help2 under Robolectric. One test reaches it from the map screen's menu
 * and taps each topic row, checking the dialog or started activity that each tap produces. A
 * second test checks that the how-to dialog swaps its image every two seconds. Both tests keep the
 * screen in the shared field help, which tap reads, so tap may only be called after that activity
 * has been built.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.widget.LegalFragment;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.rain.TestServer;
import de.syrero.rain.usa.plus.MainMaps2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Help2Test {

	@Before
	public void server() {
		TestServer.start();
	}

	/**
	 * Set by each test once its Help2 activity is built; tap and the assertions read it.
	 */
	Help2 help;

	/**
	 * Clicks the view with the given id and drains the main looper so the work the click posted
	 * has run. It then returns the dialog Robolectric saw created last, which can be an older
	 * dialog if the click showed none, so callers check its title or message.
	 */
	Dialog tap(int id) {
		help.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Casts to the framework AlertDialog, so it works only for dialogs built with
	 * android.app.AlertDialog; any other dialog type throws ClassCastException.
	 */
	String title(Dialog dialog) {
		return shadowOf((AlertDialog) dialog).getTitle().toString();
	}

	@Test
	public void opensFromMapMenuAndEveryTopicOpens() throws InterruptedException {
		MainMaps2 map = Robolectric.buildActivity(MainMaps2.class).setup().get();
		// The first start upgrades the stored data in the background (notificationStyle among it).
		for (int i = 0; i < 200 && !LocationHelper.getPreferences(map, null).contains("lastVersion"); i++) {
			// Each pass sleeps 50 ms and idles the looper, up to 200 passes or about 10 seconds;
			// the loop never fails on timeout, so a slow upgrade shows up later as a failed
			// assertion.
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		// Clicking the menu item with id 4 must start Help2 for a result with request code 4, as
		// the next two assertions check.
		shadowOf(map).clickMenuItem(4);
		ShadowActivity.IntentForResult sent = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(4, sent.requestCode);
		assertEquals(Help2.class.getName(), sent.intent.getComponent().getClassName());
		// Builds Help2 from the intent the map screen sent, so the screen sees the same extras a
		// real launch would give it.
		help = Robolectric.buildActivity(Help2.class, sent.intent).setup().get();
		ShadowActivity shadow = shadowOf(help);

		// The diagnose row starts HelpDiagnose instead of showing a dialog, so it is checked
		// through the next started activity rather than through tap.
		help.findViewById(AppResources.ViewIds.help_diagnose).performClick();
		assertEquals(HelpDiagnose.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		assertEquals(help.getString(AppResources.Strings.main_howto), title(tap(AppResources.ViewIds.help_howtoTV)));
		assertEquals(help.getString(AppResources.Strings.config_map), title(tap(AppResources.ViewIds.help_map)));
		// The notification topic is checked by its message, which is help_noti2 formatted with the
		// plus app name.
		Dialog notification = tap(AppResources.ViewIds.help_notificationTV);
		assertEquals(help.getString(AppResources.Strings.help_noti2, help.getString(AppResources.Strings.app_name_plus)),
				shadowOf((AlertDialog) notification).getMessage().toString());
		assertEquals(help.getString(AppResources.Strings.help_widgetGenerally), title(tap(AppResources.ViewIds.help_widget)));
		// More apps opens an intent whose data string must equal the moreApps string resource.
		help.findViewById(AppResources.ViewIds.help_moreAppsTV).performClick();
		assertEquals(help.getString(AppResources.Strings.moreApps), shadow.getNextStartedActivity().getDataString());
		Dialog about = tap(AppResources.ViewIds.help_info);
		// The about dialog's title must begin with the plus app name and a space, and its message
		// must contain the current year, read when the test runs.
		assertTrue(title(about).startsWith(help.getString(AppResources.Strings.app_name_plus) + " "));
		assertTrue(shadowOf((AlertDialog) about).getMessage().toString().contains("" + Calendar.getInstance().get(Calendar.YEAR)));
		Dialog privacy = tap(AppResources.ViewIds.help_privacyTV);
		assertEquals(help.getString(AppResources.Strings.main_privacyPolicy), title(privacy));
		((CheckBox) privacy.findViewById(AppResources.ViewIds.checkbox)).performClick();
		// Ticking the checkbox in the privacy dialog must store googleAnalytics as true in the
		// location helper's preferences.
		assertTrue(LocationHelper.getPreferences(help, null).getBoolean("googleAnalytics", false));
		assertEquals(help.getString(AppResources.Strings.disclaimer), title(tap(AppResources.ViewIds.help_disclaimer)));

		// Legal notices open in a SimpleFragmentActivity; building it from the sent intent must
		// put a LegalFragment under the tag Main and fill the notices text.
		help.findViewById(AppResources.ViewIds.help_legalTV).performClick();
		Intent legal = shadow.getNextStartedActivity();
		SimpleFragmentActivity legalScreen = Robolectric.buildActivity(SimpleFragmentActivity.class, legal).setup().get();
		assertTrue(legalScreen.getSupportFragmentManager().findFragmentByTag("Main") instanceof LegalFragment);
		assertTrue(((TextView) legalScreen.findViewById(de.syrero.android.core.R2.id.help_legalNoticesText)).getText().length() > 0);
	}

	@Test
	public void howtoImagesAlternate() {
		// Built without an intent, unlike the first test, since only the how-to dialog is used
		// here.
		help = Robolectric.buildActivity(Help2.class).setup().get();
		ImageView image = (ImageView) tap(AppResources.ViewIds.help_howto).findViewById(AppResources.ViewIds.image);
		assertEquals(AppResources.DrawableRes.howto_1, shadowOf(image.getDrawable()).getCreatedFromResId());
		// Advancing the main looper's clock by two seconds swaps howto_1 for howto_2, and two more
		// seconds swap it back, so the dialog alternates between the two drawables.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(AppResources.DrawableRes.howto_2, shadowOf(image.getDrawable()).getCreatedFromResId());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(AppResources.DrawableRes.howto_1, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
