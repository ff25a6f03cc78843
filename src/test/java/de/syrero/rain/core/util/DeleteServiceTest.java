/*
 * Robolectric tests of DeleteService with two kinds of start. A start with no extras trims the
 * tile cache's rain and map folders by file age. That work runs off the test thread, so the test
 * polls until the service stops itself with its start id. A stopAll start is expected to release
 * its start id at once.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeleteServiceTest {

	Context context = RuntimeEnvironment.getApplication();

	/**
	 * Makes an empty file in dir, creating the folder if needed, and backdates its modified time
	 * by hoursOld × 3,600,000 ms. assertTrue fails the test if a file of that name already exists.
	 */
	static File file(File dir, String name, long hoursOld) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		assertTrue(file.createNewFile());
		file.setLastModified(System.currentTimeMillis() - hoursOld * 3600000L);
		return file;
	}

	/** As MainCore's onDestroy: no extras, the tile cache is trimmed to each folder's age limit. */
	@Test
	public void trimsTheTileCache() throws Exception {
		TileCache cache = TileCache.getInstance(context);
		// 4 and 2 hours old lie either side of the rain folder's limit, and 24 hours and 31 days
		// lie either side of the map folder's, so each folder should keep one file and lose one.
		File oldFrame = file(cache.rainDir, "old", 4), newFrame = file(cache.rainDir, "new", 2);
		File dayOldTile = file(cache.mapDir, "day", 24), monthOldTile = file(cache.mapDir, "month", 31 * 24);

		// The action is only a label; the intent has no extras, so the trimming path runs.
		ServiceController<DeleteService> controller = Robolectric.buildService(DeleteService.class,
				new Intent("null", null, context, DeleteService.class)).create().startCommand(0, 1);
		// Waits at most 100 × 50 ms, about 5 s, for stopSelfResult to be called with start id 1.
		for (int i = 0; i < 100 && shadowOf(controller.get()).getStopSelfResultId() != 1; i++) {
			Thread.sleep(50);
		}
		// Fails here if the service never stopped within that wait.
		assertEquals(1, shadowOf(controller.get()).getStopSelfResultId());
		assertFalse(oldFrame.exists());
		assertTrue(newFrame.exists());
		assertTrue(dayOldTile.exists());
		assertFalse(monthOldTile.exists());
	}

	/** As MainCore's onResume: stopAll ends the service's own start at once. */
	@Test
	public void stopAllReleasesItsStart() {
		Intent intent = new Intent("stopAll", null, context, DeleteService.class).putExtra("stopAll", true);
		ServiceController<DeleteService> controller = Robolectric.buildService(DeleteService.class, intent).create().startCommand(0, 7);
		// There is no polling, so stopSelfResult with id 7 must already have been called when
		// startCommand returns.
		assertEquals(7, shadowOf(controller.get()).getStopSelfResultId());
	}
}
