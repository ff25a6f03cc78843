package de.syrero.rain.wear;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Main2Test {

	/**
	 * Main2 asks the phone for its preferences; the phone's refused licence answers iap_wear false,
	 * so Buy opens, and its button asks the phone to open the purchase.
	 */
	@Test
	public void refusedLicenceOpensBuy() throws Exception {
		Phone phone = new Phone();
		Main2 main2 = Robolectric.buildActivity(Main2.class).setup().get();
		ShadowActivity.IntentForResult buy = null;
		for (int i = 0; i < 100 && buy == null; i++) {
			phone.run();
			buy = shadowOf(main2).getNextStartedActivityForResult();
		}
		assertNotNull(buy);
		assertEquals(Buy.class.getName(), buy.intent.getComponent().getClassName());

		Buy activity = Robolectric.buildActivity(Buy.class, buy.intent).setup().get();
		activity.findViewById(de.syrero.rain.R.id.buy_button).performClick();
		for (int i = 0; i < 100 && !Phone.sent("buyWear"); i++)
			phone.run();
		assertTrue(Phone.sent("buyWear"));
	}
}
