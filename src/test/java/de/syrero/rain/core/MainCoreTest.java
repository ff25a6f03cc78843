/*
 * Tests the map screen MainMaps2 and its MainCore on a fixed 360×640 dp screen, with a manual main
 * location at LAT, LON. start builds the activity and reads the private core field through get.
 * Most tests then go through startBehindLicenceCheck, which gets past the licence refusal, accepts
 * the privacy policy and waits until every radar frame holds bitmaps. Later steps read the
 * overlay, the map and MainCore fields by reflection, and wait for dialogs with waitFor, which
 * matches the latest showing AlertDialog by title or message. The controller is handed to
 * Device.end after each test.
 */
package de.syrero.rain.core;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Node;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.Device;
import de.syrero.rain.TestApp;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.util.StartupChecks;
import de.syrero.rain.usa.MapOverlay;
import de.syrero.rain.usa.config.FakePlacePicker;
import de.syrero.rain.usa.config.MapMaps;
import de.syrero.rain.usa.plus.MainMaps2;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher's map screen (MainMaps2 with MainCore) on a first start, with a main location the
 * user picked before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainCoreTest {
	/**
	 * Latitude and longitude, in degrees, of the manual main location that start stores.
	 */
	static final double LAT = 39.1, LON = -94.58;

	/**
	 * Kept in a field so the After method and the recreation test can reach the controller.
	 */
	ActivityController<MainMaps2> controller;
	MainMaps2 activity;
	MainCore core;

	@After
	public void end() {
		Device.end(controller);
	}

	/**
	 * The location is stored before the activity is built, so the first start reads it; a non-null
	 * savedState is passed to setup as the restored instance state.
	 */
	void start(Bundle savedState) throws Exception {
		Application app = TestApp.start();
		// the stored data was upgraded by an earlier run (as a background check does it), so the
		// first start's upgrade does not race the test
		StartupChecks.checkVersion(app);
		LocationHelper.getPreferences(app, null).edit().putBoolean("location_main_automatic", false)
				.putString("latitude_new", "" + LAT).putString("longitude_new", "" + LON).apply();
		controller = Robolectric.buildActivity(MainMaps2.class);
		controller = savedState == null ? controller.setup() : controller.setup(savedState);
		activity = controller.get();
		// Reflection looks for a field named core in MainMaps2 and then in its superclasses.
		core = get(activity, "core");
	}

	/**
	 * Begins behind the licence check, which this plus build's client refuses and which stays in
	 * force, the same way whether the refusal has arrived or not: a check still running is
	 * cancelled (as onPause does; an answer already on its way is then delivered as a cancel),
	 * else the refusal dialog (12) is taken away unanswered. The test goes on where a passed check
	 * goes on, at checkAndLoad(false, false). Then the privacy policy is accepted; the location
	 * permission it asks for stays unanswered.
	 */
	void startBehindLicenceCheck() throws Exception {
		start(null);
		AsyncTask<?, ?, ?> check = (AsyncTask<?, ?, ?>) (Object) core.licenseTask;
		if (check != null) {
			check.cancel(true);
		} else {
			waitFor(R.string.main_licenseFail);
			core.dismissDialog(12);
		}
		// Dialog 34 is dismissed in both branches before checkAndLoad runs.
		core.dismissDialog(34);
		core.checkAndLoad(false, false);
		waitFor(R.string.main_privacyPolicy);
		// The policy must not yet be accepted when its dialog first shows; the positive button
		// then accepts it.
		assertFalse(core.defaultPrefs.getBoolean("privacyPolicy", false));
		shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits up to 20 seconds until every radar frame holds only non-null bitmaps, as loaded
		// defines it.
		assertTrue(Device.run(activity, 20000, () -> loaded(overlay())));
		// Accepting the policy leads to the runtime permission request, which Robolectric records
		// as the next started activity.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void startShowsTheLicenceRefusal() throws Exception {
		start(null);
		waitFor(R.string.main_licenseFail);
		assertNull(overlay());
		// The refusal dialog's neutral button must finish the activity within a second, and no
		// overlay exists at that point.
		shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(Device.run(activity, 1000, activity::isFinishing));
	}

	@Test
	public void privacyAcceptedLoadsRadarFramesForTheMainLocation() throws Exception {
		startBehindLicenceCheck();
		assertTrue(core.defaultPrefs.getBoolean("privacyPolicy", false));
		MapOverlay overlay = overlay();
		// getLocation returns longitude first, then latitude.
		assertArrayEquals(new double[] { LON, LAT }, overlay.getLocation(), 0);
		LatLng target = ((GoogleMap) get(activity, "map")).getCameraPosition().target;
		assertEquals(LAT, target.latitude, 1e-6);
		assertEquals(LON, target.longitude, 1e-6);
		assertEquals(4, overlay.getRadarFrames().length);
		// the tile under the location is among the loaded ones
		int n = 1 << overlay.getRadarBounds()[0][0];
		double lat = Math.toRadians(LAT);
		int[] tile = { (int) ((LON + 180) / 360 * n), (int) ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n) };
		// Each bounds row holds the tile x at index 1 and the tile y at index 2.
		assertTrue(Arrays.stream(overlay.getRadarBounds()).anyMatch(t -> t[1] == tile[0] && t[2] == tile[1]));
		assertEquals(View.VISIBLE, core.timeText.getVisibility());
	}

	@Test
	public void buttonsAndSeekBarChangeFrameAndZoom() throws Exception {
		startBehindLicenceCheck();
		MapOverlay overlay = overlay();
		// Tapping the animation button stops the animation: the overlay is no longer busy and
		// animate is stored as false.
		activity.findViewById(R.id.animationB).performClick();
		assertFalse(overlay.isBusy());
		assertFalse(core.defaultPrefs.getBoolean("animate", true));

		// the seek bar runs from the oldest frame (0) to the newest (3)
		core.timeSeek.setProgress(2);
		// Overlay indices run newest first, so with four frames index = 3 − progress: progress 2
		// gives index 1, and progress 0 gives index 3.
		assertEquals(1, overlay.getIndex());
		core.timeSeek.setProgress(0);
		assertEquals(3, overlay.getIndex());
		// the two frame reports come to rest
		assertTrue(Device.run(activity, 1000, () -> shadowOf(android.os.Looper.getMainLooper()).isIdle()));
		// Index 3 is the oldest frame, so its time, formatted with the device's time format, must
		// be the time text.
		long oldest = overlay.getRadarTimes()[3];
		assertEquals(android.text.format.DateFormat.getTimeFormat(activity).format(oldest), core.timeText.getText().toString());
		// The media-next key steps the overlay from index 3 to 2, and after the looper runs the
		// seek bar follows to progress 1.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertEquals(2, overlay.getIndex());
		Device.run(activity, 100);
		assertEquals(1, core.timeSeek.getProgress());

		GoogleMap map = get(activity, "map");
		float zoom = map.getCameraPosition().zoom;
		// One zoom-in click raises the camera zoom, MainCore's zoom and the overlay's tile zoom by
		// one each; the tile zoom is the integer part of the camera zoom.
		activity.findViewById(R.id.zoomIn).performClick();
		Device.run(activity, 100);
		assertEquals(zoom + 1, map.getCameraPosition().zoom, 0);
		assertEquals(zoom + 1, core.getZoom(), 0);
		assertEquals((int) zoom + 1, overlay.getRadarBounds()[0][0]);
	}

	@Test
	public void shareWritesAPngAndAnAnimatedGif() throws Exception {
		startBehindLicenceCheck();
		// The negative button of the animation question gives a PNG as wide as the additional
		// overlay view; the positive button gives a GIF.
		File png = share(DialogInterface.BUTTON_NEGATIVE, "image/png");
		Bitmap picture = BitmapFactory.decodeFile(png.getPath());
		assertEquals(activity.findViewById(R.id.main_additionalOverlay).getWidth(), picture.getWidth());

		File gif = share(DialogInterface.BUTTON_POSITIVE, "image/gif");
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		assertEquals(4, reader.getNumImages(true));
		int[] delays = new int[4];
		for (int i = 0; i < 4; i++) {
			// Looks through the children of each frame's standard ImageIO GIF metadata tree for
			// the GraphicControlExtension node; its delayTime is in hundredths of a second, so 40
			// means 400 ms.
			Node control = reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0").getFirstChild();
			while (!control.getNodeName().equals("GraphicControlExtension"))
				control = control.getNextSibling();
			delays[i] = Integer.parseInt(control.getAttributes().getNamedItem("delayTime").getNodeValue());
		}
		// oldest to newest, 400 ms each, the newest four times as long
		assertArrayEquals(new int[] { 40, 40, 40, 160 }, delays);
		// Each GIF frame is half as wide as the PNG.
		assertEquals(picture.getWidth() / 2, reader.getWidth(0));
	}

	@Test
	public void refreshFetchesTheFramesAnewAndAFailedLoadAsksForARetry() throws Exception {
		startBehindLicenceCheck();
		int closed;
		// Binds a free port and closes it at once, so the server property then points at a port
		// with nothing listening on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		System.setProperty("rain.server", "http://127.0.0.1:" + closed);
		// Clicking the menu item with id 5 reloads; with the closed port, the load-error dialog
		// shows and the frames stay unloaded.
		shadowOf(activity).clickMenuItem(5);
		waitFor(R.string.main_loadException);
		assertFalse(loaded(overlay()));

		// The test server is started again before the retry button is pressed, and the frames must
		// then load within 20 seconds.
		TestServer.start();
		shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Device.run(activity, 20000, () -> loaded(overlay())));
	}

	/**
	 * Taps share, answers the animation question and returns the file the chooser is offered.
	 */
	File share(int button, String type) throws Exception {
		activity.findViewById(R.id.topbar_share).performClick();
		waitFor(R.string.main_animated_picture_dialogTitle);
		shown().getButton(button).performClick();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(Device.run(activity, 30000, () -> shadow.peekNextStartedActivity() != null));
		Intent chooser = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The file path comes from the EXTRA_STREAM of the wrapped send intent. Its name must end
		// with the MIME subtype: substring(6) drops the six characters of image/, so image/gif
		// gives gif.
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(file.getName().endsWith(type.substring(6)));
		assertTrue(file.length() > 0);
		// Returns only once the frames are loaded again, so a second share starts from a loaded
		// overlay.
		assertTrue(Device.run(activity, 10000, () -> loaded(overlay())));
		return file;
	}

	@Test
	public void placePickerFailsOverToTheMapPickerWhosePointBecomesTheMainLocation() throws Exception {
		start(null);
		// The request with code 6 goes to FakePlacePicker, which is finishing once set up; its
		// result code is fed back to the map screen with no data.
		core.openPlacePicker(false);
		ShadowActivity.IntentForResult toPicker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(6, toPicker.requestCode);
		ActivityController<FakePlacePicker> picker = Robolectric.buildActivity(FakePlacePicker.class, toPicker.intent).setup();
		assertTrue(picker.get().isFinishing());
		shadowOf(activity).receiveResult(toPicker.intent, shadowOf(picker.get()).getResultCode(), null);

		// That result makes MainCore start MapMaps with request code 5.
		ShadowActivity.IntentForResult toMap = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MapMaps.class.getName(), toMap.intent.getComponent().getClassName());
		assertEquals(5, toMap.requestCode);
		ActivityController<MapMaps> mapsController = Robolectric.buildActivity(MapMaps.class, toMap.intent).setup();
		MapMaps maps = mapsController.get();
		View mapView = ((ViewGroup) maps.findViewById(R.id.mapmapmap)).getChildAt(0);
		assertTrue(Device.run(maps, 5000, () -> get(maps, "map") != null));
		// Taps 100 px right of and 50 px above the map's centre; the expected point comes from the
		// map's projection of that same pixel, so the check does not depend on the map's zoom.
		Point tap = new Point(mapView.getWidth() / 2 + 100, mapView.getHeight() / 2 - 50);
		LatLng expected = ((GoogleMap) get(maps, "map")).getProjection().fromScreenLocation(tap);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tap.x, tap.y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
		// The home menu item finishes MapMaps, and its result code and intent are handed back to
		// the map screen as Android would hand them.
		shadowOf(maps).clickMenuItem(android.R.id.home);
		assertTrue(maps.isFinishing());
		shadowOf(activity).receiveResult(toMap.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());
		Device.end(mapsController);

		// The picked point becomes the manual main location; the stored strings must match the
		// projected point to within 1e-9 degrees.
		assertFalse(core.defaultPrefs.getBoolean("location_main_automatic", true));
		assertEquals(expected.latitude, Double.parseDouble(core.defaultPrefs.getString("latitude_new", null)), 1e-9);
		assertEquals(expected.longitude, Double.parseDouble(core.defaultPrefs.getString("longitude_new", null)), 1e-9);
	}

	@Test
	public void savedMapCentreSurvivesAnotherRecreationBeforeTheMapLoads() throws Exception {
		Bundle saved = new Bundle();
		saved.putDoubleArray("saveCenter", new double[] { -90.2, 38.6 });
		// Passing a saved centre to setup recreates the screen from it; saving state again must
		// write back the same array.
		start(saved);
		Device.run(activity, 200);
		assertNotNull(get(activity, "map"));
		Bundle again = new Bundle();
		controller.saveInstanceState(again);
		assertArrayEquals(new double[] { -90.2, 38.6 }, again.getDoubleArray("saveCenter"), 0);
	}

	/**
	 * True only when there is at least one frame and every frame has at least one bitmap and no
	 * null entries; a null overlay gives false.
	 */
	static boolean loaded(MapOverlay overlay) {
		if (overlay == null || overlay.getRadarFrames().length == 0)
			return false;
		for (Bitmap[] frame : overlay.getRadarFrames()) {
			if (frame.length == 0 || Arrays.asList(frame).contains(null))
				return false;
		}
		return true;
	}

	MapOverlay overlay() {
		return get(core, "mapView");
	}

	/**
	 * Returns the latest dialog only if it is a framework AlertDialog that is showing, and null
	 * otherwise, so it can be polled.
	 */
	static AlertDialog shown() {
		Dialog latest = ShadowDialog.getLatestDialog();
		return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
	}

	/**
	 * Runs until the dialog whose title or message is the string shows.
	 */
	void waitFor(int text) throws InterruptedException {
		String wanted = activity.getString(text);
		// Compares against the string forms of the title and message, where a null becomes the
		// text null; after 20 seconds it fails, naming the title of whatever dialog is showing.
		if (!Device.run(activity, 20000, () -> shown() != null && (wanted.contentEquals("" + shadowOf(shown()).getTitle())
				|| wanted.contentEquals("" + shadowOf(shown()).getMessage())))) {
			throw new AssertionError("no dialog " + wanted + ", shown: " + (shown() == null ? null : shadowOf(shown()).getTitle()));
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object object, String name) {
		// Walks from the object's runtime class up through its superclasses so that inherited
		// private fields are found. The first class that declares the name wins, and a name found
		// nowhere throws IllegalArgumentException. The cast is unchecked, so a wrong target type
		// fails only where the caller uses the value.
		for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
			try {
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return (T) field.get(object);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
