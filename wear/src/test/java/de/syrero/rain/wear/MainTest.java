package de.syrero.rain.wear;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import de.syrero.rain.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {

	/**
	 * Begins behind the licence answer: Main2 starts Main only once the phone answered iap_wear
	 * true, with the place from the phone in the watch preferences (Phone.putPreferences). Main asks
	 * the phone for the tiles around the place and shows the radar frames it sent: the newest one
	 * with its time, then, animated, the oldest.
	 */
	@Test
	public void showsRadarFramesThePhoneSent() throws Exception {
		Phone phone = new Phone();
		Context context = RuntimeEnvironment.getApplication();
		phone.putPreferences(context);
		WearUtil.getPreferences(context).edit().putBoolean("animate", false).apply();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(context, Main.class)).setup()
				.windowFocusChanged(true);
		Main main = controller.get();
		View loading = main.findViewById(R.id.loading);
		for (int i = 0; i < 200 && !(Phone.sent("loadImage") && loading.getVisibility() == View.GONE); i++)
			phone.run();

		assertTrue(Phone.sent("closeNotis"));
		long newest = System.currentTimeMillis() / (5 * 60 * 1000L) * (5 * 60 * 1000L);
		TextView time = (TextView) main.findViewById(R.id.main_time);
		assertEquals(WearUtil.getPrettyTimeFormat(context).format(new Date(newest)), time.getText().toString());
		View holder = main.findViewById(R.id.mapmapmap);
		View root = main.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		int[] at = new int[2];
		holder.getLocationInWindow(at);
		// 20 px beside the place, in the middle of the rain cell: radar colour over the base map
		int pixel = screen.getPixel(at[0] + holder.getWidth() / 2 + 20, at[1] + holder.getHeight() / 2);
		assertNotEquals(0xffeae6d6, pixel);
		assertNotEquals(0xff263238, pixel);

		main.findViewById(R.id.animationB).performClick();
		for (int i = 0; i < 20 && time.getText().toString().equals(WearUtil.getPrettyTimeFormat(context).format(new Date(newest))); i++)
			phone.run();
		assertEquals(WearUtil.getPrettyTimeFormat(context).format(new Date(newest - 3 * 6 * 5 * 60 * 1000L)), time.getText().toString());
		controller.pause().stop().destroy();
	}

	/**
	 * A tile the phone could not load brings up the load-error dialog.
	 */
	@Test
	public void failedTileShowsLoadError() throws Exception {
		Phone phone = new Phone();
		phone.failing = true;
		Context context = RuntimeEnvironment.getApplication();
		phone.putPreferences(context);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(context, Main.class)).setup()
				.windowFocusChanged(true);
		for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++)
			phone.run();
		assertEquals(context.getString(R.string.main_loadException),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		controller.pause().stop().destroy();
	}

	/** Before the phone sent a place, the map opens and gains focus without centring. */
	@Test
	public void opensWithoutAPlace() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(context, Main.class)).setup()
				.windowFocusChanged(true);
		controller.pause().stop().destroy();
	}
}
