package de.syrero.rain.core.util;

import android.content.Context;

import de.syrero.android.core.location.LocationHelper;

/**
 * Decides whether a push message for a location is still wanted.
 */
public class AlarmChecker {

	/**
	 * True while the location takes push messages: its alarm state is on (alarms or widgets) and
	 * it was registered with the server under a state that is on ("regIdMode"). A location whose
	 * alarms were turned off since, or that was never registered, drops the message.
	 */
	public static boolean isPushWanted(Context context, String locationId, String storedRegId) {
		return AlarmUtil.getAlarmStateIfEnabled(context, locationId) != 0
				&& LocationHelper.getPreferences(context, locationId).getInt("regIdMode", 0) != 0;
	}
}
