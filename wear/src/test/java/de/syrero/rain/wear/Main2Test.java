package de.syrero.rain.wear;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Main2Test {

	/**
	 * The phone's "start" (the alarm notification's watch action) opens Main2 for the location.
	 */
	@Test
	public void startOpensMain2() throws Exception {
		new Phone().send("start", "7");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Main2.class.getName(), intent.getComponent().getClassName());
		assertEquals("7", intent.getStringExtra("locationId"));
		assertTrue(intent.getBooleanExtra("notification", false));
	}

	/**
	 * Main2 asks the phone for its preferences; the phone's refused licence answers iap_wear false,
	 * so Buy opens, and its button asks the phone to open the purchase.
	 */
	@Test
	public void refusedLicenceOpensBuy() throws Exception {
		Phone phone = new Phone();
		ActivityController<Main2> controller = Robolectric.buildActivity(Main2.class).setup();
		Main2 main2 = controller.get();
		ShadowActivity.IntentForResult buy = null;
		for (int i = 0; i < 300 && buy == null; i++) {
			phone.run();
			buy = shadowOf(main2).getNextStartedActivityForResult();
		}
		assertNotNull(buy);
		assertEquals(Buy.class.getName(), buy.intent.getComponent().getClassName());

		ActivityController<Buy> buyController = Robolectric.buildActivity(Buy.class, buy.intent).setup();
		buyController.get().findViewById(de.syrero.rain.R.id.buy_button).performClick();
		for (int i = 0; i < 300 && !Phone.sent("buyWear"); i++)
			phone.run();
		assertTrue(Phone.sent("buyWear"));
		buyController.pause().stop().destroy();
		controller.pause().stop().destroy();
	}
}
