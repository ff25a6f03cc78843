/*
 * Opens each settings screen through SimplePreferenceFragmentActivity,
 * InvisiblePreferenceFragmentActivity or WidgetThemeFragmentActivity, using a hand-built intent
 * that names the fragment class in its extras. It then clicks preferences, dialog buttons, list
 * rows and menu items, and checks summaries, titles and the SharedPreferences files that get
 * written. A screen opened from another screen is reached through follow, which builds the last
 * started intent as Android would launch it. The helpers idle the main looper after each step so
 * that posted dialog and preference updates have run before any assertion. The files read are
 * MRain for the main data, MRainX_ plus an id per location, an _alarm plus number suffix per
 * alarm, and MRain_ plus a widget id.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.config.SimplePreferenceFragmentActivity;
import de.syrero.android.core.config.StringDialogPreference;
import de.syrero.rain.TestServer;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.util.AlarmPrefs;
import de.syrero.rain.usa.config.FakePlacePicker;
import de.syrero.rain.usa.config.MapMaps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens, each opened through the app's own host with the intent the app sends:
 * its preferences show their summaries, and a change made through the screen lands in the
 * preferences file the code reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	/**
	 * The application context, set in setUp before every test.
	 */
	Context context;

	@Before
	public void setUp() {
		TestServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs every task queued on the main looper; called after each interaction so that listeners
	 * and dialogs have done their work.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the activity with the given intent, takes it through setup and idles, so its fragment
	 * and preferences exist when it returns.
	 */
	static <A extends Activity> A start(Class<A> host, Intent intent) {
		A activity = Robolectric.buildActivity(host, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Looks the preference up in the fragment tagged Main; a screen without such a fragment, or
	 * with a fragment of another type, throws.
	 */
	static Preference find(Activity activity, String key) {
		return ((PreferenceFragmentCompat) ((FragmentActivity) activity).getSupportFragmentManager()
				.findFragmentByTag("Main")).findPreference(key);
	}

	/** Clicks a preference and returns the dialog it shows. */
	static Dialog open(Preference preference) {
		// Returns the latest dialog Robolectric saw, which may be an earlier one if the click
		// shows none.
		preference.performClick();
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks the view with the platform id button1, the positive button, then idles.
	 */
	static void ok(Dialog dialog) {
		dialog.findViewById(android.R.id.button1).performClick();
		idle();
	}

	/**
	 * Clicks the list row at the given position with a null view; this works only for support
	 * AlertDialogs that show a list.
	 */
	static void choose(Dialog dialog, int item) {
		((AlertDialog) dialog).getListView().performItemClick(null, item, item);
		idle();
	}

	/**
	 * Opens the named file in private mode; tests write fixtures into it directly and read results
	 * back from it.
	 */
	SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Starts the activity the given one has started last, as Android would. */
	static SimplePreferenceFragmentActivity follow(Activity from) {
		// Always builds a SimplePreferenceFragmentActivity, whatever class the started intent
		// names.
		return start(SimplePreferenceFragmentActivity.class, shadowOf(from).getNextStartedActivity());
	}

	/** The intent MainCore.openSettings sends. */
	Intent settingsIntent() {
		// The fragment is passed both as a class object and as its name, and realWidgetId is -1.
		Intent intent = new Intent(context, SimplePreferenceFragmentActivity.class);
		intent.putExtra("class", RainConfigureFragment.class);
		intent.putExtra("className", RainConfigureFragment.class.getName());
		intent.putExtra("realWidgetId", -1);
		return intent;
	}

	@Test
	public void mainSettingsShowsSummariesAndStoresAChoice() {
		Activity activity = start(SimplePreferenceFragmentActivity.class, settingsIntent());

		// These expected summaries are English texts: Miles and 4 are what the screen shows before
		// any choice is made.
		assertEquals("Settings", activity.getTitle().toString());
		Preference units = find(activity, "units2");
		assertEquals("Miles", units.getSummary().toString());
		assertEquals("4", find(activity, "animationLength").getSummary().toString());

		// Choosing row 0 stores the string 0 under units2 in MRain and changes the summary to the
		// first units entry.
		choose(open(units), 0);

		assertEquals("0", prefs("MRain").getString("units2", null));
		assertEquals(context.getResources().getStringArray(AppResources.ArrayRes.units_entries)[0],
				units.getSummary().toString());
	}

	@Test
	public void locationListOpensALocationAndRemovesIt() {
		// Location 2 is put into the main file's locations set and named in its own file before
		// the screen opens, so the list shows a preference keyed 2 with the title Home.
		prefs("MRain").edit().putStringSet("locations", Collections.singleton("2")).commit();
		prefs("MRainX_2").edit().putString("name", "Home").commit();
		Activity settings = start(SimplePreferenceFragmentActivity.class, settingsIntent());
		find(settings, "locations").performClick();
		Activity list = follow(settings);

		assertEquals("Home", find(list, "2").getTitle().toString());

		find(list, "2").performClick();
		Activity location = follow(list);
		assertEquals("Home", location.getTitle().toString());
		assertEquals("Home", find(location, "name").getSummary().toString());

		// The menu item with id 6 on the location screen removes the location: the screen finishes
		// and 2 leaves the locations set.
		shadowOf(location).clickMenuItem(6);
		idle();

		assertTrue(location.isFinishing());
		assertFalse(prefs("MRain").getStringSet("locations", null).contains("2"));
	}

	@Test
	public void newLocationFromTheMapIsListedNamedAndGetsDefaultAlarms() {
		Intent intent = new Intent(context, SimplePreferenceFragmentActivity.class);
		intent.putExtra("class", LocationsPreferenceFragment.class);
		intent.putExtra("className", LocationsPreferenceFragment.class.getName());
		Activity list = start(SimplePreferenceFragmentActivity.class, intent);
		// The menu item with id 10 on the list starts a new-location screen.
		shadowOf(list).clickMenuItem(10);
		Activity location = follow(list);

		// The place picker stand-in cannot start, so the screen falls back to the map.
		Intent pickerIntent = shadowOf(location).getNextStartedActivity();
		ShadowActivity picker = shadowOf(Robolectric.buildActivity(FakePlacePicker.class, pickerIntent).setup().get());
		// The picker's result is fed back unchanged, and the location screen then starts MapMaps;
		// the test answers that with RESULT_OK and the coordinates as string extras.
		shadowOf(location).receiveResult(pickerIntent, picker.getResultCode(), picker.getResultIntent());
		idle();
		Intent mapIntent = shadowOf(location).getNextStartedActivity();
		assertEquals(MapMaps.class.getName(), mapIntent.getComponent().getClassName());
		shadowOf(location).receiveResult(mapIntent, Activity.RESULT_OK,
				new Intent().putExtra("latitude_new", "40.7").putExtra("longitude_new", "-74.0"));
		idle();

		// The new location gets id 1, its latitude is stored as the string that was sent, and
		// alarms with ids 1 and 2 are created for it.
		assertTrue(prefs("MRain").getStringSet("locations", null).contains("1"));
		assertEquals("40.7", prefs("MRainX_1").getString("latitude_new", null));
		assertArrayEquals(new int[] {1, 2}, new AlarmPrefs(context, "1").getAlarmIds());
		Preference name = find(location, "name");
		assertEquals("Unnamed location", name.getSummary().toString());

		// The name dialog's field uses the platform id edit; ok saves the name, and the summary
		// and the screen title follow it.
		Dialog dialog = open(name);
		((EditText) dialog.findViewById(android.R.id.edit)).setText("Garden");
		ok(dialog);

		assertEquals("Garden", prefs("MRainX_1").getString("name", null));
		assertEquals("Garden", name.getSummary().toString());
		assertEquals("Garden", location.getTitle().toString());
	}

	/** The main location's default alarms, as MainCore adds them on the first start. */
	Activity alarmList() {
		// Adds the main location's default alarms before settings open, so the list has alarm_1
		// and alarm_2.
		new AlarmPrefs(context, null).addDefaults();
		Activity settings = start(SimplePreferenceFragmentActivity.class, settingsIntent());
		find(settings, "alarms").performClick();
		return follow(settings);
	}

	@Test
	public void alarmListAddsOpensReordersAndDeletes() {
		Activity list = alarmList();
		// Titles are numbered by position; alarm 1 starts off and alarm 2 starts on.
		assertEquals("1. Heavy rain", find(list, "alarm_1").getTitle().toString());
		assertEquals("2. Rain nearby", find(list, "alarm_2").getTitle().toString());
		assertEquals("Alarm off", find(list, "alarm_1").getSummary().toString());
		assertEquals("Alarm on", find(list, "alarm_2").getSummary().toString());

		// add: the editor opens on a new alarm, which the enabled switch confirms
		shadowOf(list).clickMenuItem(10);
		Intent addIntent = shadowOf(list).getNextStartedActivity();
		ActivityController<SimplePreferenceFragmentActivity> add =
				Robolectric.buildActivity(SimplePreferenceFragmentActivity.class, addIntent).setup();
		idle();
		find(add.get(), "enabled").performClick();
		idle();
		assertEquals(Activity.RESULT_OK, shadowOf(add.get()).getResultCode());
		add.pause().stop().destroy();
		shadowOf(list).receiveResult(addIntent, Activity.RESULT_OK, null);
		idle();
		assertEquals("3. Alarm", find(list, "alarm_3").getTitle().toString());

		// reorder: the second alarm dragged above the first is stored under id 1
		shadowOf(list).clickMenuItem(11);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		RecyclerView recycler = dialog.findViewById(AppResources.ViewIds.recycler);
		WeekdayConfig config = (WeekdayConfig) ((FragmentActivity) list).getSupportFragmentManager()
				.findFragmentByTag("AlarmsReorderDialogFragment");
		config.new ItemMoveCallback((WeekdayConfig.ReorderAdapter) recycler.getAdapter()).onMove(recycler,
				recycler.findViewHolderForAdapterPosition(1), recycler.findViewHolderForAdapterPosition(0));
		// After ok, the alarms are stored by their new order, so Rain nearby is now under id 1.
		ok(dialog);
		assertEquals("Rain nearby", new AlarmPrefs(context, null).getAlarm(1).name);
		assertEquals("1. Rain nearby", find(list, "alarm_1").getTitle().toString());

		// edit, then delete from the editor
		find(list, "alarm_2").performClick();
		// alarm_2 now opens Heavy rain; the menu item with id 6 deletes it, and the remaining ids
		// are 1 and 3, not renumbered.
		Activity editor = follow(list);
		assertEquals("Heavy rain", editor.getTitle().toString());
		shadowOf(editor).clickMenuItem(6);
		idle();
		assertTrue(editor.isFinishing());
		assertArrayEquals(new int[] {1, 3}, new AlarmPrefs(context, null).getAlarmIds());
	}

	/** The editor on the main location's second default alarm, with the extras the alarm list sends. */
	Activity alarmEditor() {
		new AlarmPrefs(context, null).addDefaults();
		// Carries the extras the alarm list sends: a null locationId for the main location,
		// alarmId 2 and a from value.
		Intent intent = new Intent(context, SimplePreferenceFragmentActivity.class);
		intent.putExtra("class", AlarmFragment.class);
		intent.putExtra("className", AlarmFragment.class.getName());
		intent.putExtra("locationId", (String) null);
		intent.putExtra("alarmId", 2);
		intent.putExtra("from", "onPreferenceStartScreen 2");
		return start(SimplePreferenceFragmentActivity.class, intent);
	}

	@Test
	public void alarmEditorShowsItsSettingsAndStoresWeekdaysSensitivityAndTimeWindow() {
		Activity editor = alarmEditor();
		SharedPreferences alarm = prefs("MRain_alarm2");
		assertEquals("Rain nearby", find(editor, "name").getSummary().toString());
		assertEquals("High-priority notification", find(editor, "notification").getSummary().toString());
		assertEquals("Short pulses", find(editor, "vibration").getSummary().toString());
		assertEquals("None", find(editor, "sound").getSummary().toString());
		Preference weekdays = find(editor, "weekdays");
		assertEquals("Every day", weekdays.getSummary().toString());
		Preference sensitivity = find(editor, "sensitivity");
		assertEquals("High: any rain", sensitivity.getSummary().toString());

		// rows start with the locale's first day, Sunday here: leave out Sunday and Saturday
		Dialog dialog = open(weekdays);
		// Rows 0 and 6 are Sunday and Saturday here; unticking them leaves the mask 0b1111100,
		// with bit 6 for Monday down to bit 2 for Friday.
		choose(dialog, 0);
		choose(dialog, 6);
		ok(dialog);
		assertEquals(0b1111100, alarm.getInt("weekdays", -1));
		assertEquals("Mon, Tue, Wed, Thu, Fri", weekdays.getSummary().toString());

		// Sensitivity row 2 writes intensityFrom 40 and areaFrom 5 into the alarm's file.
		choose(open(sensitivity), 2);
		assertEquals(40, alarm.getInt("intensityFrom", -1));
		assertEquals(5f, alarm.getFloat("areaFrom", -1), 0f);
		assertEquals("Low: heavy rain only", sensitivity.getSummary().toString());

		// Clicking start_end with no time chosen stores 0 for both start and end.
		find(editor, "start_end").performClick();
		idle();
		assertEquals(0, alarm.getInt("start", -1));
		assertEquals(0, alarm.getInt("end", -1));
	}

	@Test
	public void alarmEditorPreviewsVibrationSoundAndSpeechAndSendsATestAlarm() {
		Activity editor = alarmEditor();
		SharedPreferences alarm = prefs("MRain_alarm2");

		// Choosing vibration row 2 stores the string 2 and starts a preview vibration at once.
		choose(open(find(editor, "vibration")), 2);
		assertEquals("2", alarm.getString("vibration", null));
		assertTrue(shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

		Preference sound = find(editor, "sound");
		choose(open(sound), 2);
		// Row 2 of the sound list is the horn, which is stored as its URI string.
		assertEquals(AlarmSoundDialogFragment.getHornSoundUri(context), alarm.getString("sound", null));
		assertEquals("Horn", sound.getSummary().toString());
		// (Robolectric's RingtoneManager gives no Ringtone, so the sound preview itself is skipped.)

		// Spoken text is a licensed item, greyed out here: this part begins behind the licence
		// check, with the value the dialog stores for that item.
		((StringDialogPreference) sound).setValue(AlarmFragment.SPEECH_URI_STRING);
		((StringDialogPreference) sound).persistValue();
		// The TextToSpeech engine is only used after onInit, so success is reported by hand before
		// the spoken preview is checked.
		idle();
		assertEquals("Spoken text", sound.getSummary().toString());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS); // the engine is ready
		idle();
		assertTrue(tts.getLastSpokenText().startsWith("This is how an alarm sounds:"));

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// Clears earlier service starts so that the next started service is the one this
		// preference sends.
		app.clearStartedServices();
		find(editor, "test_placeholder").performClick();
		Intent test = app.getNextStartedService();
		// The action is alarm_ followed by the location id, null for the main location; the extras
		// carry the alarm id, the sound URI, a speech text naming the alarm and vibration pattern
		// 2.
		assertEquals("alarm_null", test.getAction());
		assertEquals(2, test.getIntExtra("alarmId", -1));
		assertEquals(AlarmFragment.SPEECH_URI_STRING, test.getStringExtra("soundUri"));
		assertTrue(test.getStringExtra("speechText").contains("Rain nearby"));
		assertEquals(2, test.getIntExtra("vibPattern", -1));
	}

	/** Location 1 with its default alarms. */
	void location1() {
		prefs("MRain").edit().putStringSet("locations", Collections.singleton("1")).commit();
		prefs("MRainX_1").edit().putString("name", "Home").commit();
		new AlarmPrefs(context, "1").addDefaults();
	}

	/** The intent the alarm notification's action (and, for snooze, the map menu) sends. */
	Intent notificationIntent(String action, Class<?> fragment) {
		// The action is the given name with the suffix _1 for location 1, and
		// FLAG_ACTIVITY_NEW_TASK is added.
		Intent intent = new Intent(action + "_1", null, context, InvisiblePreferenceFragmentActivity.class);
		intent.putExtra("class", fragment);
		intent.putExtra("className", fragment.getName());
		intent.putExtra("locationId", "1");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Test
	public void snoozeOpensAsADialogAndSnoozesTheLocationsAlarms() {
		location1();
		Activity activity = start(InvisiblePreferenceFragmentActivity.class, notificationIntent("snooze", SnoozePreferenceFragment.class));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		NumberPicker picker = dialog.findViewById(AppResources.ViewIds.picker);
		// The picker starts on For 1 hour. setValue does not call the change listener, so the
		// listener is called by hand with old value 1 and new value 2.
		assertEquals("For 1 hour", picker.getDisplayedValues()[picker.getValue()]);
		picker.setValue(2);
		shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 2);
		// now is taken just before ok, and the stored end time is checked to within one minute of
		// two hours later.
		long now = System.currentTimeMillis();
		ok(dialog);

		SharedPreferences location = prefs("MRainX_1");
		// Snoozing turns off only location 1's alarm flag; the main file's alarm flag stays true.
		assertFalse(location.getBoolean("alarm", true));
		assertEquals(now + 2 * 60 * 60 * 1000, location.getLong("alarmsDisabledTime", 0), 60 * 1000);
		assertTrue(prefs("MRain").getBoolean("alarm", true));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sensitivityFromTheNotificationChangesThatAlarm() {
		location1();
		Intent intent = notificationIntent("sensitivity", SensitivityPreferenceFragment.class);
		intent.putExtra("alarmId", 2);
		Activity activity = start(InvisiblePreferenceFragmentActivity.class, intent);

		// Row 1 changes only alarm 2 of location 1, to intensityFrom 30 and areaFrom 2.5; alarm 1
		// keeps 70, and the location stores sensitivity 1.
		choose(ShadowDialog.getLatestDialog(), 1);

		SharedPreferences alarm = prefs("MRainX_1_alarm2");
		assertEquals(30, alarm.getInt("intensityFrom", -1));
		assertEquals(2.5f, alarm.getFloat("areaFrom", -1), 0f);
		assertEquals(70, prefs("MRainX_1_alarm1").getInt("intensityFrom", -1));
		assertEquals("1", prefs("MRainX_1").getString("sensitivity", null));
		assertTrue(activity.isFinishing());
	}

	/**
	 * Binds the id to RainAppWidgetProvider in the shadow AppWidgetManager, so the widget list and
	 * the configure screen find the widget.
	 */
	void bindWidget(int id) {
		shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(id,
				new ComponentName(context, RainAppWidgetProvider.class));
	}

	@Test
	public void widgetListShowsEachWidgetsThemeAndStoresANewBackground() {
		bindWidget(5);
		Activity settings = start(SimplePreferenceFragmentActivity.class, settingsIntent());
		find(settings, "widgets_placeholder2").performClick();
		Activity list = follow(settings);
		Preference widget = find(list, "widget_5");
		assertEquals("Widget 5", widget.getTitle().toString());
		// With no theme stored, the summary shows Dark blue; picking background row 0 stores 0 in
		// MRain_5 and the summary changes to Black.
		assertEquals("Wide widget: Material, Dark blue", widget.getSummary().toString());

		Dialog dialog = open(widget);
		Spinner background = dialog.findViewById(AppResources.ViewIds.bg);
		background.setSelection(0);
		idle();
		ok(dialog);

		assertEquals(0, prefs("MRain_5").getInt("widgetTheme_bg", -1));
		assertEquals("Wide widget: Material, Black", widget.getSummary().toString());
	}

	@Test
	public void widgetConfigureActivityStoresTheThemeAndAnswersWithTheWidgetId() {
		bindWidget(7);
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		intent.setClass(context, WidgetThemeFragmentActivity.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		Activity activity = start(WidgetThemeFragmentActivity.class, intent);

		Dialog dialog = ShadowDialog.getLatestDialog();
		Spinner type = dialog.findViewById(AppResources.ViewIds.type);
		// Type row 1 is stored as widget type 2, so the spinner position and the stored value
		// differ.
		type.setSelection(1);
		idle();
		ok(dialog);

		assertEquals(2, prefs("MRain_7").getInt("widgetTheme_type", -1));
		assertTrue(activity.isFinishing());
		// The configure activity must finish with RESULT_OK and hand the widget id back in
		// EXTRA_APPWIDGET_ID.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(7, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}
}
