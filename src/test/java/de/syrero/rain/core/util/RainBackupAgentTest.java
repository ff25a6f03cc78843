/*
 * Restores preferences through RainBackupAgent and checks what survives. The test fills the
 * default file, location "1"'s file and that location's two default alarm files. It feeds each
 * file's bytes to onRestore as an entity keyed "prefs:" plus the file name, then reads the
 * preferences again. regId, privacyPolicy, lastAlarm and serverMessage must be gone, while the
 * name, latitude, manual location choice and both alarms remain.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Robolectric leaves the framework's file backup helper without its native part: its backup writes
 * no entities and its restore writes no file. So the test starts where the framework has put the
 * restored preference files in place and drives the agent's onRestore with their entities.
 */
@RunWith(RobolectricTestRunner.class)
public class RainBackupAgentTest {

	@Test
	public void restoreKeepsLocationAndAlarmsAndDropsDeviceKeys() throws Exception {
		TestServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// location_main_automatic is stored as false, while the later check reads it with a
		// default of true, so only a kept false passes.
		LocationHelper.getPreferences(context, null).edit().putBoolean("privacyPolicy", true).putString("regId", "device")
				.putBoolean("location_main_automatic", false).putStringSet("locations", Collections.singleton("1")).commit();
		LocationHelper.getPreferences(context, "1").edit().putString("name", "Berlin").putString("latitude_new", "52.5")
				.putString("lastAlarm", "yesterday").putString("serverMessage", "old").commit();
		// addDefaults creates the two alarms whose files, "_alarm1" and "_alarm2", are read below.
		new AlarmPrefs(context, "1").addDefaults();

		RainBackupAgent agent = BackupAgentController.of(new RainBackupAgent()).create().get();
		BackupDataInputBuilder data = BackupDataInputBuilder.newBuilder();
		// Each entity is the XML that commit() wrote under shared_prefs, so onRestore gets the
		// bytes as they are on disk.
		for (String name : new String[] {"MRain", "MRainX_1", "MRainX_1_alarm1", "MRainX_1_alarm2"}) {
			data.addEntity(BackupDataEntity.create("prefs:" + name,
					Files.readAllBytes(new File(context.getDataDir(), "shared_prefs/" + name + ".xml").toPath())));
		}
		File state = File.createTempFile("state", null);
		// onRestore receives 25 as the app version code and an empty temporary file as its new
		// state.
		agent.onRestore(data.build(), 25, ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE));

		assertFalse(LocationHelper.getPreferences(context, null).contains("regId"));
		assertFalse(LocationHelper.getPreferences(context, null).contains("privacyPolicy"));
		// Read with a default of true, so this passes only if the stored false survived.
		assertFalse(LocationHelper.getPreferences(context, null).getBoolean("location_main_automatic", true));
		assertFalse(LocationHelper.getPreferences(context, "1").contains("lastAlarm"));
		assertFalse(LocationHelper.getPreferences(context, "1").contains("serverMessage"));
		assertEquals("Berlin", LocationHelper.getPreferences(context, "1").getString("name", null));
		assertEquals("52.5", LocationHelper.getPreferences(context, "1").getString("latitude_new", null));
		// Both default alarms come back, read through a new AlarmPrefs for location "1".
		assertEquals(2, new AlarmPrefs(context, "1").getAlarms().length);
	}
}
