package de.syrero.rain.wear;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.util.RainUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's side of the watch link; the test plays the watch through the wearable stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WearServiceTest {
	final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void link() {
		Wearable.sent.clear();
		Wearable.nodes.clear();
		Wearable.nodes.add(new Node("watch", "Watch"));
	}

	/**
	 * getPreferences is answered in the request's order with the phone's values; iap_wear comes
	 * from the licence, which is refused, with nothing bought. copyrights is answered with a
	 * /copyrights item of [top, left, bottom, right, copyright] entries and a time.
	 */
	@Test
	public void answersPreferencesAndCopyrights() throws Exception {
		LocationHelper.getPreferences(context, null).edit().putInt("transparency", 50).apply();
		ServiceController<WearService> service = Robolectric.buildService(WearService.class).create();
		shadowOf(Looper.getMainLooper()).idle();

		service.get().onMessageReceived(new MessageEvent("watch", "getPreferences",
				"[\"transparency\",\"java.lang.Integer\",35,\"iap_wear\",\"java.lang.Boolean\",false]".getBytes("UTF-8")));
		MessageEvent reply = (MessageEvent) Wearable.sent.get(0);
		assertEquals("getPreferences", reply.getPath());
		assertEquals("[\"transparency\",\"java.lang.Integer\",50,\"iap_wear\",\"java.lang.Boolean\",false]",
				new String(reply.getData(), "UTF-8"));

		service.get().onMessageReceived(new MessageEvent("watch", "copyrights", null));
		DataItem item = (DataItem) Wearable.sent.get(1);
		assertEquals("/copyrights", item.getUri().getPath());
		JSONArray copyrights = new JSONArray(DataMapItem.fromDataItem(item).getDataMap().getString("copyrights"));
		assertEquals("[50,-130,20,-60,\"Radar data: US weather service\"]", copyrights.getJSONArray(0).toString());
		assertEquals(2, copyrights.length());
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The watch's Buy screen asks the phone to open its main activity at the purchase.
	 */
	@Test
	public void buyWearOpensMainActivity() {
		ServiceController<WearService> service = Robolectric.buildService(WearService.class).create();
		service.get().onMessageReceived(new MessageEvent("watch", "buyWear", null));
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(RainUtil.getMainActivityClass(context).getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("buyWear", false));
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A tile asked for in the watch's form [url, realZoom, index, fresh, hd] goes through
	 * LoadImageService, ImageLoader and TileCache to the server and back as an /image item keyed by
	 * its url, then "loaded"; one the server refuses comes back as "loadFailure".
	 */
	@Test
	public void sendsRequestedTile() throws Exception {
		TestServer.start();
		ServiceController<WearService> service = Robolectric.buildService(WearService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		String url = "http://images.radarmaps.example/rain/g2/z8/73_97.png?time=" + System.currentTimeMillis() / 300000 * 300000;
		String refused = "http://images.radarmaps.example/rain/g2/z8/none.png";

		service.get().onMessageReceived(new MessageEvent("watch", "loadImageStart", null));
		ServiceController<LoadImageService> images = Robolectric.buildService(LoadImageService.class, started()).create()
				.startCommand(0, 1);
		for (String request : new String[] {url, refused}) {
			service.get().onMessageReceived(new MessageEvent("watch", "loadImage",
					new JSONArray().put(request).put(8).put(0).put(false).put(false).toString().getBytes("UTF-8")));
			images.withIntent(started()).startCommand(0, 2);
		}
		for (int i = 0; i < 300 && (sent("loaded") == null || sent("loadFailure") == null); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}

		DataItem item = (DataItem) Wearable.sent.get(Wearable.sent.indexOf(sent("loaded")) - 1);
		assertTrue(item.getUri().getPath().startsWith("/image/"));
		assertTrue(DataMapItem.fromDataItem(item).getDataMap().get(url) instanceof Asset);
		assertEquals("watch", sent("loaded").getSourceNodeId());
		assertEquals(url, new String(sent("loaded").getData(), "UTF-8"));
		assertEquals(refused, new String(sent("loadFailure").getData(), "UTF-8"));
		images.destroy();
		service.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The alarm notification's watch action sends "start" with the location to the watch.
	 */
	@Test
	public void startServiceSendsStart() throws Exception {
		Robolectric.buildService(StartService.class, new Intent("start_7").putExtra("locationId", "7")).create().startCommand(0, 1);
		for (int i = 0; i < 300 && sent("start") == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		MessageEvent start = sent("start");
		assertEquals("watch", start.getSourceNodeId());
		assertEquals("7", new String(start.getData(), "UTF-8"));
	}

	Intent started() {
		Intent intent = shadowOf(context).getNextStartedService();
		assertNotNull(intent);
		return intent;
	}

	/** The message sent on the path, or null. */
	static MessageEvent sent(String path) {
		for (Object sent : Wearable.sent)
			if (sent instanceof MessageEvent && ((MessageEvent) sent).getPath().equals(path))
				return (MessageEvent) sent;
		return null;
	}
}
