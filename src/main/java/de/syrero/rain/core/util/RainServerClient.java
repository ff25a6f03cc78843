/*
 * Acts as the app's PushRegistration singleton for the rain push server. buildParameters turns a
 * location's alarm settings into a form-encoded query, merging all enabled alarms into one time
 * window, weekday set, threshold pair and radius. performRegistration posts that query and, on
 * HTTP 200, stores it for the location. sendLocation adds coordinates, posts them, and on 200
 * keeps the previous and new weather values in preferences. shouldUpdate turns the distance moved
 * since the last sent location into a delay in minutes.
 */
package de.syrero.rain.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.config.WeekdaysPreferenceDialogFragment;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.provider.Attributions;
import de.syrero.android.core.util.HttpHelper;
import de.syrero.android.core.util.HttpIOException;
import de.syrero.android.core.util.PushRegistration;
import de.syrero.geo.Mercator;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

public class RainServerClient extends PushRegistration implements RainConstants {
	/**
	 * Created from the first context passed to getInstance; later calls reuse it whatever context
	 * they pass.
	 */
	static private RainServerClient instance;

	private RainServerClient(Context ctxt) {
		super(ctxt);
	}

	public static RainServerClient getInstance(Context ctxt) {
		// The class lock makes concurrent first calls create only one instance.
		synchronized (RainServerClient.class) {
			if (instance == null) instance = new RainServerClient(ctxt);
		}
		return instance;
	}

	@Override
	public int sendLocation(String locationId, double longitude, double latitude, StringBuilder args) throws HttpIOException {
		final SharedPreferences shPrefs = LocationHelper.getPreferences(context, null);
		SharedPreferences.Editor e = shPrefs.edit();
		// The time of each attempt is stored globally before the request, whatever its result.
		e.putLong("gcm_lastSending", System.currentTimeMillis());
		e.apply();

		SharedPreferences pref = shPrefs;
		if (locationId != null)
			pref = LocationHelper.getPreferences(context, locationId);

		// Holds the parameters without coordinates; on success they are stored apart from the
		// coordinates.
		String argsBefore = args.toString();

		args.append("&lat=");
		args.append(Double.toString(latitude));

		args.append("&lon=");
		args.append(Double.toString(longitude));

		HttpHelper.HttpResponse response = HttpHelper.postWithRetries("https://app.service.example/proxy/android", context, args, RainUtil.getPackageNameOr(context, context.getPackageName()), RainUtil.getPackageName(context), 0);

		int respCode;

		if (response == null)
			respCode = -2;
		else {
			respCode = response.getStatusCode();
		}

		if (respCode == HttpURLConnection.HTTP_OK) {
			// For a null location the global editor from above is reused, so the results land in
			// the shared preferences.
			if (locationId != null)
				e = pref.edit();

			try {
				// Each value is copied to its Before key before the new one is written, keeping
				// one step of history; the first response finds defaults of 0. If the body cannot
				// be parsed, nothing is written, but the location is still stored below.
				final WeatherResult result = new WeatherResult(response.getBody());
				e.putInt("stateBefore", (pref.getInt("state", 0)));
				e.putInt("state", result.getState());
				e.putInt("strengthBefore", (pref.getInt("strength", 0)));
				e.putInt("strength", result.getStrength());
				e.putFloat("proximityBeforeNew", (pref.getFloat("proximityNew", 0)));
				e.putFloat("proximityNew", result.getProximity());
				e.putFloat("areaBeforeNew", (pref.getFloat("areaNew", 0)));
				e.putFloat("areaNew", result.getArea());
				e.putLong("timeBefore", (pref.getLong("time", 0)));
				e.putLong("time", System.currentTimeMillis());

				if (result.getDetail() != null)
					e.putString("serverMessage", String.format(context.getString(AppResources.Strings.server_ooo), result.getDetail()));
				else
					e.putString("serverMessage", result.getMessage());
				e.apply();

			} catch (IOException ex) {
			}

			storeParametersAndLocation(locationId, argsBefore, longitude, latitude);
		}
		return respCode;
	}

	@Override
	public int shouldUpdate(boolean coarseLocation, int interval, double[] loc, double[] locBefore, StringBuilder args) {
		// Distances are in metres: the location radius in kilometres times 1000, falling back to
		// the app's maximum radius when it is not positive.
		double maxDist = LocationUtil.getMaxRadius(context, null) * 1000.0f;
		if (maxDist <= 0)
			maxDist = RainUtil.getMaxRadius(context) * 1000.0f;
		double distanceInM = Mercator.haversineDistance(loc, locBefore) * 1000.0;
		int scheduledDelayFinal;
		// Zero distance, such as an unchanged point, is logged and gets the shortest delay of 1
		// minute.
		if (distanceInM <= 0) {
			Crashlytics.logException(new IllegalStateException("distanceInM <= 0 " + distanceInM));
			args.append("distance <= 0 ");
			args.append(distanceInM);
			scheduledDelayFinal = 1;
		} else {
			double coarseDist;
			// coarseLocation sets the movement threshold to 1% of the radius, otherwise 5%; moves
			// below it return -1.
			if (coarseLocation) {
				args.append("foreground && ");
				coarseDist = maxDist * 0.01;
			} else {
				args.append("!foreground && ");
				coarseDist = maxDist * 0.05;
			}
			if (distanceInM < coarseDist) {
				args.append("distance small ");
				args.append(distanceInM);
				// location unchanged
				scheduledDelayFinal = -1;
			} else {
				args.append("distance big ");
				args.append(distanceInM);
				// The delay falls linearly with distance and would reach zero at five times the
				// threshold. For example, interval 30, threshold 500 m and distance 1000 m give 30
				// - 30 * 1000 / 2500 = 18. The result is then clamped to 1 through interval.
				scheduledDelayFinal = (int) Math.round(interval - (interval) * distanceInM / (5.0 * coarseDist));
				if (scheduledDelayFinal < 1)
					scheduledDelayFinal = 1;
				else if (scheduledDelayFinal > interval)
					scheduledDelayFinal = interval;
			}
		}
		return scheduledDelayFinal;
	}

	/**
	 * The radar data providers at the last registered location, or null before the first
	 * registration.
	 */
	public String getProviderName() {
		SharedPreferences pref = LocationHelper.getPreferences(context, null);
		if (!pref.contains("gcm_latitude")) {
			return null;
		}
		// Stored as strings in longitude, latitude order; the single point is passed as both
		// corners of the search area.
		double[] point = new double[] {Double.parseDouble(pref.getString("gcm_longitude", "360")), Double.parseDouble(pref.getString("gcm_latitude", "360"))};
		ArrayList<String> names = Attributions.findProviderNames(context, point, point, AppResources.ArrayIds.providers);
		return names.isEmpty() ? null : TextUtils.join(", ", names);
	}

	@Override
	public String getPrimaryKey() {
		return "regId";
	}

	@Override
	public StringBuilder buildParameters(String locationId, String regIdPrim, String regIdSec, int registrationState) {
		final StringBuilder args = new StringBuilder();
		SharedPreferences shPrefs = LocationHelper.getPreferences(context, null);
		if (locationId != null)
			shPrefs = LocationHelper.getPreferences(context, locationId);

		String prim = regIdPrim + '_' + locationId;
		String sec = null;
		if (regIdSec != null && (regIdPrim == null || !regIdPrim.equals(regIdSec)))
			sec = regIdSec + '_' + locationId;

		if (registrationState != 0) {
			// until is the pending switch matching the current flag: while alarms are on, the time
			// getAlarmState turns them off, otherwise the time it turns them on. -1 means none,
			// and the parameter is left out.
			long until = shPrefs.getBoolean("alarm", true) ? shPrefs.getLong("alarmsEnabledTime", -1) : shPrefs.getLong("alarmsDisabledTime", -1);
			int intervalSteps = shPrefs.getInt("interval", 6);
			int times = 1;
			// Minutes, five per stored step; the default of 6 steps gives 30.
			int interval = intervalSteps * 5;
			float radius;
			// Locations with widgets start from the widget radius and others from 0; the largest
			// radius of the enabled alarms then wins.
			if (LocationUtil.getWidgetIds(context, locationId).length > 0)
				radius = shPrefs.getFloat("radiusWidget", RainUtil.getMaxRadius(context));
			else
				radius = 0;
			int start;
			int end;
			int intensityMin;
			int intensityMax = 100;
			double areaMin;
			double areaMax = 100;
			int sectorMin = shPrefs.getInt("sectorFrom", 0);
			int sectorMax = shPrefs.getInt("sectorTo", 0);
			boolean[] weekdays = new boolean[7];
			Arrays.fill(weekdays, false);

			// -1 marks the window bounds and thresholds as unset until an enabled alarm supplies
			// one.
			start = end = -1;
			intensityMin = -1;
			areaMin = -1;

			AlarmPrefs.AlarmData[] alarmsData = new AlarmPrefs(context, locationId).getAlarms();
			for (AlarmPrefs.AlarmData alarmData : alarmsData) {
				if (alarmData.enabled) {
					// Windows merge to the earliest start and latest end, in minutes of the day.
					// An alarm whose start equals its end covers the whole day and sets 0 to 0,
					// after which no later window changes the bounds. For example, 480 to 600 and
					// 1200 to 0 merge to 480 to 1440.
					if (start == -1 || end == -1 || start != end) {
						int startLocal = alarmData.start;
						int endLocal = alarmData.end;
						if (startLocal == endLocal) {
							if (start == -1 || end == -1 || start != end) {
								start = end = 0;
							}
						} else {
							// minutes of a day
							if (endLocal == 0) {
								endLocal = 1440;
							}

							if (start == -1 || startLocal < start) start = startLocal;
							if (end == -1 || endLocal > end) end = endLocal;
						}
					}

					int intensityMinLocal = alarmData.intensityFrom;
					double areaMinLocal = alarmData.areaFrom;

					// Thresholds take the lowest value among enabled alarms, while weekdays below
					// take the union of all their days.
					if (intensityMin == -1 || intensityMinLocal < intensityMin)
						intensityMin = intensityMinLocal;
					if (areaMin == -1 || areaMinLocal < areaMin)
						areaMin = areaMinLocal;
					if (alarmData.radius > radius)
						radius = alarmData.radius;

					boolean[] localWeekdays = WeekdaysPreferenceDialogFragment.toDaySelection(alarmData.weekdays);
					for (int i = 0; i < weekdays.length; i++)
						weekdays[i] = weekdays[i] || localWeekdays[i];
				}
			}

			float minRadius = RainUtil.getMinRadius(context);
			float maxRadius = RainUtil.getMaxRange(context);
			// The radius is clamped between the app's minimum radius and its maximum range.
			if (radius < minRadius) radius = minRadius;
			else if (radius > maxRadius) radius = maxRadius;

			// Equal bounds, including none set at all (both -1), are sent as 0 to 0, and an end of
			// 1440 goes back to 0.
			if (start == end) {
				end = start = 0;
			} else if (end == 1440) {
				end = 0;
			}

			// With no enabled alarm, both thresholds are sent as 0.
			if (intensityMin == -1) intensityMin = 0;
			if (areaMin == -1) areaMin = 0;
			int dows = WeekdaysPreferenceDialogFragment.toBitmask(weekdays);

			// The platform always supports UTF-8, so the checked exception is only rethrown
			// unchecked.
			try {
				args.append("id=");
				args.append(URLEncoder.encode(prim, "UTF-8"));
				args.append("&m=");
				args.append(Integer.toString(registrationState));

				args.append("&times=");
				args.append(Integer.toString(times));
				args.append("&start=");
				args.append(Integer.toString(start));
				args.append("&end=");
				args.append(Integer.toString(end));
				args.append("&dows=");
				args.append(Integer.toString(dows));
				args.append("&interval=");
				args.append(Integer.toString(interval));
				args.append("&radius=");
				args.append(Float.toString(radius));
				args.append("&iF=");
				args.append(Integer.toString(intensityMin));
				args.append("&iT=");
				args.append(Integer.toString(intensityMax));
				args.append("&aF=");
				args.append(Double.toString(areaMin));
				args.append("&aT=");
				args.append(Double.toString(areaMax));
				args.append("&timezone=");
				args.append(URLEncoder.encode(TimeZone.getDefault().getID(), "UTF-8"));
				if (sec != null) {
					args.append("&oid=");
					args.append(URLEncoder.encode(sec, "UTF-8"));
				}

				if (until != -1) {
					args.append("&until=");
					args.append(Long.toString(until));
				}
				// Sector bounds are sent only when they differ, so the default of 0 to 0 sends
				// none.
				if (sectorMin != sectorMax) {
					args.append("&sF=");
					args.append(Integer.toString(sectorMin));
					args.append("&sT=");
					args.append(Integer.toString(sectorMax));
				}
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
		} else {
			try {
				args.append("id=");
				args.append(URLEncoder.encode(prim, "UTF-8"));
				args.append("&m=");
				args.append(Integer.toString(registrationState));

				if (sec != null) {
					args.append("&oid=");
					args.append(URLEncoder.encode(sec, "UTF-8"));
				}
				// When alarms are off, this is the time they switch back on.
				long until = shPrefs.getLong("alarmsDisabledTime", -1);
				if (until != -1) {
					args.append("&until=");
					args.append(Long.toString(until));
				}
			} catch (UnsupportedEncodingException ex) {
				throw new IllegalStateException(ex);
			}
		}
		return args;
	}

	@Override
	public boolean performRegistration(String locationId, StringBuilder args) {
		// The query is copied before the post. Only HTTP 200 stores it with the location; a null
		// response counts as failure.
		String argsBefore = args.toString();
		HttpHelper.HttpResponse response = HttpHelper.tryPostWithRetries("https://app.service.example/proxy/android", context, args, RainUtil.getPackageNameOr(context, context.getPackageName()), RainUtil.getPackageName(context), 0);
		boolean performedRegistration = response != null && response.getStatusCode() == HttpURLConnection.HTTP_OK;
		if (performedRegistration)
			storeParameters(locationId, argsBefore);

		return performedRegistration;
	}

	@Override
	public String getSecondaryKey() {
		return "regId_previous";
	}
}
