/*
 * Edits one rain alarm of a location as a preference screen. onCreatePreferences reads the alarm
 * id, location id and add flag from the host activity's intent, loads or creates the alarm through
 * AlarmPrefs, points the preference manager at that alarm's own preferences file, and attaches a
 * change listener to each setting. Most listeners reschedule the alarm check or rebuild summaries,
 * and sensitivity, intensity and area all share updateSummaries. The radius is edited in a map
 * activity, and a value that is too small needs confirmation in a dialog from createDialog.
 * onDestroy stops previews, drops an unconfirmed new alarm or restores one disabled only for
 * display, then reschedules.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.config.TimeDialogPreference;
import de.syrero.android.core.config.TimePreferenceDialogFragment;
import de.syrero.android.core.config.WeekdaysPreferenceDialogFragment;
import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.TtsSpeaker;
import de.syrero.android.core.widget.DialogProvider;
import de.syrero.rain.core.AlarmService;
import de.syrero.rain.core.R;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.CancelAlarmsTask;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.usa.config.MapRadius;

/**
 * Acts as its own callback for preference dialogs and nested screens, and as a DialogProvider so
 * the host activity's showDialog(55) can be answered by createDialog.
 */
public class AlarmFragment extends PreferenceFragmentCompat implements PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, PreferenceFragmentCompat.OnPreferenceStartScreenCallback, DialogProvider, RainConstants {

    /**
     * Parallel to SENSITIVITY_AREAS: the sensitivity list value is used as an index into both
     * arrays, so index i pairs intensity SENSITIVITY_LEVELS[i] with area SENSITIVITY_AREAS[i].
     * Both arrays must keep the same length and order as the entries of the
     * alarm_sensitivity_entries array.
     */
    public static final int[] SENSITIVITY_LEVELS = {
            0, 30, 40
    };

    /**
     * Area half of each sensitivity preset; updateSummaries compares against these floats with ==,
     * so stored areas only match a preset if they were written from this array.
     */
    public static final float[] SENSITIVITY_AREAS = {
            1f, 2.5f, 5f
    };

    /**
     * Sentinel sound value: when an alarm's sound equals this URI's string, the alarm speaks text
     * through TTS instead of playing a ringtone.
     */
    public static final Uri SPEECH_URI = new Uri.Builder().scheme("http").authority("rainalarm.tts.speech.uri").build();

    public static final String SPEECH_URI_STRING = SPEECH_URI.toString();

    SimplePreferenceFragmentActivity activity;

    /**
     * Stays null when the intent carries no locationId extra; null is still passed on to
     * AlarmPrefs, LocationHelper and AlarmUtil, and onDestroy treats it as a case that also needs
     * LocationUtil.checkLocationService.
     */
    String locationId = null;

    /**
     * Read once from the intent with -1 as default; every later read of the alarm goes through
     * alarmStorage.getAlarm(alarmId).
     */
    int alarmId;

    /**
     * True while a newly added alarm has not been confirmed; it is cleared when the enabled switch
     * is changed or the alarm is deleted, and if still true in onDestroy the alarm is removed
     * again.
     */
    boolean addMode = false;

    /**
     * Set when the location-wide alarm flag is off while this alarm is stored as enabled; the
     * switch is shown off, and the alarm is switched back on in onDestroy unless the user touched
     * the switch first.
     */
    boolean alarmWasDisabled = false;

    TimeDialogPreference startPreference, endPreference;

    ListPreference sensitivityPreference;

    IntegerDialogPreference intensityPreference;

    FloatDialogPreference areaPreference;

    IntegerDialogPreference notificationColorPreference;

    Preference namePreference = null;

    Ringtone ringtone = null;

    TtsSpeaker speech = null;

    AlarmPrefs alarmStorage;

    MenuItem deleteItem;

    SharedPreferences locationPreferences;

    /**
     * Radius returned by the map activity that waits for the user's confirmation in dialog 55; it
     * is only saved when OK is pressed.
     */
    float pendingRadius = 0;

    AnalyticsTracker analytics;

    @Override
    public Fragment getCallbackFragment() {
        return this;
    }

    /**
     * Only id 55, the small-radius warning, is known here; any other id yields null.
     */
    @Override
    public Dialog createDialog(int id) {
        switch (id) {
            case 55: {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(R.string.config_radius_small).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-reads the alarm instead of keeping one from onActivityResult, so the
                        // save writes over current stored data.
                        AlarmPrefs.AlarmData alarm = alarmStorage.getAlarm(alarmId);

                        alarm.radius = pendingRadius;

                        alarmStorage.save(alarm, false);

                        // The summary is refreshed only here for the confirmed case, because
                        // onActivityResult returns before its own summary update when it shows
                        // this dialog.
                        findPreference("radius").setSummary(MapRadius.getRadiusText(getContext(), alarm.radius));

                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "radiusTooSmall_ignore");
                        analytics.logEvent("click", bundle);
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    // Cancel keeps the previously stored radius untouched; only the analytics
                    // event is sent.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "radiusTooSmall_cancel");
                        analytics.logEvent("click", bundle);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Dismissing with back is logged with the same item id as the cancel button.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "radiusTooSmall_cancel");
                        analytics.logEvent("click", bundle);
                    }
                }).setTitle(R.string.main_advice).setIcon(R.drawable.ic_report_problem_white_24dp);

                Bundle bundle = new Bundle();
                bundle.putString("item_id", "radiusTooSmall");
                analytics.logEvent("dialog", bundle);

                return builder.create();
            }

            default:
                return null;
        }
    }

    /**
     * Handles the result of the MapRadius activity, started with request code 9 from
     * onPreferenceStartScreen. A radius at or above RainUtil.getDefaultRadius is saved at once. A
     * smaller one is parked in pendingRadius and handed to the confirmation dialog. A canceled
     * result or missing data changes nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 9: {
                boolean changed = resultCode == Activity.RESULT_OK;
                if (changed && data != null) {
                    AlarmPrefs.AlarmData alarm = alarmStorage.getAlarm(alarmId);

                    // The current radius is the default, so a result without the extra counts as
                    // unchanged and skips saving.
                    float newRadius = data.getFloatExtra("radius", alarm.radius);

                    if (newRadius != alarm.radius) {
                        if (newRadius < RainUtil.getDefaultRadius(getContext())) {
                            pendingRadius = newRadius;

                            // Returns early so the summary keeps showing the old radius until the
                            // dialog's OK handler saves and shows the new one.
                            getActivity().showDialog(55);
                            return;
                        } else {
                            alarm.radius = newRadius;

                            alarmStorage.save(alarm, false);
                        }
                    }

                    findPreference("radius").setSummary(MapRadius.getRadiusText(getContext(), alarm.radius));
                }
            }
            break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 11 and id 6 are the ids onOptionsItemSelected dispatches on for test and delete.
        menu.add(Menu.NONE, 11, 1, R.string.config_alarm_test).setIcon(R.drawable.ic_playlist_add_check_white_24dp)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        deleteItem = menu.add(Menu.NONE, 6, 2, R.string.settings_menu_delete).setIcon(
                RainUtil.getTintedDrawable(getContext(), R.drawable.ic_delete_white_24dp));

        deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    /**
     * Sends a simulated alarm to AlarmService, using the current stored settings of this alarm and
     * invented rain figures. The intent action includes the location id, and the extras mirror
     * what the service needs: timing, vibration, optional sound or speech text and, for
     * notification modes 1 to 3, ticker, title, text, color and priority.
     */
    void testAlarm() {
        // Stops any sound or speech preview from the sound setting so the test alarm is not played
        // over it.
        stopSound();

        final Context context = getContext();
        long when = System.currentTimeMillis();

        AlarmPrefs.AlarmData alarm = alarmStorage.getAlarm(alarmId);

        Intent intent = new Intent("alarm_" + locationId, null, context, AlarmService.class);
        intent.putExtra("locationId", locationId);
        intent.putExtra("when", when);
        intent.putExtra("alarmId", alarmId);
        intent.putExtra("stop", false);

        // Invented rain amount derived from the minimum radius. For example, if getMinRadius
        // returned 30, alarmRainMm is 30/3 + 1 = 11.
        final float alarmRainMm = RainUtil.getMinRadius(context) / 3f + 1f;

        // Relative value used for the vibration factor. With a minimum radius of 30 and
        // alarmRainMm of 11 it is 100 - 100*11/30 ≈ 63.3.
        final float alarmRainAbs = 100 - 100 * alarmRainMm / RainUtil.getMinRadius(context);

        String name = alarm.name;
        if (locationId != null) {
            // The location's name is put in front of the alarm name only when the alarm belongs to
            // a named location.
            name = LocationUtil.getName(context, locationId) + " " + name;
        }

        final String value, unit, unitName, intensity, sensitivity, maxIntensity, maxSensitivity;

        // The formatted values are needed both by the notification texts and by the speech text.
        // Computing them under exactly those conditions guarantees value is non-null wherever it
        // is used below, while it stays null otherwise.
        if (alarm.notification == 1
                || alarm.notification == 2
                || alarm.notification == 3
                || (alarm.sound != null && SPEECH_URI_STRING.equals(alarm.sound))) {
            value = amountFormat.format(RainUtil.toUserUnits(context, alarmRainMm));
            unit = RainUtil.getUnitLabel(context);
            unitName = RainUtil.getUnitName(context, value);
            maxIntensity = RainUtil.formatRainRating(context, 70.0);
            intensity = RainUtil.formatRainRatingClamped(context, 50.0);
            maxSensitivity = RainUtil.formatRainChance(context, 70.0);
            sensitivity = RainUtil.formatRainChance(context, 50.0);
        } else {
            value = null;
            unit = null;
            unitName = null;
            maxIntensity = null;
            intensity = null;
            maxSensitivity = null;
            sensitivity = null;
        }

        intent.putExtra("vibration", alarm.vibration > 0);
        // Splits the relative value into bands of about 33.3. Continuing the example, ceil(63.3 /
        // 33.333332) + 1 = ceil(1.9) + 1 = 3.
        intent.putExtra("vibFactor", (int) Math.ceil(alarmRainAbs / 33.333332f) + 1);
        intent.putExtra("vibPattern", alarm.vibration);

        if (alarm.notification == 3) {
            // Notification mode 3 is the only one that asks the service to repeat.
            intent.putExtra("repeating", true);
        }

        if (alarm.sound != null) {
            intent.putExtra("soundUri", alarm.sound);

            if (SPEECH_URI_STRING.equals(alarm.sound)) {
                // Reached only for the speech sentinel, which the earlier condition also covered,
                // so value, unitName and the chance texts are filled in here.
                String text = String.format(context.getText(
                        alarmRainMm == 0 ? R.string.alarm_speechTextZero : R.string.alarm_speechText).toString(), value,
                        unitName,
                        maxSensitivity, sensitivity,
                        name, context.getString(R.string.app_name));

                intent.putExtra("speechText", text);
            }
        }

        if (alarm.notification == 1
                || alarm.notification == 2
                || alarm.notification == 3) {
            intent.putExtra("notiTicker", String.format(
                    context.getText(alarmRainMm == 0 ? R.string.alarm_notificationValueTickerZero
                            : R.string.alarm_notificationValueTicker).toString(), value, unit, maxIntensity, intensity, name));
            intent.putExtra("notiText", String.format(context.getText(R.string.alarm_notificationValueText2).toString(),
                    maxIntensity,
                    intensity));

            // Also picks the zero wording when the amount rounds to "0" after formatting, not only
            // when the raw amount is exactly zero.
            intent.putExtra("notiTitle",
                    String.format(
                            context.getText(
                                    alarmRainMm == 0 || value.equals("0") ? R.string.alarm_notificationValueTitle2Zero
                                            : R.string.alarm_notificationValueTitle2).toString(),

                            name, value, unit));
            intent.putExtra("notiColor", alarm.notificationColor);
            // Mode 1 gets priority 0; modes 2 and 3 get priority 2.
            intent.putExtra("notiPriority", alarm.notification == 1 ? 0 : 2);
        }

        context.startService(intent);
    }

    /**
     * Builds the summaries of the sensitivity list, intensity and area from one intensity/area
     * pair. The pair is looked up among the presets, and a match shows that preset's label. Any
     * other combination shows the "advanced" text. For example (30, 2.5f) matches index 1, while
     * (30, 5f) matches nothing.
     */
    void updateSummaries(int intensity, float area) {
        if (intensity == 100) {
            // An intensity of 100 is treated as 0, both for matching the first preset and for the
            // intensity summary shown below.
            intensity = 0;
        }

        int index = -1;

        for (int i = 0; i < SENSITIVITY_LEVELS.length; i++) {
            if (SENSITIVITY_LEVELS[i] == intensity && SENSITIVITY_AREAS[i] == area) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            final String[] labels = getResources().getStringArray(R.array.alarm_sensitivity_entries);
            // Relies on alarm_sensitivity_entries having an entry for every preset index.
            sensitivityPreference.setSummary(labels[index]);
        } else {
            sensitivityPreference.setSummary(getText(R.string.config_advanced));
        }

        intensityPreference.setSummary(
                String.format(getString(R.string.config_alarm_precipitationValue),
                        RainUtil.formatRainRating(getContext(), intensity)));

        areaPreference.setSummary(
                String.format(getString(R.string.config_alarm_precipitationValue),
                        RainUtil.formatRainRatingClamped(getContext(), area)));
    }

    /**
     * Ends any running preview from the sound setting. Both handles are cleared so a later call,
     * including the ones in testAlarm and onDestroy, is harmless.
     */
    void stopSound() {
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }

        ringtone = null;

        if (speech != null) {
            speech.stop();

            speech = null;
        }
    }

    /**
     * Everything is set up here in one pass. Listeners may refer to intensityPreference,
     * areaPreference, startPreference, endPreference and notificationColorPreference before those
     * fields are assigned further down, which works because listeners only run after this method
     * has finished.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        analytics = AnalyticsTracker.getInstance(getContext());

        setHasOptionsMenu(true);

        // Assumes the host is a SimplePreferenceFragmentActivity; setFragment and pushScreen below
        // depend on it.
        activity = ((SimplePreferenceFragmentActivity) getActivity());
        Intent intent = activity.getIntent();

        if (intent.hasExtra("locationId")) {
            locationId = intent.getStringExtra("locationId");
        }

        addMode = intent.getBooleanExtra("add", false);

        alarmId = intent.getIntExtra("alarmId", -1);

        alarmStorage = new AlarmPrefs(activity, locationId);

        AlarmPrefs.AlarmData alarm;
        try {
            // getAlarm signals a missing alarm with IllegalStateException. That is expected only
            // in add mode, where an alarm with the requested id is created instead.
            alarm = alarmStorage.getAlarm(alarmId);
        } catch (IllegalStateException ex) {
            if (!addMode) {
                // Outside add mode a missing alarm is fatal. The intent's "from" extra becomes the
                // message, so the crash shows which caller opened the screen.
                throw new IllegalStateException(intent.getStringExtra("from"), ex);
            }

            alarm = alarmStorage.createAlarmWithId(alarmId);
        }

        // Has to run before addPreferencesFromResource, so that every inflated preference reads
        // and writes this alarm's own preferences file rather than the default one.
        getPreferenceManager().setSharedPreferencesName(alarmStorage.getPrefsName(alarmId));

        String name = alarm.name;
        if (name == null || name.trim().isEmpty()) {
            name = getString(R.string.config_location_noname);
        }

        activity.setTitle(name);

        addPreferencesFromResource(R.xml.preferences_alarm);
        // The activity keeps a reference to this fragment, so it can dispatch to it, for example
        // showDialog(55) reaching createDialog.
        activity.setFragment(this);

        // Location-wide preferences, holding the global alarm flag checked below and the volume
        // stream used for sound previews.
        locationPreferences = LocationHelper.getPreferences(getContext(), locationId);

        namePreference = findPreference("name");
        namePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This check is repeated in every listener: a change that arrives after the
                // fragment is detached is refused, because the handlers need the activity,
                // resources or context.
                if (!isAdded()) {
                    return false;
                }

                activity.setTitle((String) newValue);
                preference.setSummary((String) newValue);
                return true;
            }
        });
        namePreference.setSummary(name);

        SwitchPreference enabledPreference = (SwitchPreference) findPreference("enabled");
        enabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                // Any change to the switch ends the temporary disabled state: the location-wide
                // alarm flag is turned back on and its related bookkeeping keys are removed, so
                // onDestroy will not re-enable the alarm a second time.
                if (alarmWasDisabled) {
                    // Re-enable the alarms.
                    SharedPreferences.Editor editor = locationPreferences.edit();
                    editor.putBoolean("alarm", true);
                    editor.remove("alarmsEnabledTime");
                    editor.remove("alarmsDisabledTime");
                    editor.remove("snoozeHint");
                    editor.apply();

                    alarmWasDisabled = false;
                }

                // Touching the enabled switch is what confirms a new alarm. After this, onDestroy
                // keeps it and the activity reports RESULT_OK instead of RESULT_CANCELED.
                if (addMode) {
                    addMode = false;
                    getActivity().setResult(Activity.RESULT_OK);
                }

                if ((Boolean) newValue) {
                    preference.setTitle(R.string.config_alarm_enabled);
                } else {
                    preference.setTitle(R.string.config_alarm_disabled);
                }

                return true;
            }
        });

        if (!locationPreferences.getBoolean("alarm", true) && alarm.enabled) {
            // If the alarms are not enabled, disable the alarm in the
            // UI.
            // It will be re-enabled when the config is closed.
            alarmWasDisabled = true;
            // Only the in-memory copy and the switch change here. setChecked(false) writes through
            // to this alarm's preferences, which is why onDestroy restores the stored flag.
            alarm.enabled = false;
            enabledPreference.setChecked(false);
        }

        if (alarm.enabled) {
            enabledPreference.setTitle(R.string.config_alarm_enabled);
        } else {
            enabledPreference.setTitle(R.string.config_alarm_disabled);
        }

        Preference p = findPreference("start_end");
        p.setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_timelapse_white_24dp));
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                // Turning the time window on writes fixed start and end minutes. Turning it off
                // writes 0 to both, so start equals end.
                if ((Boolean) newValue) {
                    // On.
                    startPreference.setMinuteOfDay(420);
                    startPreference.persistValue();
                    endPreference.setMinuteOfDay(1380);
                    endPreference.persistValue();
                } else {
                    // Off.
                    startPreference.setMinuteOfDay(0);
                    startPreference.persistValue();
                    endPreference.setMinuteOfDay(0);
                    endPreference.persistValue();
                }

                // The schedule depends on the time window, so the alarm check is rescheduled after
                // every change of these time settings.
                AlarmUtil.scheduleCheck(getContext(), locationId, "AlarmFragment.startEnd");

                return true;
            }
        });

        startPreference = (TimeDialogPreference) findPreference("start");
        startPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                AlarmUtil.scheduleCheck(getContext(), locationId, "AlarmFragment.start");

                return true;
            }
        });

        endPreference = (TimeDialogPreference) findPreference("end");
        endPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                AlarmUtil.scheduleCheck(getContext(), locationId, "AlarmFragment.end");

                return true;
            }
        });

        sensitivityPreference = (ListPreference) findPreference("sensitivity");
        sensitivityPreference.setIcon(
                RainUtil.getTintedDrawable(getContext(), R.drawable.ic_brightness_medium_white_24dp));
        sensitivityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                // The list value is the preset index as a string, for example "2", which gives
                // intensity 40 and area 5f. Both are written straight into their own preferences
                // so the individual settings follow the preset.
                int level = Integer.parseInt((String) newValue);
                int intensity = SENSITIVITY_LEVELS[level];
                float area = SENSITIVITY_AREAS[level];

                intensityPreference.setValue(intensity);
                intensityPreference.persistValue();

                areaPreference.setValue(area);
                // The area preference is saved through saveValue, while the intensity one uses
                // persistValue.
                areaPreference.saveValue();

                updateSummaries(intensity, area);

                AlarmUtil.scheduleCheck(getContext(), locationId, "AlarmFragment.sensitivity");

                return true;
            }
        });

        findPreference("conditions_advanced")
                .setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_more_horiz_white_24dp));

        IntegerDialogPreference weekdaysPreference = (IntegerDialogPreference) findPreference("weekdays");
        weekdaysPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                // The summary is recomputed from the preference before the new value is stored, as
                // the listener runs first.
                WeekdaysPreferenceDialogFragment.updateSummary((IntegerDialogPreference) preference);

                return true;
            }
        });

        WeekdaysPreferenceDialogFragment.updateSummary(weekdaysPreference);

        p = findPreference("radius");
        p.setSummary(MapRadius.getRadiusText(getContext(), alarm.radius));

        intensityPreference = (IntegerDialogPreference) findPreference("intensityFrom");
        intensityPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                // Change listeners run before the new value is stored, so the new intensity comes
                // from newValue while the unchanged area is read from storage.
                int intensity = ((Integer) newValue).intValue();

                SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                updateSummaries(intensity, sp.getFloat("areaFrom", 0));

                return true;
            }
        });

        areaPreference = (FloatDialogPreference) findPreference("areaFrom");
        areaPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }


                // Mirror of the intensity listener: the new area comes from newValue and the
                // stored intensity is read back.
                float area = ((Float) newValue).floatValue();

                SharedPreferences sp = getPreferenceManager().getSharedPreferences();
                updateSummaries(sp.getInt("intensityFrom", 0), area);

                return true;
            }
        });

        // Initial summaries come from the loaded alarm rather than from the preferences.
        updateSummaries(alarm.intensityFrom, alarm.areaFrom);

        Preference notificationPreference = findPreference("notification");
        notificationPreference.setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.notification));
        notificationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                // The list value is used directly as an index into alarm_notification_entries;
                // values 1 to 3 are the modes that show a notification, so only they allow
                // choosing a color.
                int value = Integer.parseInt((String) newValue);
                final String[] notificationLabels = getResources()
                        .getStringArray(R.array.alarm_notification_entries);
                preference.setSummary(notificationLabels[value]);

                boolean enabled = value == 1
                        || value == 2
                        || value == 3;
                notificationColorPreference.setEnabled(enabled);

                return true;
            }
        });

        {
            final String[] notificationLabels = getResources().getStringArray(R.array.alarm_notification_entries);
            notificationPreference.setSummary(notificationLabels[alarm.notification]);
        }

        ListPreference vibrationPreference = (ListPreference) findPreference("vibration");
        vibrationPreference
                .setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_vibration_white_24dp));
        vibrationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                int value = Integer.parseInt((String) newValue);
                final String[] vibrationLabels = getResources().getStringArray(R.array.alarm_vibration_entries);
                // The list value indexes alarm_vibration_entries. Any non-zero choice is previewed
                // at once through RainUtil.vibratePattern.
                preference.setSummary(vibrationLabels[value]);

                if (value > 0) {
                    Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                    RainUtil.vibratePattern(vibrator, 4, value);
                }

                return true;
            }
        });

        {
            final String[] vibrationLabels = getResources().getStringArray(R.array.alarm_vibration_entries);
            vibrationPreference.setSummary(vibrationLabels[alarm.vibration]);
        }

        Preference soundPreference = findPreference("sound");
        soundPreference.setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_volume_up_white_24dp));
        soundPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded()) {
                    return false;
                }

                String sound = (String) newValue;

                // An empty string from the picker is treated as no sound: the summary reflects
                // silence and nothing is previewed.
                if (sound != null && sound.length() == 0) {
                    sound = null;
                }

                AlarmSoundDialogFragment.setSummaryForSound(preference, sound);

                // A new choice first cancels the previous preview, so two previews never overlap.
                stopSound();

                if (sound != null) {
                    final int volumeStream = DeviceInfo.getVolumeStream(locationPreferences);
                    final Context context = getContext();

                    if (sound.equals(SPEECH_URI_STRING)) {
                        // The preview speech uses the location name plus the current name summary,
                        // and fixed sample figures (8.6 and chance values 18 and 23) in the same
                        // template a real alarm uses.
                        String name = LocationUtil.getName(context, locationId) + " " + namePreference.getSummary();

                        final String text = context.getText(R.string.config_alarm_sound_tts_example).toString();

                        final String value = amountFormat.format(RainUtil.toUserUnits(context, 8.6f));
                        final String unitName = RainUtil.getUnitName(context, value);

                        String ttsText = String.format(context.getText(R.string.alarm_speechText).toString(), value,
                                unitName,
                                RainUtil.formatRainChance(context, 18.0),
                                RainUtil.formatRainChance(context, 23.0),
                                name, context.getString(R.string.app_name));
                        speech = TtsSpeaker.create();
                        // locationId is passed as the literal string "null" when absent, since the
                        // speaker takes it as text.
                        speech.speak(context, text + " " + ttsText, volumeStream, locationId == null ? "null" : locationId,
                                getString(R.string.language));
                    } else {
                        // getRingtone can return null for a URI it cannot resolve; the preview is
                        // then skipped silently.
                        ringtone = RingtoneManager.getRingtone(context, Uri.parse(sound));

                        if (ringtone != null) {
                            ringtone.setStreamType(volumeStream);
                            ringtone.play();
                        }
                    }
                }

                return true;
            }
        });

        AlarmSoundDialogFragment.setSummaryForSound(soundPreference, alarm.sound);

        // Opening the sound picker stops any running preview. Returning true marks the click as
        // handled.
        soundPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                stopSound();
                return true;
            }
        });

        notificationColorPreference = (IntegerDialogPreference) findPreference("notificationColor");
        notificationColorPreference
                .setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_color_lens_white_24dp));

        boolean enabled = alarm.notification == 1
                || alarm.notification == 2
                || alarm.notification == 3;
        notificationColorPreference.setEnabled(enabled);

        // A new alarm starts as RESULT_CANCELED and only becomes RESULT_OK once confirmed through
        // the enabled switch; an existing alarm reports RESULT_OK right away.
        getActivity().setResult(addMode ? Activity.RESULT_CANCELED : Activity.RESULT_OK);

        p = findPreference("test_placeholder");

        p.setIcon(RainUtil.getTintedDrawable(getContext(), R.drawable.ic_playlist_add_check_white_24dp));
    }

    /**
     * Cleanup when the screen goes away: previews stop, and an unconfirmed new alarm is deleted.
     * Otherwise an alarm disabled only for display is re-enabled and the alarm check is
     * rescheduled. Alarms for the location are cancelled in every case through CancelAlarmsTask.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        stopSound();

        if (addMode) {
            alarmStorage.removeAlarm(alarmId);
        } else {
            if (alarmWasDisabled) {
                // The alarm may already have been removed, for example by the delete menu entry.
                // getAlarm then throws, and there is nothing to restore.
                try {
                    AlarmPrefs.AlarmData alarm = alarmStorage.getAlarm(alarmId);
                    if (!alarm.enabled) {
                        alarm.enabled = true;
                        alarmStorage.save(alarm, false);
                    }
                } catch (IllegalStateException exc) {
                    // The alarm could not be found.
                }
            }

            // A null location id gets an extra location service check before rescheduling.
            if (locationId == null) {
                LocationUtil.checkLocationService(getContext(), "AlarmFragment.onDestroy");
            }

            AlarmUtil.scheduleCheck(getContext(), locationId, "AlarmFragment.onDestroy");
        }

        new CancelAlarmsTask(getContext(), locationId).cancelAlarms(new Void[0]);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Deleting removes the stored alarm right away. For a new alarm it also clears
            // addMode, so onDestroy does not try to remove it again, and reports RESULT_CANCELED.
            case 6:
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "delete");
                analytics.logEvent("menu", bundle);

                alarmStorage.removeAlarm(alarmId);

                if (addMode) {
                    addMode = false;
                    getActivity().setResult(Activity.RESULT_CANCELED);
                }

                activity.finish();
                return true;

            // Same action as the test placeholder entry handled in onPreferenceStartScreen.
            case 11:
                bundle = new Bundle();
                bundle.putString("item_id", "test");
                analytics.logEvent("menu", bundle);

                testAlarm();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the dialog fragment to show by preference key and logs each opening. Each dialog
     * gets the key as an argument and this fragment as target, so it can find and update the
     * preference. The tag is the support library's preference dialog tag. Returning false for
     * other keys leaves them to the default dialog handling.
     */
    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat preferenceFragmentCompat,
                                             Preference preference) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "alarm_" + preference.getKey());
        analytics.logEvent("dialog", bundle);

        if (preference.getKey().equals("start") || preference.getKey().equals("end")) {
            DialogFragment f = new TimePreferenceDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("intensityFrom")) {
            DialogFragment dialogFragment = new IntegerPreferenceDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());

            // Reads the notification style from the global preferences (null location id). Style
            // "0" uses a range of 0 to 9 in steps of 1 with a divisor of 0.1, while any other
            // style uses 0 to 90 in steps of 10 and no divisor.
            boolean plainStyle = LocationHelper.getPreferences(getContext(), null)
                    .getString("notificationStyle", "0")
                    .equals("0");

            if (plainStyle) {
                args.putInt("start", 0);
                args.putInt("end", 9);
                args.putInt("step", 1);
                args.putBoolean("from", true);
                args.putDouble("divisor", .1);
            } else {
                args.putInt("start", 0);
                args.putInt("end", 90);
                args.putInt("step", 10);
                args.putBoolean("from", true);
            }

            dialogFragment.setArguments(args);

            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        } else if (preference.getKey().equals("areaFrom")) {
            DialogFragment f = new AreaDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("weekdays")) {
            DialogFragment f = new WeekdaysPreferenceDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            args.putInt("icon", R.drawable.ic_date_range_white_24dp);
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("sound")) {
            DialogFragment f = new AlarmSoundDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        } else if (preference.getKey().equals("notificationColor")) {
            DialogFragment f = new NotificationColorDialogFragment();
            Bundle args = new Bundle(1);
            args.putString("key", preference.getKey());
            f.setArguments(args);

            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Nested screens are used as buttons for two keys: the test placeholder runs testAlarm, and
     * radius opens MapRadius with request code 9, whose result reaches onActivityResult. Any other
     * screen is opened in place.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat,
                                           PreferenceScreen preferenceScreen) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "alarm_" + preferenceScreen.getKey());
        analytics.logEvent("preferenceStart", bundle);

        if (preferenceScreen.getKey() != null) {
            if (preferenceScreen.getKey().equals("test_placeholder")) {
                testAlarm();
                return true;
            }
            if (preferenceScreen.getKey().equals("radius")) {
                AlarmPrefs.AlarmData alarm = alarmStorage.getAlarm(alarmId);

                Intent intent = new Intent(getContext(), MapRadius.class);
                intent.putExtra("locationId", locationId);
                intent.putExtra("radius", alarm.radius);

                startActivityForResult(intent, 9);
                return true;
            }
        }

        // The current screen is pushed onto the activity's stack before it is replaced, so the
        // activity can return to it.
        activity.pushScreen(getPreferenceScreen());
        preferenceFragmentCompat.setPreferenceScreen(preferenceScreen);
        return true;
    }
}
