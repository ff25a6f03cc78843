/*
 * Receives Firebase push messages that carry a rain alarm for a saved location and records when
 * data messages arrive in shared preferences. The payload's "id" joins a registration id and a
 * location id at the last underscore. When the registration id matches one held by
 * RainServerClient and the location exists, the payload's current and previous weather values
 * become two WeatherResult objects for AlarmScheduler.refresh. Otherwise notifyProxy reports the
 * combined id to a proxy endpoint instead.
 */
package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.HttpHelper;
import de.syrero.rain.core.util.AlarmChecker;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainServerClient;
import de.syrero.rain.core.util.WeatherResult;
import de.syrero.rain.core.util.RainUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Map;

public class GcmIntentService extends FirebaseMessagingService implements RainConstants {

	/**
	 * Posts "id=<gcmId>_<locationId>" (URL-encoded) with "m=0" to the proxy. It returns false
	 * without any request for a null or empty gcmId. It also returns false when tryPost gives no
	 * response or a status other than 200. A null locationId is concatenated as the text "null",
	 * which onMessageReceived turns back into null.
	 */
	static boolean notifyProxy(final Context context,
							   final String locationId, final String gcmId) {
		boolean ok;

		if (gcmId == null || gcmId.length() == 0) {
			ok = false;
		} else {
			final StringBuilder b = new StringBuilder();
			String gcmID = gcmId + "_" + locationId;
			try {
				b.append("id=").append(URLEncoder.encode(gcmID, "UTF-8")).append("&m=").append(Integer.toString(0));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this branch only wraps
				// the checked exception.
				throw new IllegalStateException(e);
			}

			ok = true;

			HttpHelper.HttpResponse response;
			if ((response = HttpHelper.tryPost(
				"https://app.weather-alert.example/RainProxy/android", context,
				b,
				RainUtil.getPackageNameOr(context, context.getPackageName())
					, RainUtil.getPackageName(context))) == null
					|| response.getStatusCode() != 200) {
				ok = false;
			}
		}

		return ok;
	}

	@Override
	public void onDeletedMessages() {
		super.onDeletedMessages();
		Log.w("RainAlarm", "Deleted messages on server.");
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		if (message == null) {
			return;
		}
		message.getFrom();

		Map<String, String> data = message.getData();
		if (data != null && data.size() > 0) {
			SharedPreferences settings = LocationHelper.getPreferences(this, null);
			Calendar c = Calendar.getInstance();
			SharedPreferences.Editor editor = settings.edit();
			// The last-received time is rewritten on every data message, while the first-received
			// time is written only while the key is still absent.
			editor.putLong("gcm_lastReceived", c.getTimeInMillis());
			if (!settings.contains("gcm_firstReceived")) {
				editor.putLong("gcm_firstReceived", c.getTimeInMillis());
			}
			editor.apply();

			// the id has the form <gcmId>_<locationId>
			String idc = data.get("id");
			// Splitting at the last underscore lets the registration id itself contain
			// underscores: "ab_cd_42" yields gcmID "ab_cd" and locationId "42".
			String gcmID = idc.substring(0, idc.lastIndexOf('_'));
			String locationId = idc.substring(gcmID.length() + 1);

			// Reverses notifyProxy's concatenation of a null location id, so both sides use the
			// same form.
			if (locationId.equals("null")) {
				locationId = null;
			}

			RainServerClient client = RainServerClient.getInstance(this);
			String storedRegId = client.getStoredRegistrationId();
			String storedGcmId = client.getRegistrationId();

			// The sender's id may match either the stored registration id or the current one. If
			// neither matches or the location is unknown here, the proxy is told instead of
			// raising an alarm.
			if (((storedRegId != null && storedRegId.equals(gcmID)) ||
					(storedGcmId != null && storedGcmId.equals(gcmID))) &&
					LocationUtil.locationIdExists(this, locationId)) {
				// A location that no longer takes push messages stops here, before any payload is parsed.
				if (!AlarmChecker.isPushWanted(this, locationId, storedRegId))
					return;

				// A missing key falls back to a default: radius to the location's display radius,
				// widgetOnly to false, and every other number to -1. A present value goes through
				// the standard parse methods, which throw NumberFormatException on malformed text.
				double radius = data.containsKey("radius") ? Double.parseDouble(data.get("radius")) : LocationUtil.getDisplayRadius(this, locationId);
				int state = data.containsKey("state") ? Integer.parseInt(data.get("state")) : -1;
				double proximity = data.containsKey("proximity") ? Double.parseDouble(data.get("proximity")) : -1;
				int intensity = data.containsKey("intensity") ? Integer.parseInt(data.get("intensity")) : -1;
				double area = data.containsKey("area") ? Double.parseDouble(data.get("area")) : -1;
				long alarmTime = data.containsKey("time") ? Long.parseLong(data.get("time")) : -1L;
				int previousState = data.containsKey("previousState") ? Integer.parseInt(data.get("previousState")) : -1;
				double previousProximity = data.containsKey("previousProximity") ? Double.parseDouble(data.get("previousProximity")) : -1;
				int previousIntensity = data.containsKey("previousIntensity") ? Integer.parseInt(data.get("previousIntensity")) : -1;
				double previousArea = data.containsKey("previousArea") ? Double.parseDouble(data.get("previousArea")) : -1;
				long previousAlarmTime = data.containsKey("previousTime") ? Long.parseLong(data.get("previousTime")) : -1L;
				boolean widgetOnly = data.containsKey("widgetOnly") ? Boolean.parseBoolean(data.get("widgetOnly")) : false;
				String ooduntil = data.get("ooo");
				String messageText = data.get("message");
				// An "ooo" value replaces any "message" text with the server_ooo string, formatted
				// with that value.
				if (ooduntil != null)
					messageText = String.format(getString(R.string.server_ooo), ooduntil);

				WeatherResult result = new WeatherResult(state, intensity,
						(float) proximity, (float) area, alarmTime
						, widgetOnly);
				if (messageText != null)
					result.setMessage(messageText);
				// The previous result is built without a widgetOnly argument, and its values are
				// narrowed to float like the current ones.
				WeatherResult previousResult = new WeatherResult(
						previousState, previousIntensity,
						(float) previousProximity, (float) previousArea,
						previousAlarmTime);
				AlarmScheduler scheduler = new AlarmScheduler(this, locationId,
						(float) radius, result, previousResult);
				scheduler.refresh();
			} else {
				// The early return skips the notification logging below for messages meant for
				// another registration or an unknown location.
				notifyProxy(this, locationId, gcmID);
				return;
			}
		}

		// Reached for messages with no data, and after an alarm was scheduled.
		if (message.getNotification() != null) {
			Log.d("RainAlarm", "Message Notification Body: " + message.getNotification().getBody());
		}
	}
}
