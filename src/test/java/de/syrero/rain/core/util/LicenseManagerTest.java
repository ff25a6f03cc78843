package de.syrero.rain.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseManagerTest {
	final Context context = RuntimeEnvironment.getApplication();

	/** The market check through the licence client refuses, so nothing of the plus build opens. */
	@Test
	public void refusedLicenceKeepsTheGatesClosed() {
		LicenseManager manager = LicenseManager.getInstance(context);

		assertFalse(manager.check(context, false));
		assertFalse(manager.isFine(context));
		for (String feature : new String[] {"alarms", "widget", "remove_ads", "wear"}) {
			assertFalse(feature, LicenseManager.isFeatureValidAll(context, feature));
		}
		// The background jobs' licence step asks again and stays refused.
		StartupChecks.checkLicense(context);
		assertFalse(manager.isFine(context));
	}

	/** A refusal that arrives after the check was cancelled is not kept as the result. */
	@Test
	public void cancelledCheckKeepsNoResult() {
		LicenseManager manager = new LicenseManager() {
			@Override
			protected int checkMarket(Context c, boolean firstTry) {
				cancel(c);
				return 1;
			}
		};
		assertFalse(manager.check(context, true));
	}

	/** A feature bought in the store (its iap_ flag, set here by the test alone) is valid. */
	@Test
	public void boughtFeatureIsValid() {
		SharedPreferences prefs = LocationHelper.getPreferences(context, null);
		prefs.edit().putBoolean("iap_widget", true).commit();

		assertTrue(LicenseManager.isFeatureValidAll(context, "widget"));
		assertFalse(LicenseManager.isFeatureValidAll(context, "alarms"));
	}

	/** A version change runs the data upgrade once; the next start finds the version stored. */
	@Test
	public void versionChangeRunsTheUpgradeOnce() {
		TestServer.start();
		SharedPreferences prefs = LocationHelper.getPreferences(context, null);
		prefs.edit().putInt("lastVersion", 100).putInt("animationRate", 6).commit();

		StartupChecks.checkVersion(context);
		assertEquals(25, prefs.getInt("lastVersion", -1));
		assertEquals(12, prefs.getInt("animationRate", -1));

		StartupChecks.checkVersion(context);
		assertEquals(12, prefs.getInt("animationRate", -1));
	}
}
