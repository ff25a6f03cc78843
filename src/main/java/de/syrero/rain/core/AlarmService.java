/*
 * Plays rain alarms for locations. A static method posts the alarm notification and schedules when
 * it is cleared, and the service runs one playback thread per location that vibrates, rings or
 * speaks. Each start id is queued in pendingIds under lock. A start with stop false launches the
 * location's thread or joins it, while a stop start interrupts the matching threads. Threads and
 * stop starts report back through stopAlarm, which calls stopSelfResult only in arrival order. A
 * partial wake lock is taken while the screen is off and is released in onDestroy.
 */
package de.syrero.rain.core;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.SparseArray;

import com.crashlytics.android.Crashlytics;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.FlaggedInt;
import de.syrero.android.core.util.TtsSpeaker;
import de.syrero.rain.core.config.AlarmFragment;
import de.syrero.rain.core.config.SensitivityPreferenceFragment;
import de.syrero.rain.core.config.SnoozePreferenceFragment;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.wear.StartService;

import java.util.ArrayList;
import java.util.List;

public class AlarmService extends Service implements RainConstants {

	/**
	 * Guards pendingIds and playThreads. It is held by onStart, stopAlarm and onDestroy, and by
	 * each thread while it unregisters itself. Java monitors are reentrant, so the nested locking
	 * in onStart and the thread's call into stopAlarm do not deadlock.
	 */
	private final Object lock = new Object();
	/**
	 * Shared by every PlayThread, so only one location plays a ringtone or speech at a time and
	 * the others wait here. A thread interrupted while waiting still enters, because a monitor
	 * wait cannot be interrupted, but its loop's isInterrupted check ends playback on the first
	 * pass.
	 */
	private final Object ringLock = new Object();

	/**
	 * Acquired without reference counting, so the single release in onDestroy frees it.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Playback threads keyed by numeric location id, or -1 when the start had no location. Each
	 * thread removes its own entry when it ends.
	 */
	private SparseArray<PlayThread> playThreads = new SparseArray<>();
	/**
	 * Start ids in arrival order. A flagged entry has finished but waits for the ids ahead of it
	 * before stopSelfResult is called for it.
	 */
	private List<FlaggedInt> pendingIds = new ArrayList<>(1);

	/**
	 * Adds the location id, parsed as a decimal integer, to 1979. Location "7" gives 1986 and a
	 * null location gives 1979. The same id keys the ClearAlarmService intents.
	 */
	public static int getNotificationId(String locationId) {
		return 1979
				+ (locationId != null ? Integer.parseInt(locationId) : 0);
	}

	/**
	 * Posts or replaces a location's alarm notification and schedules its clearing. Intents differ
	 * by an action string that holds the location or notification id, so the shared request code 0
	 * with FLAG_UPDATE_CURRENT still yields a separate pending intent per location.
	 */
	public static void showAlarmNotification(Context context, String locationId, int alarmId,
											 long when, int notiPriority, String notiTitle, String notiText,
											 String notiTicker, int notiColor,
											 boolean vibration, int vibFactor, int vibPattern, String soundUri,
											 boolean repeating) {
		// This location's preferences supply the volume stream and the clearing interval.
		SharedPreferences preferences = LocationHelper.getPreferences(context, locationId);

		int notificationId = getNotificationId(locationId);

		PendingIntent pendingIntentNotification = LocationUtil.getPendingIntentNotification(context,
				locationId);

		// Stops the alarm when the notification is dismissed
		Intent cancelAlarmIntent = new Intent("alarm_" + locationId, null, context, AlarmService.class);
		cancelAlarmIntent.putExtra("locationId", locationId);
		cancelAlarmIntent.putExtra("stop", true);
		// Because of the stop extra, a swipe-away reaches onStart as a stop, which interrupts this
		// location's playback thread.
		PendingIntent pendingIntentCancelAlarm = PendingIntent.getService(context, 0, cancelAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Build notification
		NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(
				context).setSmallIcon(AppResources.DrawableRes.notification)

				.setAutoCancel(true).setTicker(notiTicker)
				.setContentIntent(pendingIntentNotification);
		notBuilder.setColor(context.getResources().getColor(
				AppResources.ColorIds.primary));
		notBuilder.setContentTitle(notiTitle);
		notBuilder.setContentText(notiText);
		notBuilder.setShowWhen(true);
		notBuilder.setWhen(when);
		notBuilder.setLights(notiColor, 1000, 5000);
		notBuilder.setDeleteIntent(pendingIntentCancelAlarm);
		// At maximum priority the variable is reused for a dismiss action routed to
		// ClearAlarmService. The delete intent set above already holds the earlier pending intent,
		// so a swipe still reaches this service.
		if (notiPriority == NotificationCompat.PRIORITY_MAX) {
			cancelAlarmIntent = new Intent("dismissAlarm_" + notificationId, null,
					context, ClearAlarmService.class);
			cancelAlarmIntent.putExtra("notificationId", notificationId);
			cancelAlarmIntent.putExtra("locationId", locationId);
			pendingIntentCancelAlarm = PendingIntent.getService(context, 0,
					cancelAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			notBuilder.addAction(AppResources.DrawableRes.ic_close_white_24dp,
					context.getText(AppResources.Strings.alarm_dismiss), pendingIntentCancelAlarm);
		}
		// Opens the sensitivity settings screen, passing the location and alarm id.
		Intent changeIntensityIntent = new Intent("sensitivity_" + locationId, null,
				context, InvisiblePreferenceFragmentActivity.class);
		changeIntensityIntent.putExtra("class", SensitivityPreferenceFragment.class);
		changeIntensityIntent.putExtra("className",
				SensitivityPreferenceFragment.class.getName());
		changeIntensityIntent.putExtra("locationId", locationId);
		changeIntensityIntent.putExtra("alarmId", alarmId);
		changeIntensityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentSensitivity = PendingIntent.getActivity(context, 0,
				changeIntensityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notBuilder
				.addAction(
						AppResources.DrawableRes.ic_brightness_medium_white_24dp,
						context.getText(AppResources.Strings.config_alarm_sensitivityShort),
						pendingIntentSensitivity);
		Intent snoozeIntent = new Intent("snooze_" + locationId, null, context,
				InvisiblePreferenceFragmentActivity.class);
		snoozeIntent.putExtra("class", SnoozePreferenceFragment.class);
		snoozeIntent.putExtra("className",
				SnoozePreferenceFragment.class.getName());
		snoozeIntent.putExtra("locationId", locationId);
		snoozeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntentSnooze = PendingIntent.getActivity(context, 0,
				snoozeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notBuilder
				.addAction(
						AppResources.DrawableRes.ic_notifications_paused_white_24dp,
						context.getText(AppResources.Strings.alarm_snooze),
						pendingIntentSnooze);

		Intent openIntent = new Intent("start_" + locationId, null, context,
				StartService.class);
		openIntent.putExtra("locationId", locationId);
		PendingIntent pendingIntentOpen = PendingIntent.getService(context, 0, openIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Action action =
				new NotificationCompat.Action.Builder(AppResources.DrawableRes.ic_play_circle_outline_white_48dp,
						context.getString(AppResources.Strings.app_name),
						pendingIntentOpen)
						.build();

		// An action added only through the wearable extender shows on a paired watch, not on the
		// phone.
		NotificationCompat.WearableExtender wearableExtender =
				new NotificationCompat.WearableExtender()
						.addAction(action);
		notBuilder.extend(wearableExtender);

		// Sound plays on the stream chosen in this location's preferences. The thread passes null
		// here for speech and for document-provider URIs, which it plays itself.
		if (soundUri != null) {
			int stream = DeviceInfo.getVolumeStream(preferences);
			notBuilder.setSound(Uri.parse(soundUri), stream);
		}
		if (vibration) {

			// Durations alternate off and on in milliseconds, starting with 0 ms off. Patterns 1
			// and 2 give one pulse of 50 or 200 ms times vibFactor, so pattern 2 with vibFactor 3
			// gives one 600 ms pulse. Any other value leaves the pattern null.
			long[] pattern = null;
			if (vibPattern == 1)
				pattern = new long[]{0, 50 * vibFactor};
			else if (vibPattern == 2)
				pattern = new long[]{0, 200 * vibFactor};
			else if (vibPattern == 3) {
				// Holds one off/on pair per pulse. The loop fills two slots per pass, and the even
				// length keeps the second write in range. vibFactor 3 gives {0, 50, 300, 50, 300,
				// 50}: three 50 ms pulses 300 ms apart.
				pattern = new long[vibFactor * 2];
				pattern[0] = 0;
				pattern[1] = 50;
				int i = 2;
				while (i < pattern.length) {
					pattern[i] = 300;
					i++;
					pattern[i] = 50;
					i++;
				}
			} else if (vibPattern == 4) {
				// Same layout with 200 ms pulses 400 ms apart. vibFactor 2 gives {0, 200, 400,
				// 200}.
				pattern = new long[vibFactor * 2];
				pattern[0] = 0;
				pattern[1] = 200;
				int i = 2;
				while (i < pattern.length) {
					pattern[i] = 400;
					i++;
					pattern[i] = 200;
					i++;
				}
			}
			notBuilder.setVibrate(pattern);
		}
		notBuilder.setGroup(locationId);
		notBuilder.setPriority(notiPriority);
		notBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		Notification notification = notBuilder.build();

		// FLAG_INSISTENT makes the system repeat the sound and vibration until the notification is
		// dismissed or cancelled. It is set only for repeating alarms that have sound or
		// vibration.
		if ((soundUri != null || vibration) && repeating)
			notification.flags |= Notification.FLAG_INSISTENT;

		nm.notify(notificationId, notification);

		// Rebuilt with a clearAlarm_ action so the scheduled clearing has its own pending intent.
		// Cancelling it first drops any clearing left over from an earlier notification for this
		// location, so each new notification restarts the timer.
		cancelAlarmIntent = new Intent("clearAlarm_" + notificationId, null, context,
				ClearAlarmService.class);
		cancelAlarmIntent.putExtra("notificationId", notificationId);
		cancelAlarmIntent.putExtra("locationId", locationId);
		pendingIntentCancelAlarm = PendingIntent.getService(context, 0, cancelAlarmIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntentCancelAlarm);

		// The stored interval counts 5-minute steps and defaults to 6, which is 30 minutes.
		// Clearing fires one minute before the interval ends: a stored 12 gives 60 minutes and a
		// clear after 59.
		int interval = 30;
		interval = preferences.getInt("interval", interval / 5) * 5;
		Long time = System.currentTimeMillis() + (interval - 1) * 60 * 1000;
		RainUtil.setAlarm(am, AlarmManager.RTC, time,
				pendingIntentCancelAlarm);
	}

	/**
	 * Marks a start id finished and stops ids strictly in arrival order. If the id heads the
	 * queue, it is removed and stopped, then any directly following ids that are already flagged
	 * are stopped too. Otherwise the id is only flagged. Example: with 1, 2 and 3 pending, 2
	 * finishes and is flagged; when 1 finishes, 1 and 2 are stopped and 3 stays. Returns
	 * stopSelfResult's result for the head id, else false.
	 */
	boolean stopAlarm(int startId) {
		synchronized (lock) {
			int index = pendingIds.indexOf(new FlaggedInt(startId));
			if (index == 0) {
				pendingIds.remove(index);

				boolean stopSelfResult = false;
				try {
					// stopSelfResult stops the service only when the id is the latest one it
					// received, so stopping earlier ids while later starts are still running
					// leaves the service alive.
					stopSelfResult = stopSelfResult(startId);
				} catch (NullPointerException e) {
					Log.w("RainAlarm", "stopSelfResult null");
				}
				// also stop the following start ids that were already finished
				while (pendingIds.size() > 0) {
					FlaggedInt next = pendingIds.get(0);
					if (!next.isFlag())
						break;
					pendingIds.remove(0);
					try {
						stopSelfResult(next.getValue());
					} catch (NullPointerException e) {
						Log.w("RainAlarm", "stopSelfResult null");
					}
				}

				return stopSelfResult;
			} else
				pendingIds.get(index).setFlag();
		}
		return false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// One release is enough. A SecurityException is swallowed so teardown continues.
		if (wakeLock != null)
			try {
				wakeLock.release();
			} catch (SecurityException e) {
				// no possible to release
			}

		// Interrupts every live thread. Each one then stops its sound, removes itself and stops
		// its start ids.
		synchronized (lock) {
			int size = playThreads.size();
			for (int i = 0; i < size; i++) {
				Thread thread = playThreads.valueAt(i);
				if (thread != null && thread.isAlive()) {
					thread.interrupt();
				}
			}
		}

		super.onDestroy();
	}

	@Override
	public void onRebind(Intent intent) {
		onBind(intent);
	}

	/**
	 * Every start id is queued first. A start with stop false, while the global "foreground"
	 * preference is off, hands its id to the location's live thread or starts a new one, and that
	 * id is stopped only when the thread ends. Any other start, including a null intent,
	 * interrupts matching threads when stop is set and then finishes its own id at once.
	 */
	@Override
	public void onStart(Intent intent, final int startId) {

		synchronized (lock) {
			pendingIds.add(new FlaggedInt(startId));

			if (intent != null) {
				final String locationId = intent.getStringExtra("locationId");
				final Integer locationIdInt = locationId == null ? -1 : Integer.parseInt(locationId);
				// A missing extra counts as a stop, so only starts that explicitly pass false
				// play.
				boolean stop = intent.getBooleanExtra("stop", true);
				final int alarmId = intent.getIntExtra("alarmId", -1);

				// A null location selects the global preferences. Their "foreground" flag turns a
				// play start into an immediate finish.
				final SharedPreferences preferences = LocationHelper.getPreferences(this, null);

				if (!stop && locationIdInt != null && !preferences.getBoolean("foreground", false)) {

					PlayThread thread = playThreads.get(locationIdInt);

					// A second play start for a location whose thread is still running does not
					// restart playback. The thread takes the id instead, and the return skips the
					// wake lock step because the first start already ran it.
					if (thread != null && thread.isAlive()) {
						thread.addStartId(startId);
						return;
					} else {
						// Missing extras fall back to: when -1 (the thread then uses the current
						// time), vibFactor and vibPattern -1, and maximum priority.
						thread = new PlayThread(locationId, locationIdInt, alarmId, intent.getLongExtra("when", -1),
								intent.getStringExtra("soundUri"),
								intent.getBooleanExtra("repeating", false),
								intent.getBooleanExtra("vibration", false),
								intent.getIntExtra("vibFactor", -1),
								intent.getIntExtra("vibPattern", -1),
								intent.getIntExtra("notiPriority", NotificationCompat.PRIORITY_MAX),
								intent.getStringExtra("notiTitle"),
								intent.getStringExtra("notiText"),
								intent.getStringExtra("notiTicker"),
								intent.getIntExtra("notiColor", 0xff007f7f),
								intent.getStringExtra("speechText"), startId);
						playThreads.put(locationIdInt, thread);
						thread.start();
					}

					// Taken only on the first playback while the screen is off, so the CPU keeps
					// running the playback loop. It is held until onDestroy.
					if (wakeLock == null) {
						PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
						if (!powerManager.isScreenOn()) {
							wakeLock = powerManager
									.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AlarmService.class.getName());
							try {
								wakeLock.acquire();
								wakeLock.setReferenceCounted(false);
							} catch (SecurityException e) {
								Log.w("RainAlarm", e);
								wakeLock = null;
							}
						}
					}
				} else {
					// Matching by location: a null locationId interrupts live threads that have no
					// location, otherwise the thread with an equal id is interrupted.
					if (stop) {
						synchronized (this.lock) {
							int size = playThreads.size();
							for (int i = 0; i < size; i++) {
								PlayThread thread = playThreads.valueAt(i);
								String threadLocationId = thread.getLocationId();
								if ((thread != null && thread.isAlive() && locationId == null
										&& threadLocationId == null)
										|| (locationId != null && threadLocationId != null &&
										locationId.equals(threadLocationId))) {
									thread.interrupt();
								}
							}
						}
					}

					// Also reached by play starts while "foreground" is set, so their ids finish
					// immediately.
					stopAlarm(startId);

				}
			} else {
				// A null intent carries no request, so its id is finished straight away.
				stopAlarm(startId);
			}
		}
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Plays one location's alarm. It vibrates directly when there is no title, otherwise posts the
	 * notification, then plays a ringtone or speech under ringLock. It gathers every start id
	 * routed to its location and stops them all when it ends.
	 */
	private class PlayThread extends Thread {

		private String locationId;
		/**
		 * Key in playThreads, -1 when there is no location.
		 */
		private Integer locationKey;
		private int alarmId;
		private long startTime;
		private String soundUri;
		private boolean repeating;
		private boolean vibration;
		private int vibFactor;
		private int vibPattern;
		private int notiPriority;
		private String notiTitle;
		private String notiText;
		private String notiTicker;
		private int notiColor;
		private String speechText;
		/**
		 * Appended by onStart under lock and read by the thread under the same lock at its end.
		 */
		private ArrayList<Integer> startIds = new ArrayList<>(1);

		/**
		 * Sticky interrupt marker. Thread.sleep clears the interrupt status when it throws, so
		 * this flag keeps isInterrupted true afterwards. The catch of run also sets it.
		 */
		private boolean interruptedFlag = false;

		public PlayThread(String locationId, Integer locationKey, int alarmId,
		                  long startTime, String soundUri, boolean repeating, boolean vibration, int vibFactor,
		                  int vibPattern, int notiPriority, String notiTitle, String notiText, String notiTicker,
		                  int notiColor, String speechText, int startId) {

			super("PlayThread_" + locationId);

			startIds.add(startId);

			this.locationId = locationId;
			this.locationKey = locationKey;
			this.alarmId = alarmId;
			this.startTime = startTime;
			// -1 is onStart's default when the start had no "when" extra.
			if (this.startTime == -1) {
				this.startTime = System.currentTimeMillis();
			}
			this.soundUri = soundUri;
			this.repeating = repeating;
			this.vibration = vibration;
			this.vibFactor = vibFactor;
			this.vibPattern = vibPattern;
			this.notiPriority = notiPriority;
			this.notiTitle = notiTitle;
			this.notiText = notiText;
			this.notiTicker = notiTicker;
			this.notiColor = notiColor;
			this.speechText = speechText;
		}

		public String getLocationId() {
			return locationId;
		}

		public void addStartId(int startId) {
			startIds.add(startId);
		}

		@Override
		public void interrupt() {
			super.interrupt();

			interruptedFlag = true;
		}

		@Override
		public boolean isInterrupted() {
			return interruptedFlag || super.isInterrupted();
		}

		@Override
		public void run() {

			Ringtone ringtone = null;
			TtsSpeaker ttsSpeaker = null;
			try {
				// With no title there is no notification to vibrate, so the thread vibrates
				// itself, but not in silent ringer mode.
				if (notiTitle == null && vibration) {

					AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					int rm = am.getRingerMode();
					if (rm == AudioManager.RINGER_MODE_NORMAL || rm == AudioManager.RINGER_MODE_VIBRATE) {
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						RainUtil.vibratePattern(vibrator, vibFactor, vibPattern);
					}
				}

				// The notification gets null instead of sounds the thread plays itself: the speech
				// marker and content URIs from the media or external-storage document providers.
				if (notiTitle != null) {
					showAlarmNotification(AlarmService.this, locationId, alarmId, startTime, notiPriority,
							notiTitle, notiText, notiTicker, notiColor, vibration,
							vibFactor,
							vibPattern, soundUri == null || AlarmFragment.SPEECH_URI_STRING.equals(soundUri) ||
									soundUri.startsWith("content://com.android.providers.media.documents/") ||
									soundUri.startsWith("content://com.android.externalstorage.documents/") ? null : soundUri, repeating);
				}

				// Plays in the thread when there is no notification, or for the sound kinds nulled
				// above. Ordinary URIs with a title are left to the notification.
				if (soundUri != null && (notiTitle == null || AlarmFragment.SPEECH_URI_STRING.equals(soundUri) ||
						soundUri.startsWith("content://com.android.providers.media.documents/") ||
						soundUri.startsWith("content://com.android.externalstorage.documents/"))) {

					synchronized (ringLock) {

						TelephonyManager telephonyService = RainUtil.getTelephonyManager(AlarmService.this);

						// Skips playback while a call rings or is active. A missing telephony
						// manager counts as idle.
						if (telephonyService == null
								|| telephonyService.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

							int stream = DeviceInfo.getVolumeStream(
									LocationHelper.getPreferences(AlarmService.this, locationId));

							if (AlarmFragment.SPEECH_URI_STRING.equals(soundUri)) {
								if (speechText != null) {
									ttsSpeaker = TtsSpeaker.create();
									long ttsStartTime = System.currentTimeMillis();
									ttsSpeaker.speak(AlarmService.this, speechText, stream,
											locationId == null ? "null" : locationId, AlarmService.this
													.getString(AppResources.Strings.language));

									// Polls every 500 ms. Non-repeating speech ends when the
									// speaker finishes or after 60 s. Repeating speech starts a
									// new speaker each time one finishes and ends only on
									// interrupt.
									while (repeating || System.currentTimeMillis() - ttsStartTime < 60000) {
										if (isInterrupted())
											break;
										if (ttsSpeaker.isFinished()) {
											if (!repeating)
												break;
											ttsSpeaker = TtsSpeaker.create();
											ttsSpeaker.speak(AlarmService.this, speechText, stream,
													locationId == null ? "null" : locationId, AlarmService.this
															.getString(AppResources.Strings.language));
										}
										Thread.sleep(500);
									}
								}
							} else {
								Uri uri = Uri.parse(soundUri);

								// A null ringtone skips playback.
								ringtone = RingtoneManager.getRingtone(AlarmService.this, uri);

								if (ringtone != null) {
									long ringStartTime = System.currentTimeMillis();
									ringtone.setStreamType(stream);
									ringtone.play();

									try {
										// Waits until the ringtone ends, 60 s pass or the thread
										// is interrupted. An InterruptedException from sleep goes
										// to the outer catch.
										while (ringtone.isPlaying() &&
												System.currentTimeMillis() - ringStartTime < 60000) {
											if (isInterrupted())
												break;
											Thread.sleep(500);
										}
									} catch (IllegalStateException e) {
										// ringtone state no longer valid
									}
								}
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupted sleep ends playback normally, and the finally below still cleans
				// up.
				interruptedFlag = true;
			} catch (Exception e) {
				// Other failures are logged and reported to Crashlytics so the start ids are still
				// stopped in the finally.
				Log.w("RainAlarm", e);

				Crashlytics.logException(e);
			} finally {
				try {
					// An IllegalArgumentException whose message starts with "Receiver not
					// registered" is ignored. Any other is rethrown, though the inner finally
					// still unregisters the thread.
					if (ringtone != null && ringtone.isPlaying())
						try {
							ringtone.stop();
						} catch (IllegalArgumentException e) {
							if (!e.getMessage().startsWith("Receiver not registered"))
								throw e;
						}
					// Speech stop failures are only reported, so unregistering still runs.
					if (ttsSpeaker != null) {
						try {
							ttsSpeaker.stop();
						} catch (Exception e) {
							Crashlytics.logException(e);
						}
					}
				} catch (IllegalStateException e) {
					// ignored
				} finally {
					// The thread removes itself from playThreads before stopping its ids. This
					// lets a new start for the same location create a new thread. It then stops
					// every start id the thread collected, including ones handed over through
					// addStartId.
					synchronized (lock) {
						playThreads.remove(locationKey);

						// stopAlarm only flags an id while earlier ids are still pending, so some
						// of these ids may stop later.
						for (int i : startIds)
							stopAlarm(i);
					}
				}
			}
		}
	}
}
