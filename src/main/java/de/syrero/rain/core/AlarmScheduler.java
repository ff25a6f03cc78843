/*
 * Checks rain data for one location against that location's configured alarms and starts
 * AlarmService with the outputs the firing alarm asks for. The constructor registers the object as
 * its own RainSource, so refresh reads the forecast pair passed in through source. refresh first
 * updates the widgets. It then either schedules alarms (state 0, data not outdated) or stops a
 * running one, and finally stores the new and previous readings in the location's preferences.
 * scheduleAlarm always sends a stop request before deciding anything, and it starts at most one
 * alarm per call.
 */
package de.syrero.rain.core;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.android.core.config.WeekdaysPreferenceDialogFragment;
import de.syrero.geo.Rounding;
import de.syrero.rain.core.config.AlarmFragment;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.StartupChecks;
import de.syrero.rain.core.util.WeatherResult;

import java.util.Calendar;

public class AlarmScheduler extends RainWidgetUpdater implements RainSource {

	/**
	 * Scale for the proximity percentage; the result is the distance compared with each alarm's
	 * radius.
	 */
	float displayRadius;

	/**
	 * getCurrentForecast and getPreviousForecast return these two unchanged, and refresh reads
	 * them back through source.
	 */
	WeatherResult currentData;
	WeatherResult previousData;


	public AlarmScheduler(Context context, String locationKey, float displayRadius, WeatherResult currentData, WeatherResult previousData) {
		super(context, locationKey);

		// Points source at this object, so refresh works on the forecasts given here.
		setSource(this);
		this.displayRadius = displayRadius;
		this.currentData = currentData;
		this.previousData = previousData;
	}

	@Override
	public void onWeatherUpdate(int state, float proximity, int strength, float area, float proximityOld, int strengthOld, float areaOld) {
		// Nothing
	}

	@Override
	public void setCancelled(boolean cancelled) {
		// Nothing
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public WeatherResult getCurrentForecast() {
		return currentData;
	}

	@Override
	public WeatherResult getPreviousForecast() {
		return previousData;
	}

	private boolean scheduleAlarm(int strengthNew, float proximityNew, float areaNew) {
		// With neither time stored, the Long.MAX_VALUE defaults make the on-time check pass and
		// the off-time check fail.
		long alarmOnTime = prefs.getLong("alarmsEnabledTime", Long.MAX_VALUE);
		long alarmOffTime = prefs.getLong("alarmsDisabledTime", Long.MAX_VALUE);

		final long t = System.currentTimeMillis();

		// Stop a running alarm first
		final Intent stopAlarmIntent = new Intent("alarm_" + locationKey, null, context, AlarmService.class);
		stopAlarmIntent.putExtra("locationId", locationKey);
		stopAlarmIntent.putExtra("stop", true);
		context.startService(stopAlarmIntent);

		// True when the alarm switch is on and alarmsEnabledTime is not yet past, or when
		// alarmsDisabledTime has passed; with no times stored it simply follows the switch.
		boolean schedule = (prefs.getBoolean("alarm", true) && alarmOnTime >= t)
				|| alarmOffTime < t;

		boolean turnedOff = false;

		StringBuilder sb = new StringBuilder();

		AlarmPrefs alarms = new AlarmPrefs(context, locationKey);
		AlarmPrefs.AlarmData alarmDat[] = alarms.getAlarms();
		Calendar c = Calendar.getInstance();

		// Minutes since midnight, compared directly with each alarm's start and end; e.g. 14:30
		// gives 870.
		int cminutes = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);

		// May be raised to 1 for the texts; restored after a completed pass
		int intensity = strengthNew;
		float area = areaNew;

		Intent intent = null;

		// The loop ends at the first alarm that fires while due, so the intent started below
		// belongs to that alarm.
		for (int i = 0; i < alarmDat.length && !turnedOff; i++) {
			AlarmPrefs.AlarmData alarmData = alarmDat[i];
			int id = alarmData.id;
			boolean update = false;

			try {
				long lastTime = alarmData.lastTime;
				long timeDiff = t - lastTime;

				// Due when dynamic intervals are off, when the alarm never fired, or when it last
				// fired at least the base interval minus five minutes ago; e.g. a base of 90 gives
				// 5,400,000 - 300,000 = 5,100,000 ms, which is 85 minutes.
				if (!prefs.getBoolean("intervalDynamicNew", true) || lastTime <= 0 || timeDiff >= getBaseInterval() * 60000 - 300000) {
					update = true;
				}

				String sound = alarmData.sound;
				int vibration = alarmData.vibration;
				int notification = alarmData.notification;

				boolean haveAlarm = schedule && alarmData.enabled;

				// Only alarms with some output are checked further: a vibration pattern, a sound,
				// or notification mode 1 to 3.
				if (haveAlarm && (vibration != -1 || sound != null || notification == 1 || notification == 2 || notification == 3)) {
					// Check if alarm is enabled at the current time
					int from = alarmData.start;
					int until = alarmData.end;
					boolean enabled = true;
					// Equal start and end means the alarm is active all day.
					if (from == until) {
						enabled = true;
					}
					else if (from < until) {
						enabled = from <= cminutes && cminutes < until;
					}
					else if (from > until) {
						enabled = !(from > cminutes && cminutes >= until);
					}
					int weekDay = c.get(Calendar.DAY_OF_WEEK);
					// Today's Calendar weekday must also be one of the alarm's selected days.
					enabled = enabled && WeekdaysPreferenceDialogFragment.isDaySelected(WeekdaysPreferenceDialogFragment.toDaySelection(alarmData.weekdays), weekDay);
					if (enabled) {
						// proximityNew is a closeness in percent, so 100 minus it is a distance,
						// scaled by displayRadius; e.g. 75 with displayRadius 40 gives 25% and 10.
						float distance = 100.0f - proximityNew;
						float calcRadius = displayRadius * distance / 100.0f;
						// The rain must lie within the alarm's radius; a distantOnly alarm also
						// skips distance 0, which is proximity 100.
						if (calcRadius <= alarmData.radius && (distance != 0.0f || !alarmData.distantOnly)) {
							// A value of -1 on intensityFrom or areaFrom means there is no
							// minimum.
							if (alarmData.intensityFrom == -1 || alarmData.intensityFrom <= strengthNew) {
								if (alarmData.areaFrom == -1 || alarmData.areaFrom <= areaNew) {
									intent = new Intent("alarm_" + locationKey, null, context, AlarmService.class);
									intent.putExtra("locationId", locationKey);
									intent.putExtra("when", t);
									intent.putExtra("alarmId", id);
									intent.putExtra("stop", false);

									String name = alarmData.name;
									// With a location key, the location's name is put before the
									// alarm name in every text.
									if (locationKey != null) {
										name = LocationUtil.getName(context, locationKey) + (" " + name);
									}

									// Only needed for speech and notifications
									String amount = null;
									String amountUnit = null;
									String amountName = null;
									String intensityStr = null;
									String intensityUnit = null;
									String areaStr = null;
									String areaUnit = null;

									if (notification == 1 || notification == 2 || notification == 3 || AlarmFragment.SPEECH_URI_STRING.equals(sound)) {
										if (intensity < 1) {
											intensity = 1;
										}
										if (areaNew < 1.0f) {
											area = 1.0f;
										}

										// Converted to user units and formatted. Any zero
										// rendering, signed or not, becomes "0" and sets
										// calcRadius to 0, which picks the Zero text variants
										// below.
										amount = amountFormat.format(RainUtil.toUserUnits(context, calcRadius));
										if (amount.equals("0.0") || amount.equals("-0.0") || amount.equals("0") || amount.equals("-0")) {
											amount = "0";
											calcRadius = 0.0f;
										}

										amountUnit = RainUtil.getUnitLabel(context);
										amountName = RainUtil.getUnitName(context, amount);
										intensityUnit = RainUtil.formatRainChance(context, intensity);
										areaUnit = RainUtil.formatRainChance(context, area);
										intensityStr = RainUtil.formatRainRating(context, intensity);
										areaStr = RainUtil.formatRainRating(context, area);
									}

									intent.putExtra("vibration", vibration > 0);
									// Grows with proximity: 0 gives 1, 10 gives ceil(0.3)+1 = 2,
									// and 50 gives ceil(1.5)+1 = 3.
									intent.putExtra("vibFactor", (int) Math.ceil(proximityNew / 33.333332f) + 1);
									intent.putExtra("vibPattern", vibration);

									boolean hasNotification = false;

									// Mode 3 also marks the alarm as repeating; modes 2 and 3 both
									// get maximum priority below.
									if (notification == 3) {
										intent.putExtra("repeating", true);
									}

									if (vibration > 0) {
										sb.append("vibration,");
										hasNotification = true;
									}

									if (sound != null) {
										sb.append("sound,");
										intent.putExtra("soundUri", sound);

										// The speech sound URI adds a text built from the amount,
										// unit name, ratings, alarm name and app name; the Zero
										// variant is used when calcRadius is 0.
										if (AlarmFragment.SPEECH_URI_STRING.equals(sound)) {
											int text = calcRadius == 0.0f ? AppResources.Strings.alarm_speechTextZero : AppResources.Strings.alarm_speechText;

											intent.putExtra("speechText", String.format(context.getText(text).toString(), amount, amountName, intensityStr, areaStr, name, context.getString(AppResources.Strings.app_name)));
										}

										hasNotification = true;
									}

									if (notification == 1 || notification == 2 || notification == 3) {
										sb.append("noti,");

										int ticker = calcRadius != 0.0f ? AppResources.Strings.alarm_notificationValueTicker : AppResources.Strings.alarm_notificationValueTickerZero;
										intent.putExtra("notiTicker", String.format(context.getText(ticker).toString(), amount, amountUnit, intensityUnit, areaUnit, name));
										intent.putExtra("notiText", String.format(context.getText(AppResources.Strings.alarm_notificationValueText2).toString(), intensityUnit, areaUnit));
										int title = calcRadius != 0.0f ? AppResources.Strings.alarm_notificationValueTitle2 : AppResources.Strings.alarm_notificationValueTitle2Zero;
										intent.putExtra("notiTitle", String.format(context.getText(title).toString(), name, amount, amountUnit));

										intent.putExtra("notiColor", alarmData.notificationColor);
										intent.putExtra("notiPriority", notification == 1 ? Notification.PRIORITY_DEFAULT : Notification.PRIORITY_MAX);

										hasNotification = true;
									}

									// Each output adds a log entry such as
									// "vibration,sound,name=Home,<t>;", but the alarm ends the
									// loop only if it was due.
									if (hasNotification) {
										sb.append("name=");
										sb.append(name);
										sb.append(",");
										sb.append(t);
										sb.append(";");
										turnedOff = update;
									}
								}
							}
						}
					}
				}

				// Resets both values so the next alarm, and the values saved in finally, use the
				// raw strength and area.
				intensity = strengthNew;
				area = areaNew;
			}
			finally {
				// Only due alarms are saved. lastTime moves forward only when the alarm fired, so
				// a due alarm that did not fire stays due on the next call.
				if (update) {
					alarmData.lastDistance = 100.0f - proximityNew;
					alarmData.lastIntensity = intensity;
					alarmData.lastArea = area;
					if (turnedOff) {
						alarmData.lastTime = t;
					}

					alarms.save(alarmData, true);
				}

			}
		}

		// The service is started only when an alarm fired.
		if (turnedOff) {
			if (intent != null) {
				context.startService(intent);
			}
		}

		// Written whenever some matching alarm had an output, even if none of them was due.
		if (sb.length() > 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("lastAlarm", sb.toString());
			editor.apply();
		}
		return turnedOff;
	}

	/**
	 * Sends the same stop request that scheduleAlarm sends first; refresh calls it when the state
	 * is not 0.
	 */
	private void stopAlarm() {
		final Intent stopAlarmIntent = new Intent("alarm_" + locationKey, null, context, AlarmService.class);
		stopAlarmIntent.putExtra("locationId", locationKey);
		stopAlarmIntent.putExtra("stop", true);
		context.startService(stopAlarmIntent);
	}

	/**
	 * The interval pref times 5, e.g. the default 6 gives 30. Values up to 50 are doubled (30
	 * gives 60), values above 50 up to 90 become 90, and larger values stay as they are (100 stays
	 * 100).
	 */
	protected int getBaseInterval() {
		int i = (prefs.getInt("interval", 6) * 5);

		int baseInterval;

		if (i > 50 && i <= 90) {
			baseInterval = 90;
		}
		else if (i <= 90) {
			baseInterval = Rounding.floorInt(2 * i);
		}
		else {
			baseInterval = i;
		}

		return baseInterval;
	}

	@Override
	public int getIntervalMinutes() {
		// Alarm state 1 stretches the period to the base interval; otherwise it is the plain
		// interval times 5, which is 30 minutes by default.
		if (AlarmUtil.getAlarmStateIfEnabled(context, locationKey) == 1) {
			return getBaseInterval();
		}
		else {
			return 5 * prefs.getInt("interval", 6);
		}
	}

	@Override
	public synchronized boolean refresh() {
		// State 0 returns true at once, without touching the widgets or the preferences.
		if (AlarmUtil.getAlarmStateIfEnabled(context, locationKey) == 0) {
			return true;
		}
		StartupChecks.checkVersion(context);

		StartupChecks.checkLicense(context);
		int state = -1;

		final LicenseManager licenser = LicenseManager.getInstance(context);
		try {
			// On the plus version without a valid license, or before the privacy policy is
			// accepted, an empty WeatherResult is used instead of the forecast.
			final boolean limited = (RainUtil.isPlusVersion(context) && !licenser.isFine(context)) || !defaultPrefs.getBoolean("privacyPolicy", false);
			WeatherResult result = limited ? null : source.getCurrentForecast();
			if (result == null) {
				result = new WeatherResult(); // Prevent NPEs here
			}

			state = result.getState();
			int strength = result.getStrength();
			float proximity = result.getProximity();
			float area = result.getArea();
			long t = System.currentTimeMillis();

			WeatherResult previousResult = source.getPreviousForecast();

			int oldState = previousResult.getState();
			int oldStrength = previousResult.getStrength();
			float oldProximity = previousResult.getProximity();
			float oldArea = previousResult.getArea();
			long oldTime = previousResult.getTimestamp();

			updateWidgets(state, strength, proximity, area, oldStrength, oldProximity, oldArea);

			// Outdated data still updates the widgets and preferences, but it neither schedules
			// nor stops an alarm.
			if (!result.isOutdated()) {
				if (state == 0) {
					scheduleAlarm(strength, proximity, area);
				}
				else {
					stopAlarm();
				}
			}

			// Current and previous readings are stored under paired keys, e.g. strength and
			// strengthBefore.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("serverMessage", result.getMessage());
			editor.putInt("state", state);
			editor.putInt("stateBefore", oldState);
			editor.putInt("strengthBefore", oldStrength);
			editor.putInt("strength", strength);
			editor.putFloat("proximityBeforeNew", oldProximity);
			editor.putFloat("proximityNew", proximity);
			editor.putFloat("areaBeforeNew", oldArea);
			editor.putFloat("areaNew", area);
			editor.putLong("time", t);
			editor.putLong("timeBefore", oldTime);
			editor.apply();
		}
		catch (final InterruptedException e) {
			// setCancelled does nothing in this class, so the interruption shows only through the
			// false return.
			source.setCancelled(true);
			return false;
		}
		catch (final Throwable t) {
			Log.w("RainAlarm", t);
		}
		finally {
			cleanupWidgets();
		}

		// False if state stayed -1, for example when an exception was thrown before the state was
		// read.
		return state != -1;
	}
}
