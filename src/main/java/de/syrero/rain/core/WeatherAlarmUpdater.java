/*
 * Runs one background weather refresh for a single saved location and decides whether to fire its
 * rain alarms. refresh checks whether alarms are enabled, gets the current forecast from the
 * source (this object, registered in the constructor) through loadForecast, and compares it with
 * the stored previous values. It then updates the widgets and, when needsAlarm allows it, calls
 * checkAlarms or stopAlarm. Finally it persists the new values, which getPreviousForecast,
 * isAlarmSent and needsAlarm read on the next run. checkAlarms walks the configured alarms and
 * starts AlarmService with vibration, sound, speech and notification extras for the first one that
 * matches and whose repeat interval has elapsed.
 */
package de.syrero.rain.core;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.android.core.config.WeekdaysPreferenceDialogFragment;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.config.AlarmFragment;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.StartupChecks;
import de.syrero.rain.core.util.WeatherFetcher;
import de.syrero.rain.core.util.WeatherResult;

import java.util.Calendar;

/**
 * Weather updater for alarms.
 */
public class WeatherAlarmUpdater extends RainWidgetUpdater implements
		RainSource {

	/**
	 * When true, refresh fetches and updates even while the location's alarm state is 0.
	 */
	boolean forceUpdate = false;

	private boolean updated = false;

	/**
	 * Values delivered through onWeatherUpdate; state holds -5 until the first call.
	 */
	private int state = -5;
	private int strength = 0;
	private float proximity = 0;
	private float area = 0;
	private int strengthBefore = 0;
	private float proximityBefore = 0;
	private float areaBefore = 0;

	boolean cancelled = false;

	/**
	 * Thread whose interrupt flag loadForecast polls; an interrupt becomes an InterruptedException
	 * that refresh turns into cancellation.
	 */
	Thread updateThread;

	/**
	 * Radius of the displayed area for this location; checkAlarms scales it by the remaining
	 * distance to get the rain radius used in limit checks and alarm texts.
	 */
	float displayRadius;

	/**
	 * Creates an updater for the given location.
	 * 
	 * @param context
	 *            the Context of the calling service.
	 * @param locationKey
	 *            the key of the location preferences.
	 * @param thread
	 *            the thread owning this updater. This is only used for checking
	 *            if canceled.
	 * @param forceUpdate
	 *            if there should be an update even if no alarm is active
	 */
	public WeatherAlarmUpdater(Context context, String locationKey,
			Thread thread, boolean forceUpdate) {
		super(context, locationKey);

		// Makes this object its own RainSource, so refresh's calls to source.getCurrentForecast,
		// getPreviousForecast and getIntervalMinutes land in this class.
		this.setSource(this);

		updateThread = thread;
		this.forceUpdate = forceUpdate;

		displayRadius = LocationUtil.getDisplayRadius(context, locationKey);
	}

	/**
	 * Fetches weather for the location's last known coordinates within the configured sector
	 * range. Returns the fetched result when there is one, otherwise the passed-in result, which
	 * is marked with state -3 when the location is not valid.
	 */
	private WeatherResult loadForecast(SharedPreferences prefs,
			WeatherResult result) throws InterruptedException {
		int fromSector = prefs.getInt("sectorFrom", 0);
		int toSector = prefs.getInt("sectorTo", 0);

		double[] coords = LocationUtil.getLastLocation(context, locationKey);

		// Checked around the slow fetch so an interrupted owning thread stops instead of carrying
		// on.
		if (updateThread.isInterrupted())
			throw new InterruptedException();

		if (LocationUtil.isValidLocation(coords)) {
			WeatherResult fetched = WeatherFetcher.fetchWeather(context,
					coords[0], coords[1], displayRadius, fromSector, toSector);

			if (updateThread.isInterrupted())
				throw new InterruptedException();

			if (updateThread.isInterrupted())
				throw new InterruptedException();

			// A null fetch leaves the caller's default result unchanged.
			if (fetched != null) {
				RainUtil.checkSignatureFailure(context);
				return fetched;
			}
		} else {
			result.setState(-3);
		}

		return result;
	}

	/**
	 * Picks the alarm to fire for the new rain values, starts AlarmService with it and returns
	 * whether one was sent. It stops at the first alarm that triggers once its repeat interval has
	 * elapsed, saving per-alarm last values along the way.
	 */
	private boolean checkAlarms(int strengthNew, float proximityNew,
			float areaNew, float proximityBefore) {
		long alarmsEnabledTime = prefs.getLong("alarmsEnabledTime",
				Long.MAX_VALUE);
		long alarmsDisabledTime = prefs.getLong("alarmsDisabledTime",
				Long.MAX_VALUE);
		long now = System.currentTimeMillis();

		// Any alarm still playing for this location is stopped first, so a new alarm replaces it
		// and a run with no match leaves it silent.
		Intent stopIntent = new Intent("alarm_" + locationKey,
				null, context, AlarmService.class);
		stopIntent.putExtra("locationId", locationKey);
		stopIntent.putExtra("stop", true);
		context.startService(stopIntent);

		// Alarms count as active when the alarm switch is on and its enable time has not yet
		// passed, or when the disable time has passed; both times default to Long.MAX_VALUE when
		// unset.
		boolean active = (prefs.getBoolean("alarm", true) && alarmsEnabledTime >= now)
				|| alarmsDisabledTime < now;

		boolean alarmSent = false;

		StringBuilder lastAlarm = new StringBuilder();

		AlarmPrefs prefsAl = new AlarmPrefs(context, locationKey);
		AlarmPrefs.AlarmData[] alarms = prefsAl.getAlarms();

		Calendar cal = Calendar.getInstance();
		// Minutes since midnight, e.g. 14:30 gives 870; compared with each alarm's start and end.
		int daytime = cal.get(Calendar.HOUR_OF_DAY) * 60
				+ cal.get(Calendar.MINUTE);

		Intent alarmIntent = null;

		int alarmId;

		boolean save;

		for (int i = 0; i < alarms.length && !alarmSent; i++) {
			AlarmPrefs.AlarmData ad = alarms[i];

			alarmId = ad.id;

			save = false;

			// strength and area as shown in the alarm texts, at least 1
			int strengthShown = strengthNew;
			float areaShown = areaNew;

			try {
				long lastAlarmTime = ad.lastTime;
				long timeDiff = now - lastAlarmTime;

				boolean dynamicInterval = prefs.getBoolean(
						"intervalDynamicNew", true);

				// With the dynamic interval, an alarm that fired before only saves, and may fire,
				// again once the interval minus five minutes has passed. With the default interval
				// preference 6, getDynamicInterval gives 60, so 55 minutes or more are needed.
				if (dynamicInterval && lastAlarmTime > 0) {
					save = timeDiff >= 60000 * getDynamicInterval() - 300000;
				} else
					save = true;

				float proximityOld;

				// Dynamic mode compares against this alarm's own stored distance, turned back into
				// proximity as 100 minus it; otherwise the caller's previous proximity is used.
				if (!prefs.getBoolean("intervalDynamicNew", true)) {
					proximityOld = proximityBefore;
				} else {
					proximityOld = 100 - ad.lastDistance;
				}

				String sound = ad.sound;
				int vibration = ad.vibration;
				int notification = ad.notification;

				// Proximity runs from 0 to 100 and distance is its complement, scaling
				// displayRadius: displayRadius 50 and proximity 80 give distance 20 and calcRadius
				// 10.
				float distance = 100 - proximityNew;
				float calcRadius = displayRadius * distance / 100;

				// Fires only when rain came closer than last time, alarms are active and this
				// alarm is enabled. The alarm also needs some output (vibration, sound or
				// notification type 1 to 3), the current time must fall inside its window on a
				// selected weekday, and the rain radius must be within the alarm radius. The
				// distant-only, minimum-intensity and minimum-area limits must allow it, with -1
				// meaning no limit. A window whose start is greater than its end wraps past
				// midnight: start 1320 and end 360 reject daytime 720 but accept 1400 and 100.
				if (proximityNew > proximityOld + 0.0001f
						&& active
						&& ad.enabled
						&& !((vibration == -1
								&& sound == null
								&& notification != 1
								&& notification != 2 && notification != 3)
								|| (ad.start != ad.end && ((ad.start < ad.end && (ad.start > daytime || daytime >= ad.end)) || (ad.start > ad.end
										&& ad.start > daytime && daytime >= ad.end)))
								|| !WeekdaysPreferenceDialogFragment.isDaySelected(WeekdaysPreferenceDialogFragment.toDaySelection(ad.weekdays),
								cal.get(Calendar.DAY_OF_WEEK)))
						&& calcRadius <= ad.radius
						&& !(distance == 0.0f && ad.distantOnly)
						&& !(ad.intensityFrom != -1 && ad.intensityFrom > strengthNew)
						&& !(ad.areaFrom != -1.0f && !(ad.areaFrom <= areaNew))) {
					alarmIntent = new Intent("alarm_" + locationKey, null,
							context, AlarmService.class);
					alarmIntent.putExtra("locationId", locationKey);
					alarmIntent.putExtra("when", now);
					alarmIntent.putExtra("alarmId", alarmId);
					alarmIntent.putExtra("stop", false);
					String name = ad.name;
					if (locationKey != null) {
						name = LocationUtil.getName(context, locationKey)
								+ " " + name;
					}

					String radius = null;
					String unit = null;
					String radiusUnit = null;
					String strengthString = null;
					String areaString = null;
					String strengthRes = null;
					String areaRes = null;

					// Texts are only built for notifications or spoken alarms, and values below 1
					// are raised to 1 there, so the messages never show zero.
					if ((notification == 1
							|| notification == 2 || notification == 3)
							|| (sound != null && AlarmFragment.SPEECH_URI_STRING
									.equals(sound))) {
						if (strengthNew < 1) {
							strengthShown = 1;
						}
						if (areaNew < 1.0f) {
							areaShown = 1.0f;
						}

						radius = amountFormat.format(RainUtil.toUserUnits(
								context, calcRadius));

						// A formatted radius of zero, with or without a sign or decimal, becomes
						// "0" and zeroes calcRadius. This selects the Zero variants of the speech,
						// ticker and title strings below.
						if (!radius.equals("0.0")) {
							if (radius.equals("-0.0") || radius.equals("0")
									|| radius.equals("-0")) {
								radius = "0";
								calcRadius = 0;
							}
						} else {
							radius = "0";
							calcRadius = 0;
						}

						unit = RainUtil.getUnitLabel(context);
						radiusUnit = RainUtil.getUnitName(context, radius);

						double strengthValue = strengthShown;
						strengthRes = RainUtil.formatRainChance(context,
								strengthValue);
						double areaValue = areaShown;
						areaRes = RainUtil.formatRainChance(context, areaValue);

						strengthString = RainUtil.formatRainRating(context,
								strengthValue);
						areaString = RainUtil.formatRainRating(context,
								areaValue);
					}

					alarmIntent.putExtra("vibration", vibration > 0);

					// Vibration strength grows with proximity: proximity 50 gives ceil(1.5) + 1 =
					// 3, and proximity 0 gives 1.
					alarmIntent.putExtra("vibFactor",
							(int) Math.ceil(proximityNew / 33.333332f) + 1);
					alarmIntent.putExtra("vibPattern", vibration);

					// Notification type 3 asks AlarmService to repeat; further down, type 1 gets
					// default priority and types 2 and 3 get maximum priority.
					if (notification == 3) {
						alarmIntent.putExtra("repeating", true);
					}

					// Set when at least one output is configured; lastAlarm records which ones
					// fired, in entries such as "vibration,sound,name=...,time;".
					boolean triggered = false;

					int resId;

					if (vibration > 0) {
						lastAlarm.append("vibration,");
						triggered = true;
					}
					if (sound != null) {
						lastAlarm.append("sound,");

						alarmIntent.putExtra("soundUri", sound);
						// The speech pseudo-URI makes the alarm speak a text filled with the
						// radius, unit name, strength, area, alarm name and app name.
						if (AlarmFragment.SPEECH_URI_STRING
								.equals(sound)) {
							String format;
							if (calcRadius == 0) {
								resId = AppResources.Strings.alarm_speechTextZero;
							} else {
								resId = AppResources.Strings.alarm_speechText;
							}
							format = context.getText(resId)
									.toString();
							String speech = String.format(format,
									radius, radiusUnit,
									strengthString, areaString,
									name,
									context.getString(
											AppResources.Strings.app_name));

							alarmIntent.putExtra("speechText", speech);
						}
						triggered = true;
					}
					if (notification == 1
							|| notification == 2
							|| notification == 3) {
						lastAlarm.append("noti,");

						String ticker;
						String text;
						String title;

						if (calcRadius == 0) {
							resId = AppResources.Strings.alarm_notificationValueTickerZero;
						} else {
							resId = AppResources.Strings.alarm_notificationValueTicker;
						}

						ticker = String.format(context
								.getText(resId).toString(),
								radius, unit, strengthRes,
								areaRes, name);

						text = String
								.format(context
										.getText(
												AppResources.Strings.alarm_notificationValueText2)
										.toString(), strengthRes,
										areaRes);

						if (calcRadius == 0) {
							resId = AppResources.Strings.alarm_notificationValueTitle2Zero;
						} else {
							resId = AppResources.Strings.alarm_notificationValueTitle2;
						}

						title = String.format(context.getText(resId).toString(),
								name, radius, unit);

						alarmIntent.putExtra("notiTicker", ticker);
						alarmIntent.putExtra("notiText", text);
						alarmIntent.putExtra("notiTitle", title);
						alarmIntent.putExtra("notiColor", ad.notificationColor);
						alarmIntent.putExtra("notiPriority",
								notification == 1 ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MAX);
						triggered = true;
					}

					if (triggered) {
						// alarmSent follows save, so an alarm that matches but is still inside its
						// repeat interval builds an intent without ending the loop, and a later
						// non-matching alarm clears alarmIntent again.
						alarmSent = save;
						lastAlarm.append("name=" + name + ","
								+ now + ";");
					} else {
						alarmIntent = null;
					}
				} else {
					alarmIntent = null;
				}
			} catch (Throwable t) {
				if (save) {
					ad.lastDistance = 100 - proximityNew;
					ad.lastIntensity = strengthShown;
					ad.lastArea = areaShown;
					if (alarmSent) {
						ad.lastTime = now;
					}
					prefsAl.save(ad, true);
				}
				throw t;
			}

			// Stores this run's values for the alarm; lastTime only advances when an alarm was
			// actually sent, so the dynamic interval is measured from the last real alarm.
			if (save) {
				ad.lastDistance = 100 - proximityNew;
				ad.lastIntensity = strengthNew;
				ad.lastArea = areaNew;
				if (alarmSent) {
					ad.lastTime = now;
				}
				prefsAl.save(ad, true);
			}
		}

		// Only the alarm that ended the loop is started, since alarmSent turning true stops the
		// loop right after its intent was built.
		if (alarmSent && alarmIntent != null) {
			context.startService(alarmIntent);
		}

		// Written only when some alarm triggered, so the previous record survives runs without
		// one.
		if (lastAlarm.length() > 0) {
			SharedPreferences.Editor edit = prefs.edit();

			edit.putString("lastAlarm", lastAlarm.toString());

			edit.apply();
		}

		return alarmSent;
	}

	/**
	 * Sends the same stop request that checkAlarms sends first; refresh uses it when the new
	 * forecast state is not 0.
	 */
	private void stopAlarm() {
		Intent stopIntent = new Intent("alarm_" + locationKey,
				null, context, AlarmService.class);
		stopIntent.putExtra("locationId", locationKey);
		stopIntent.putExtra("stop", true);
		context.startService(stopIntent);
	}

	/**
	 * Only stores the reported values in fields.
	 */
	@Override
	public void onWeatherUpdate(final int state, final float proximity,
			final int strength, final float area, final float proximityBefore,
			final int strengthBefore, final float areaBefore) {
		this.state = state;
		this.strength = strength;
		this.proximity = proximity;
		this.area = area;
		this.strengthBefore = strengthBefore;
		this.proximityBefore = proximityBefore;
		this.areaBefore = areaBefore;
	}

	@Override
	protected void updateWidgets(int state, int strengthNew,
			float proximityNew, float areaNew, int strengthOld,
			float proximityOld, float areaOld) {
		// Holds the inherited lock so the widget update and the updated flag change together.
		synchronized (lock) {
			super.updateWidgets(state, strengthNew, proximityNew, areaNew,
					strengthOld, proximityOld, areaOld);
			updated = true;
		}
	}

	/**
	 * Sets if this task is cancelled.
	 * 
	 * @param canceled
	 */
	@Override
	public void setCancelled(boolean canceled) {
		// Only setCancelled and isCancelled read and write the cancelled field.
		cancelled = canceled;
	}

	/**
	 * Gets if this task is cancelled.
	 */
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public WeatherResult getCurrentForecast() throws InterruptedException {
		// Fallback returned when the location is not valid or the fetch yields null.
		WeatherResult result = new WeatherResult();

		result = loadForecast(this.prefs, result);

		return result;
	}

	/**
	 * Rebuilds the last forecast from the keys refresh writes (state, strength, proximityNew,
	 * areaNew and time), each 0 when absent.
	 */
	@Override
	public WeatherResult getPreviousForecast() {
		WeatherResult result = null;

		SharedPreferences prefs = this.prefs;

		int code = prefs.getInt("state", 0);
		int strength = prefs.getInt("strength", 0);
		float proximity = prefs.getFloat("proximityNew", 0);
		float area = prefs.getFloat("areaNew", 0);
		long time = prefs.getLong("time", 0);

		result = new WeatherResult(code, strength, proximity, area, time);

		return result;
	}

	/**
	 * True when the alarm state is 1 and the stored update time equals the last alarm time,
	 * meaning the most recent refresh sent an alarm.
	 */
	public boolean isAlarmSent() {
		Context context = this.context;

		SharedPreferences prefs = LocationHelper.getPreferences(context,
				locationKey);

		long time = prefs.getLong("time", -1);
		long lastTime = prefs.getLong("time_lastAlarm", -1);

		return AlarmUtil.getAlarmStateIfEnabled(context, locationKey) == 1
				&& time != -1 && time == lastTime;
	}

	@Override
	public int getIntervalMinutes() {
		// The preference counts 5-minute steps, so the default 6 means 30 minutes.
		return prefs.getInt("interval", 6) * 5;
	}

	/**
	 * Checks the alarm state and if the last update already sent an alarm.
	 * 
	 * @return if an alarm should be sent.
	 */
	public boolean needsAlarm() {
		Context context = this.context;

		SharedPreferences prefs = LocationHelper.getPreferences(context,
				locationKey);

		long time = prefs.getLong("time", -1);
		long lastTime = prefs.getLong("time_lastAlarm", -1);

		// States 1 and 4 allow alarms; one is due unless the last stored update already sent an
		// alarm, and always when no update is stored yet.
		int alarmState = AlarmUtil.getAlarmStateIfEnabled(context, locationKey);
		return (alarmState == 1 || alarmState == 4)
				&& (time == -1 || time != lastTime);
	}

	/**
	 * Runs one update cycle. It returns true early when an enable or disable time has passed
	 * (scheduling a check instead) or when alarms are off and not forced. It returns false when
	 * interrupted, and otherwise whether a state was obtained.
	 */
	@Override
	public synchronized boolean refresh() {
		Context context = this.context;

		SharedPreferences prefs = LocationHelper.getPreferences(context,
				locationKey);

		long now = System.currentTimeMillis();

		long alarmsEnabledTime = prefs.getLong("alarmsEnabledTime",
				Long.MAX_VALUE);
		long alarmsDisabledTime = prefs.getLong("alarmsDisabledTime",
				Long.MAX_VALUE);

		// Either deadline passing means the alarm switch has to flip, so a separate check is
		// scheduled and this cycle skips the fetch.
		if (alarmsEnabledTime < now || alarmsDisabledTime < now) {
			AlarmUtil.scheduleCheck(context, locationKey,
					"DataUpdaterBackground.endisabledTime");
			return true;
		}

		if (AlarmUtil.getAlarmStateIfEnabled(context, locationKey) == 0
				&& !forceUpdate) {
			return true;
		}

		StartupChecks.checkVersion(context);
		StartupChecks.checkLicense(context);

		LicenseManager licenseManager = LicenseManager.getInstance(context);

		int state = -1;
		boolean alarmSent = false;

		try {
			WeatherResult result = new WeatherResult();

			// On the plus version without a valid license, or before the privacy policy is
			// accepted, nothing is fetched and the default result's state is used.
			boolean dialog = RainUtil.isPlusVersion(context)
					&& !licenseManager.isFine(context);
			dialog = dialog || (!defaultPrefs.getBoolean("privacyPolicy", false));

			if (!dialog) {
				WeatherResult resultNew = source.getCurrentForecast();

				if (resultNew != null) {
					result = resultNew;
				}
			}
			state = result.getState();

			int strengthNew = result.getStrength();
			float proximityNew = result.getProximity();
			float areaNew = result.getArea();

			WeatherResult old = source.getPreviousForecast();

			int stateOld = old.getState();
			int strengthOld = old.getStrength();
			float proximityOld = old.getProximity();
			float areaOld = old.getArea();

			long time = old.getTimestamp();

			int interval = source.getIntervalMinutes();

			long timeDiff = now - time;

			// Old values older than two intervals count as stale; a 30-minute interval gives a
			// 60-minute limit. Unless the last update sent an alarm, stale values are zeroed, so
			// widgets and the alarm comparison start from no rain.
			boolean oldInvalid = timeDiff > 2L * (interval * 60000);

			if (oldInvalid && !isAlarmSent()) {
				strengthOld = 0;
				proximityOld = 0;
				areaOld = 0;
			}

			updateWidgets(state, strengthNew, proximityNew, areaNew,
					strengthOld, proximityOld, areaOld);

			// Alarms are only checked when due and more than four minutes after the previous
			// stored update; a non-zero state stops any playing alarm instead.
			if (needsAlarm() && timeDiff > 240000) {
				if (state == 0) {
					alarmSent = checkAlarms(strengthNew, proximityNew,
							areaNew, proximityOld);
				} else {
					stopAlarm();
					alarmSent = false;
				}
			}

			// The current values become the next run's previous values. time_lastAlarm only moves
			// when an alarm was sent, and needsAlarm and isAlarmSent compare it with time.
			SharedPreferences.Editor edit = this.prefs.edit();

			edit.putString("serverMessage", result.getMessage());
			edit.putInt("state", state);
			edit.putInt("stateBefore", stateOld);
			edit.putInt("strengthBefore", strengthOld);
			edit.putInt("strength", strengthNew);
			edit.putFloat("proximityBeforeNew", proximityOld);
			edit.putFloat("proximityNew", proximityNew);
			edit.putFloat("areaBeforeNew", areaOld);
			edit.putFloat("areaNew", areaNew);
			edit.putLong("time", now);
			if (alarmSent) {
				edit.putLong("time_lastAlarm", now);
			}
			edit.putLong("timeBefore", time);

			edit.apply();
		} catch (InterruptedException e) {
			source.setCancelled(true);

			return false;
		} catch (Throwable t) {
			Log.w("RainAlarm", t);
		} finally {
			// Runs on every path, including the early return after an interrupt.
			cleanupWidgets();
		}

		// -1 remains when an exception was thrown before the state was read.
		return state != -1;
	}

	/**
	 * Calculates the dynamic alarm interval in minutes from the update
	 * interval.
	 * 
	 * @return the interval in minutes.
	 */
	protected int getDynamicInterval() {
		// Maps the update interval to an alarm interval. Up to 50 minutes it doubles (30 becomes
		// 60), above 50 up to 90 it becomes 90, and above 90 it stays as is (120 stays 120).
		int interval = prefs.getInt("interval", 6) * 5;

		if (interval > 5 * 10 && interval <= 6 * 15) {
			interval = 6 * 15;
		} else if (interval <= 6 * 15) {
			interval = (int) Math.floor(2 * interval);
		}

		return interval;
	}

}
