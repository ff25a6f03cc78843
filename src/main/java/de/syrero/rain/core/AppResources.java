/*
 * Sorts generated resource ids into nested holder classes, one per group, so callers write
 * AppResources.Strings.app_name or AppResources.Raw.horn instead of the R class path. Every nested
 * class holds only static final int fields set from R fields, with no method, no shared state and
 * no required call order. Most holders match one resource type, but LayoutRes holds xml ids and
 * ArrayIds holds a raw id, while DimenRes and Dimens carry the same dimension id under the same
 * field name. Renaming or deleting a resource breaks compilation on its line here until that line
 * is changed, and adding a resource adds nothing here by itself.
 */
package de.syrero.rain.core;

/**
 * The app's resources by group, for code that names them by group rather than by resource type.
 * Each constant is the R value of the same name.
 */
public final class AppResources {

	/**
	 * Holds string ids, not text: each value is an int that must go through Context.getString or
	 * Resources.getString before use, though TextView.setText(int) accepts it directly. Any
	 * placeholders live in the string resource itself, so the count and types of format arguments
	 * are only checked at run time, when the string is formatted. Whether a field here is inlined
	 * at compile time follows from whether its R field is itself a constant.
	 */
	public static final class Strings {
		public static final int alarm_dismiss = R.string.alarm_dismiss;
		public static final int alarm_notificationValueText2 = R.string.alarm_notificationValueText2;
		public static final int alarm_notificationValueTicker = R.string.alarm_notificationValueTicker;
		/**
		 * The entries ending in Zero sit next to their base names (Ticker, Title2, speechText) but
		 * are distinct resources with their own ids; Android never falls back from one name to
		 * another, so each must exist in the resources.
		 */
		public static final int alarm_notificationValueTickerZero = R.string.alarm_notificationValueTickerZero;
		public static final int alarm_notificationValueTitle2 = R.string.alarm_notificationValueTitle2;
		public static final int alarm_notificationValueTitle2Zero = R.string.alarm_notificationValueTitle2Zero;
		public static final int alarm_snooze = R.string.alarm_snooze;
		public static final int alarm_speechText = R.string.alarm_speechText;
		public static final int alarm_speechTextZero = R.string.alarm_speechTextZero;
		/**
		 * app_name and app_name_plus are two separate string resources; the field names alone pick
		 * one, nothing here chooses between them.
		 */
		public static final int app_name = R.string.app_name;
		public static final int app_name_plus = R.string.app_name_plus;
		public static final int config_alarm = R.string.config_alarm;
		public static final int config_alarm_close = R.string.config_alarm_close;
		public static final int config_alarm_disabled = R.string.config_alarm_disabled;
		public static final int config_alarm_enabled = R.string.config_alarm_enabled;
		public static final int config_alarm_heavy = R.string.config_alarm_heavy;
		public static final int config_alarm_notification = R.string.config_alarm_notification;
		public static final int config_alarm_radiusValue = R.string.config_alarm_radiusValue;
		public static final int config_alarm_sensitivityShort = R.string.config_alarm_sensitivityShort;
		public static final int config_alarm_snoozeAll = R.string.config_alarm_snoozeAll;
		/**
		 * These snooze entries are plain string ids, not a plurals resource, so Android's quantity
		 * rules play no part in choosing between _1 and _X; a caller picks the field itself.
		 */
		public static final int config_alarm_snooze_1 = R.string.config_alarm_snooze_1;
		public static final int config_alarm_snooze_X = R.string.config_alarm_snooze_X;
		public static final int config_alarm_snooze_off = R.string.config_alarm_snooze_off;
		public static final int config_alarm_snooze_today = R.string.config_alarm_snooze_today;
		public static final int config_alarm_sound = R.string.config_alarm_sound;
		public static final int config_alarm_soundDevice = R.string.config_alarm_soundDevice;
		public static final int config_alarm_soundRingtone = R.string.config_alarm_soundRingtone;
		/**
		 * variant03 and variant3 are different names, different fields and different resources
		 * despite the shared digit; deleting either resource breaks only its own line.
		 */
		public static final int config_alarm_sound_variant00 = R.string.config_alarm_sound_variant00;
		public static final int config_alarm_sound_variant01 = R.string.config_alarm_sound_variant01;
		public static final int config_alarm_sound_variant02 = R.string.config_alarm_sound_variant02;
		public static final int config_alarm_sound_variant03 = R.string.config_alarm_sound_variant03;
		public static final int config_alarm_sound_variant3 = R.string.config_alarm_sound_variant3;
		public static final int config_alarm_valueCustom = R.string.config_alarm_valueCustom;
		public static final int config_alarm_valueNone = R.string.config_alarm_valueNone;
		public static final int config_alarm_wakeAll = R.string.config_alarm_wakeAll;
		public static final int config_alarms = R.string.config_alarms;
		public static final int config_alarms_priority = R.string.config_alarms_priority;
		public static final int config_location_additional = R.string.config_location_additional;
		public static final int config_location_noname = R.string.config_location_noname;
		public static final int config_map = R.string.config_map;
		public static final int config_radius_small = R.string.config_radius_small;
		public static final int config_sectorValue = R.string.config_sectorValue;
		public static final int config_sectorValueFull = R.string.config_sectorValueFull;
		public static final int config_widget = R.string.config_widget;
		public static final int config_widgetName = R.string.config_widgetName;
		public static final int config_widgetNone = R.string.config_widgetNone;
		/**
		 * The two widget summaries are separate strings, one per name suffix, with no shared
		 * format between them.
		 */
		public static final int config_widgetSummary1x1 = R.string.config_widgetSummary1x1;
		public static final int config_widgetSummary2x1 = R.string.config_widgetSummary2x1;
		/**
		 * Ten widget theme strings follow, each a separate resource; a new theme string needs its
		 * own line here to be reachable through this holder.
		 */
		public static final int config_widgetTheme_black = R.string.config_widgetTheme_black;
		public static final int config_widgetTheme_classic = R.string.config_widgetTheme_classic;
		public static final int config_widgetTheme_compact = R.string.config_widgetTheme_compact;
		public static final int config_widgetTheme_darkblue = R.string.config_widgetTheme_darkblue;
		public static final int config_widgetTheme_holo = R.string.config_widgetTheme_holo;
		public static final int config_widgetTheme_lightblue = R.string.config_widgetTheme_lightblue;
		public static final int config_widgetTheme_material = R.string.config_widgetTheme_material;
		public static final int config_widgetTheme_transparentBlack = R.string.config_widgetTheme_transparentBlack;
		public static final int config_widgetTheme_transparentWhite = R.string.config_widgetTheme_transparentWhite;
		public static final int config_widgetTheme_white = R.string.config_widgetTheme_white;
		public static final int config_widgets = R.string.config_widgets;
		public static final int config_widgetsRadius = R.string.config_widgetsRadius;
		/**
		 * The diagnose strings do not form complete pairs: alarm_received, connectivity_server and
		 * coverage_ooo have both an _error and a _resolve entry, coverage_oor has only _resolve,
		 * and the gcm, location, time and update names have only _error.
		 */
		public static final int diagnose_alarm_allEnabled_error = R.string.diagnose_alarm_allEnabled_error;
		public static final int diagnose_alarm_enabled_error = R.string.diagnose_alarm_enabled_error;
		public static final int diagnose_alarm_none_error = R.string.diagnose_alarm_none_error;
		public static final int diagnose_alarm_received_error = R.string.diagnose_alarm_received_error;
		public static final int diagnose_alarm_received_resolve = R.string.diagnose_alarm_received_resolve;
		public static final int diagnose_connectivity_server_error = R.string.diagnose_connectivity_server_error;
		public static final int diagnose_connectivity_server_resolve = R.string.diagnose_connectivity_server_resolve;
		public static final int diagnose_coverage_ooo_error = R.string.diagnose_coverage_ooo_error;
		public static final int diagnose_coverage_ooo_resolve = R.string.diagnose_coverage_ooo_resolve;
		public static final int diagnose_coverage_oor_resolve = R.string.diagnose_coverage_oor_resolve;
		public static final int diagnose_gcm_allowed_error = R.string.diagnose_gcm_allowed_error;
		public static final int diagnose_gcm_received_error = R.string.diagnose_gcm_received_error;
		public static final int diagnose_gcm_regId_error = R.string.diagnose_gcm_regId_error;
		public static final int diagnose_location_automatic_error = R.string.diagnose_location_automatic_error;
		public static final int diagnose_location_fresh_error = R.string.diagnose_location_fresh_error;
		public static final int diagnose_location_gps_error = R.string.diagnose_location_gps_error;
		public static final int diagnose_location_network_error = R.string.diagnose_location_network_error;
		public static final int diagnose_location_permission_error = R.string.diagnose_location_permission_error;
		public static final int diagnose_location_valid_error = R.string.diagnose_location_valid_error;
		public static final int diagnose_time_error = R.string.diagnose_time_error;
		public static final int diagnose_update_error = R.string.diagnose_update_error;
		public static final int disclaimer = R.string.disclaimer;
		public static final int gcm_problem = R.string.gcm_problem;
		public static final int googleAnalyticsHint = R.string.googleAnalyticsHint;
		public static final int help_aboutText = R.string.help_aboutText;
		public static final int help_diagnosticData = R.string.help_diagnosticData;
		public static final int help_diagnosticMessage = R.string.help_diagnosticMessage;
		public static final int help_noti2 = R.string.help_noti2;
		public static final int help_noti2slash = R.string.help_noti2slash;
		public static final int help_widgetGenerally = R.string.help_widgetGenerally;
		public static final int language = R.string.language;
		public static final int main_advice = R.string.main_advice;
		public static final int main_disclaimer = R.string.main_disclaimer;
		public static final int main_externalStorageHint = R.string.main_externalStorageHint;
		public static final int main_feedback = R.string.main_feedback;
		public static final int main_howto = R.string.main_howto;
		public static final int main_howto_general = R.string.main_howto_general;
		public static final int main_loadException = R.string.main_loadException;
		public static final int main_loading = R.string.main_loading;
		public static final int main_menu_settings = R.string.main_menu_settings;
		public static final int main_notAvailable = R.string.main_notAvailable;
		public static final int main_privacyPolicy = R.string.main_privacyPolicy;
		/**
		 * main_privacyPolicyHint2 and its _plus twin are independent resources, like app_name and
		 * play_basic with their own _plus entries.
		 */
		public static final int main_privacyPolicyHint2 = R.string.main_privacyPolicyHint2;
		public static final int main_privacyPolicyHint2_plus = R.string.main_privacyPolicyHint2_plus;
		public static final int menu_default_dialog = R.string.menu_default_dialog;
		public static final int moreApps = R.string.moreApps;
		public static final int play_basic = R.string.play_basic;
		public static final int play_plus = R.string.play_plus;
		public static final int server_ooo = R.string.server_ooo;
		public static final int settings_menu_add = R.string.settings_menu_add;
		public static final int settings_menu_default = R.string.settings_menu_default;
		public static final int strength_2 = R.string.strength_2;
		/**
		 * unitLong_ carries three forms each for km, miles and percent, plus unitLong_10 outside
		 * that pattern; the shorter unit_ set has only km and miles and no percent entry.
		 */
		public static final int unitLong_10 = R.string.unitLong_10;
		public static final int unitLong_km = R.string.unitLong_km;
		public static final int unitLong_km2 = R.string.unitLong_km2;
		public static final int unitLong_km3 = R.string.unitLong_km3;
		public static final int unitLong_miles = R.string.unitLong_miles;
		public static final int unitLong_miles2 = R.string.unitLong_miles2;
		public static final int unitLong_miles3 = R.string.unitLong_miles3;
		public static final int unitLong_percent = R.string.unitLong_percent;
		public static final int unitLong_percent2 = R.string.unitLong_percent2;
		public static final int unitLong_percent3 = R.string.unitLong_percent3;
		public static final int unit_km = R.string.unit_km;
		public static final int unit_miles = R.string.unit_miles;
	}

	/**
	 * Layout ids, for LayoutInflater.inflate or any API that takes a layout resource. The names
	 * recycler and help_diagnose also appear in ViewIds, but a layout and an id are different
	 * resource types with different values, so one group's field used in place of the other's does
	 * not find the intended resource.
	 */
	public static final class Layout {
		/**
		 * Every appwidget layout family here (base, base thin, alt, alt thin, plain, lock and
		 * thin) has one entry each for classic, gb, holo and material, each in a _bright and a
		 * _dark form, giving eight lines per family.
		 */
		public static final int base_rain_appwidget_classic_bright = R.layout.base_rain_appwidget_classic_bright;
		public static final int base_rain_appwidget_classic_dark = R.layout.base_rain_appwidget_classic_dark;
		public static final int base_rain_appwidget_gb_bright = R.layout.base_rain_appwidget_gb_bright;
		public static final int base_rain_appwidget_gb_dark = R.layout.base_rain_appwidget_gb_dark;
		public static final int base_rain_appwidget_holo_bright = R.layout.base_rain_appwidget_holo_bright;
		public static final int base_rain_appwidget_holo_dark = R.layout.base_rain_appwidget_holo_dark;
		public static final int base_rain_appwidget_material_bright = R.layout.base_rain_appwidget_material_bright;
		public static final int base_rain_appwidget_material_dark = R.layout.base_rain_appwidget_material_dark;
		public static final int base_rain_appwidget_thin_classic_bright = R.layout.base_rain_appwidget_thin_classic_bright;
		public static final int base_rain_appwidget_thin_classic_dark = R.layout.base_rain_appwidget_thin_classic_dark;
		public static final int base_rain_appwidget_thin_gb_bright = R.layout.base_rain_appwidget_thin_gb_bright;
		public static final int base_rain_appwidget_thin_gb_dark = R.layout.base_rain_appwidget_thin_gb_dark;
		public static final int base_rain_appwidget_thin_holo_bright = R.layout.base_rain_appwidget_thin_holo_bright;
		public static final int base_rain_appwidget_thin_holo_dark = R.layout.base_rain_appwidget_thin_holo_dark;
		public static final int base_rain_appwidget_thin_material_bright = R.layout.base_rain_appwidget_thin_material_bright;
		public static final int base_rain_appwidget_thin_material_dark = R.layout.base_rain_appwidget_thin_material_dark;
		/**
		 * The dialog and howto layouts are standalone entries; the howto_widget_dialog set has
		 * four theme forms and no _bright or _dark split.
		 */
		public static final int color_dialog = R.layout.color_dialog;
		public static final int help2 = R.layout.help2;
		public static final int help_diagnose = R.layout.help_diagnose;
		public static final int howto_dialog = R.layout.howto_dialog;
		public static final int howto_map = R.layout.howto_map;
		public static final int howto_widget_dialog_classic = R.layout.howto_widget_dialog_classic;
		public static final int howto_widget_dialog_gingerbread = R.layout.howto_widget_dialog_gingerbread;
		public static final int howto_widget_dialog_holo = R.layout.howto_widget_dialog_holo;
		public static final int howto_widget_dialog_material = R.layout.howto_widget_dialog_material;
		public static final int map_core = R.layout.map_core;
		public static final int map_radius_core = R.layout.map_radius_core;
		public static final int map_sector_core = R.layout.map_sector_core;
		public static final int number_dialog = R.layout.number_dialog;
		public static final int privacy_dialog = R.layout.privacy_dialog;
		/**
		 * The alt families repeat the same theme and brightness grid as the base families, under
		 * their own names and ids.
		 */
		public static final int rain_appwidget_alt_classic_bright = R.layout.rain_appwidget_alt_classic_bright;
		public static final int rain_appwidget_alt_classic_dark = R.layout.rain_appwidget_alt_classic_dark;
		public static final int rain_appwidget_alt_gb_bright = R.layout.rain_appwidget_alt_gb_bright;
		public static final int rain_appwidget_alt_gb_dark = R.layout.rain_appwidget_alt_gb_dark;
		public static final int rain_appwidget_alt_holo_bright = R.layout.rain_appwidget_alt_holo_bright;
		public static final int rain_appwidget_alt_holo_dark = R.layout.rain_appwidget_alt_holo_dark;
		public static final int rain_appwidget_alt_material_bright = R.layout.rain_appwidget_alt_material_bright;
		public static final int rain_appwidget_alt_material_dark = R.layout.rain_appwidget_alt_material_dark;
		public static final int rain_appwidget_alt_thin_classic_bright = R.layout.rain_appwidget_alt_thin_classic_bright;
		public static final int rain_appwidget_alt_thin_classic_dark = R.layout.rain_appwidget_alt_thin_classic_dark;
		public static final int rain_appwidget_alt_thin_gb_bright = R.layout.rain_appwidget_alt_thin_gb_bright;
		public static final int rain_appwidget_alt_thin_gb_dark = R.layout.rain_appwidget_alt_thin_gb_dark;
		public static final int rain_appwidget_alt_thin_holo_bright = R.layout.rain_appwidget_alt_thin_holo_bright;
		public static final int rain_appwidget_alt_thin_holo_dark = R.layout.rain_appwidget_alt_thin_holo_dark;
		public static final int rain_appwidget_alt_thin_material_bright = R.layout.rain_appwidget_alt_thin_material_bright;
		public static final int rain_appwidget_alt_thin_material_dark = R.layout.rain_appwidget_alt_thin_material_dark;
		public static final int rain_appwidget_classic_bright = R.layout.rain_appwidget_classic_bright;
		public static final int rain_appwidget_classic_dark = R.layout.rain_appwidget_classic_dark;
		public static final int rain_appwidget_gb_bright = R.layout.rain_appwidget_gb_bright;
		public static final int rain_appwidget_gb_dark = R.layout.rain_appwidget_gb_dark;
		public static final int rain_appwidget_holo_bright = R.layout.rain_appwidget_holo_bright;
		public static final int rain_appwidget_holo_dark = R.layout.rain_appwidget_holo_dark;
		/**
		 * The lock family sits in name order between holo and material of the plain family rather
		 * than after it.
		 */
		public static final int rain_appwidget_lock_classic_bright = R.layout.rain_appwidget_lock_classic_bright;
		public static final int rain_appwidget_lock_classic_dark = R.layout.rain_appwidget_lock_classic_dark;
		public static final int rain_appwidget_lock_gb_bright = R.layout.rain_appwidget_lock_gb_bright;
		public static final int rain_appwidget_lock_gb_dark = R.layout.rain_appwidget_lock_gb_dark;
		public static final int rain_appwidget_lock_holo_bright = R.layout.rain_appwidget_lock_holo_bright;
		public static final int rain_appwidget_lock_holo_dark = R.layout.rain_appwidget_lock_holo_dark;
		public static final int rain_appwidget_lock_material_bright = R.layout.rain_appwidget_lock_material_bright;
		public static final int rain_appwidget_lock_material_dark = R.layout.rain_appwidget_lock_material_dark;
		public static final int rain_appwidget_material_bright = R.layout.rain_appwidget_material_bright;
		public static final int rain_appwidget_material_dark = R.layout.rain_appwidget_material_dark;
		public static final int rain_appwidget_thin_classic_bright = R.layout.rain_appwidget_thin_classic_bright;
		public static final int rain_appwidget_thin_classic_dark = R.layout.rain_appwidget_thin_classic_dark;
		public static final int rain_appwidget_thin_gb_bright = R.layout.rain_appwidget_thin_gb_bright;
		public static final int rain_appwidget_thin_gb_dark = R.layout.rain_appwidget_thin_gb_dark;
		public static final int rain_appwidget_thin_holo_bright = R.layout.rain_appwidget_thin_holo_bright;
		public static final int rain_appwidget_thin_holo_dark = R.layout.rain_appwidget_thin_holo_dark;
		public static final int rain_appwidget_thin_material_bright = R.layout.rain_appwidget_thin_material_bright;
		public static final int rain_appwidget_thin_material_dark = R.layout.rain_appwidget_thin_material_dark;
		/**
		 * recycler and recycler_item are separate layouts; the first shares its name with
		 * ViewIds.recycler but not its value.
		 */
		public static final int recycler = R.layout.recycler;
		public static final int recycler_item = R.layout.recycler_item;
		public static final int snooze_dialog = R.layout.snooze_dialog;
		public static final int widget_theme = R.layout.widget_theme;
	}

	/** Preference screens (res/xml). */
	public static final class LayoutRes {
		/**
		 * Although the holder is called LayoutRes, these fields hold xml ids, not layout ids, so
		 * they suit APIs that parse an xml resource rather than LayoutInflater.inflate.
		 */
		public static final int preferences = R.xml.preferences;
		public static final int preferences_sensitivity = R.xml.preferences_sensitivity;
		public static final int preferences_snooze = R.xml.preferences_snooze;
	}

	/**
	 * View ids for findViewById and any API that addresses a view by id. The same id may be
	 * declared in several layouts, so a lookup finds a view only within the tree it is called on
	 * and returns a match only if that tree declares the id.
	 */
	public static final class ViewIds {
		public static final int alarm_notificationColorSpinner = R.id.alarm_notificationColorSpinner;
		/**
		 * area, proximity and strength each carry the same set: the bare name, Text, Trend, Value,
		 * _less, _less_x, _more, _more_x and _x, plus one extra of their own (_cloud, _arrow and
		 * _drop).
		 */
		public static final int area = R.id.area;
		public static final int areaText = R.id.areaText;
		public static final int areaTrend = R.id.areaTrend;
		public static final int areaValue = R.id.areaValue;
		public static final int area_cloud = R.id.area_cloud;
		public static final int area_less = R.id.area_less;
		public static final int area_less_x = R.id.area_less_x;
		public static final int area_more = R.id.area_more;
		public static final int area_more_x = R.id.area_more_x;
		public static final int area_x = R.id.area_x;
		public static final int bg = R.id.bg;
		public static final int bottom_ticker = R.id.bottom_ticker;
		public static final int checkbox = R.id.checkbox;
		/**
		 * The radius controls come as a minus/plus pair and the sector controls as minus/plus
		 * pairs for both from and to, around a single config_sector_sector id.
		 */
		public static final int config_radius_minus = R.id.config_radius_minus;
		public static final int config_radius_plus = R.id.config_radius_plus;
		public static final int config_sector_from_minus = R.id.config_sector_from_minus;
		public static final int config_sector_from_plus = R.id.config_sector_from_plus;
		public static final int config_sector_sector = R.id.config_sector_sector;
		public static final int config_sector_to_minus = R.id.config_sector_to_minus;
		public static final int config_sector_to_plus = R.id.config_sector_to_plus;
		public static final int contact = R.id.contact;
		public static final int contactBar = R.id.contactBar;
		/**
		 * Each of the eight diagnose names (alarm, connectivity, coverage, gcm, location, time,
		 * update, widget) has three ids: the bare name, _description and _icon.
		 */
		public static final int diagnose_alarm = R.id.diagnose_alarm;
		public static final int diagnose_alarm_description = R.id.diagnose_alarm_description;
		public static final int diagnose_alarm_icon = R.id.diagnose_alarm_icon;
		public static final int diagnose_connectivity = R.id.diagnose_connectivity;
		public static final int diagnose_connectivity_description = R.id.diagnose_connectivity_description;
		public static final int diagnose_connectivity_icon = R.id.diagnose_connectivity_icon;
		public static final int diagnose_coverage = R.id.diagnose_coverage;
		public static final int diagnose_coverage_description = R.id.diagnose_coverage_description;
		public static final int diagnose_coverage_icon = R.id.diagnose_coverage_icon;
		public static final int diagnose_gcm = R.id.diagnose_gcm;
		public static final int diagnose_gcm_description = R.id.diagnose_gcm_description;
		public static final int diagnose_gcm_icon = R.id.diagnose_gcm_icon;
		public static final int diagnose_location = R.id.diagnose_location;
		public static final int diagnose_location_description = R.id.diagnose_location_description;
		public static final int diagnose_location_icon = R.id.diagnose_location_icon;
		public static final int diagnose_time = R.id.diagnose_time;
		public static final int diagnose_time_description = R.id.diagnose_time_description;
		public static final int diagnose_time_icon = R.id.diagnose_time_icon;
		public static final int diagnose_update = R.id.diagnose_update;
		public static final int diagnose_update_description = R.id.diagnose_update_description;
		public static final int diagnose_update_icon = R.id.diagnose_update_icon;
		public static final int diagnose_widget = R.id.diagnose_widget;
		public static final int diagnose_widget_description = R.id.diagnose_widget_description;
		public static final int diagnose_widget_icon = R.id.diagnose_widget_icon;
		public static final int displays = R.id.displays;
		public static final int handle = R.id.handle;
		/**
		 * Each of the ten help names has a bare id and a TV partner; help_diagnose here is an id,
		 * distinct from the layout of the same name.
		 */
		public static final int help_diagnose = R.id.help_diagnose;
		public static final int help_diagnoseTV = R.id.help_diagnoseTV;
		public static final int help_disclaimer = R.id.help_disclaimer;
		public static final int help_disclaimerTV = R.id.help_disclaimerTV;
		public static final int help_howto = R.id.help_howto;
		public static final int help_howtoTV = R.id.help_howtoTV;
		public static final int help_info = R.id.help_info;
		public static final int help_infoTV = R.id.help_infoTV;
		public static final int help_legal = R.id.help_legal;
		public static final int help_legalTV = R.id.help_legalTV;
		public static final int help_map = R.id.help_map;
		public static final int help_mapTV = R.id.help_mapTV;
		public static final int help_moreApps = R.id.help_moreApps;
		public static final int help_moreAppsTV = R.id.help_moreAppsTV;
		public static final int help_notification = R.id.help_notification;
		public static final int help_notificationTV = R.id.help_notificationTV;
		public static final int help_privacy = R.id.help_privacy;
		public static final int help_privacyTV = R.id.help_privacyTV;
		public static final int help_widget = R.id.help_widget;
		public static final int help_widgetTV = R.id.help_widgetTV;
		public static final int hint = R.id.hint;
		public static final int image = R.id.image;
		public static final int location = R.id.location;
		public static final int main_additionalOverlay = R.id.main_additionalOverlay;
		public static final int map_zoom = R.id.map_zoom;
		public static final int mapmapmap = R.id.mapmapmap;
		public static final int message = R.id.message;
		public static final int messageParent = R.id.messageParent;
		public static final int outer = R.id.outer;
		public static final int picker = R.id.picker;
		public static final int progressDeterminate = R.id.progressDeterminate;
		public static final int progressHolder = R.id.progressHolder;
		public static final int proximity = R.id.proximity;
		public static final int proximityText = R.id.proximityText;
		public static final int proximityTrend = R.id.proximityTrend;
		public static final int proximityValue = R.id.proximityValue;
		public static final int proximity_arrow = R.id.proximity_arrow;
		public static final int proximity_less = R.id.proximity_less;
		public static final int proximity_less_x = R.id.proximity_less_x;
		public static final int proximity_more = R.id.proximity_more;
		public static final int proximity_more_x = R.id.proximity_more_x;
		public static final int proximity_x = R.id.proximity_x;
		/**
		 * ViewIds.recycler is an id resource, distinct from Layout.recycler despite the shared
		 * name.
		 */
		public static final int recycler = R.id.recycler;
		public static final int strength = R.id.strength;
		public static final int strengthText = R.id.strengthText;
		public static final int strengthTrend = R.id.strengthTrend;
		public static final int strengthValue = R.id.strengthValue;
		public static final int strength_drop = R.id.strength_drop;
		public static final int strength_less = R.id.strength_less;
		public static final int strength_less_x = R.id.strength_less_x;
		public static final int strength_more = R.id.strength_more;
		public static final int strength_more_x = R.id.strength_more_x;
		public static final int strength_x = R.id.strength_x;
		public static final int table = R.id.table;
		public static final int text = R.id.text;
		public static final int type = R.id.type;
		/**
		 * The four viewx_ ids are separate ids that share only a prefix.
		 */
		public static final int viewx_background = R.id.viewx_background;
		public static final int viewx_seperator = R.id.viewx_seperator;
		public static final int viewx_thin = R.id.viewx_thin;
		public static final int viewx_wide = R.id.viewx_wide;
		public static final int widget_icon = R.id.widget_icon;
		public static final int widget_icon2 = R.id.widget_icon2;
		/**
		 * zoomIn and zoomOut are separate ids from map_zoom.
		 */
		public static final int zoomIn = R.id.zoomIn;
		public static final int zoomOut = R.id.zoomOut;
	}

	/**
	 * Drawable ids, for Resources.getDrawable, setImageResource or any API that takes a drawable
	 * resource. Three icons come in black and white 18dp pairs (bubble_chart, keyboard_tab,
	 * pie_chart); the other ic_ entries are single white versions, at 24dp except
	 * play_circle_outline at 48dp.
	 */
	public static final class DrawableRes {
		public static final int howto_1 = R.drawable.howto_1;
		public static final int howto_2 = R.drawable.howto_2;
		public static final int ic_add_white_24dp = R.drawable.ic_add_white_24dp;
		public static final int ic_adjust_white_24dp = R.drawable.ic_adjust_white_24dp;
		public static final int ic_assignment_white_24dp = R.drawable.ic_assignment_white_24dp;
		public static final int ic_brightness_medium_white_24dp = R.drawable.ic_brightness_medium_white_24dp;
		public static final int ic_bubble_chart_black_18dp = R.drawable.ic_bubble_chart_black_18dp;
		public static final int ic_bubble_chart_white_18dp = R.drawable.ic_bubble_chart_white_18dp;
		public static final int ic_check_box_white_24dp = R.drawable.ic_check_box_white_24dp;
		public static final int ic_close_white_24dp = R.drawable.ic_close_white_24dp;
		public static final int ic_edit_location_white_24dp = R.drawable.ic_edit_location_white_24dp;
		public static final int ic_format_list_numbered_white_24dp = R.drawable.ic_format_list_numbered_white_24dp;
		public static final int ic_info_white_24dp = R.drawable.ic_info_white_24dp;
		public static final int ic_keyboard_tab_black_18dp = R.drawable.ic_keyboard_tab_black_18dp;
		public static final int ic_keyboard_tab_white_18dp = R.drawable.ic_keyboard_tab_white_18dp;
		public static final int ic_lightbulb_outline_white_24dp = R.drawable.ic_lightbulb_outline_white_24dp;
		public static final int ic_location_on_white_24dp = R.drawable.ic_location_on_white_24dp;
		public static final int ic_map_white_24dp = R.drawable.ic_map_white_24dp;
		public static final int ic_mode_edit_white_24dp = R.drawable.ic_mode_edit_white_24dp;
		public static final int ic_notifications_active_white_24dp = R.drawable.ic_notifications_active_white_24dp;
		public static final int ic_notifications_paused_white_24dp = R.drawable.ic_notifications_paused_white_24dp;
		public static final int ic_notifications_white_24dp = R.drawable.ic_notifications_white_24dp;
		public static final int ic_pie_chart_black_18dp = R.drawable.ic_pie_chart_black_18dp;
		public static final int ic_pie_chart_white_18dp = R.drawable.ic_pie_chart_white_18dp;
		public static final int ic_play_circle_outline_white_48dp = R.drawable.ic_play_circle_outline_white_48dp;
		public static final int ic_query_builder_white_24dp = R.drawable.ic_query_builder_white_24dp;
		public static final int ic_report_problem_white_24dp = R.drawable.ic_report_problem_white_24dp;
		public static final int ic_settings_backup_restore_white_24dp = R.drawable.ic_settings_backup_restore_white_24dp;
		public static final int ic_settings_white_24dp = R.drawable.ic_settings_white_24dp;
		public static final int ic_swap_horiz_white_24dp = R.drawable.ic_swap_horiz_white_24dp;
		public static final int ic_verified_user_white_24dp = R.drawable.ic_verified_user_white_24dp;
		public static final int ic_view_week_white_24dp = R.drawable.ic_view_week_white_24dp;
		public static final int ic_volume_up_white_24dp = R.drawable.ic_volume_up_white_24dp;
		public static final int ic_widgets_white_24dp = R.drawable.ic_widgets_white_24dp;
		public static final int notification = R.drawable.notification;
		/**
		 * The shape family has a plain set (shape, darkblue, lightblue, white, transparent) and
		 * holo and material sets with darkblue, lightblue and white forms.
		 */
		public static final int shape = R.drawable.shape;
		public static final int shape_darkblue = R.drawable.shape_darkblue;
		public static final int shape_holo = R.drawable.shape_holo;
		public static final int shape_holo_darkblue = R.drawable.shape_holo_darkblue;
		public static final int shape_holo_lightblue = R.drawable.shape_holo_lightblue;
		public static final int shape_holo_white = R.drawable.shape_holo_white;
		public static final int shape_lightblue = R.drawable.shape_lightblue;
		public static final int shape_material = R.drawable.shape_material;
		public static final int shape_material_darkblue = R.drawable.shape_material_darkblue;
		public static final int shape_material_lightblue = R.drawable.shape_material_lightblue;
		public static final int shape_material_white = R.drawable.shape_material_white;
		public static final int shape_transparent = R.drawable.shape_transparent;
		public static final int shape_white = R.drawable.shape_white;
		/**
		 * widget_thin_100 and its _black form are separate drawables, each reached only through
		 * its own field.
		 */
		public static final int widget_thin_100 = R.drawable.widget_thin_100;
		public static final int widget_thin_100_black = R.drawable.widget_thin_100_black;
	}

	/**
	 * Array ids. The element type is fixed in the resource file, so a caller has to pick
	 * getStringArray, getIntArray or obtainTypedArray to match it; all five names here end in
	 * _entries.
	 */
	public static final class ArrayRes {
		public static final int animationSpeed_entries = R.array.animationSpeed_entries;
		public static final int map_type2_entries = R.array.map_type2_entries;
		public static final int notificationStyle_entries = R.array.notificationStyle_entries;
		public static final int units_entries = R.array.units_entries;
		public static final int volumeStream_entries = R.array.volumeStream_entries;
	}

	/** Raw JSON lists read by the attribution loader. */
	public static final class ArrayIds {
		/**
		 * Despite sitting in ArrayIds this is a raw id, not an array id, so it is read as a byte
		 * stream with Resources.openRawResource and its text parsed by the reader; getStringArray
		 * does not apply.
		 */
		public static final int providers = R.raw.providers;
	}

	/**
	 * Colour resource ids, not ARGB values: resolve one with Resources.getColor first, as
	 * ProgressBarDeterminate.setAttributes does with its background resource. Passed straight to
	 * setBackgroundColor, an id would be drawn as if its bits were a colour. The names come as
	 * pairs, discrete_dark with discrete_light and primary with primary_dark.
	 */
	public static final class ColorIds {
		public static final int discrete_dark = R.color.discrete_dark;
		public static final int discrete_light = R.color.discrete_light;
		public static final int primary = R.color.primary;
		public static final int primary_dark = R.color.primary_dark;
	}

	/**
	 * Animation ids, for AnimationUtils.loadAnimation or any API that takes an animation resource;
	 * the slide-in and slide-out entries are separate resources with separate ids.
	 */
	public static final class AnimRes {
		public static final int slidein_bottom_short = R.anim.slidein_bottom_short;
		public static final int slideout_bottom_short = R.anim.slideout_bottom_short;
	}

	/**
	 * A dimension id, not a pixel count; Resources.getDimension, getDimensionPixelSize or
	 * getDimensionPixelOffset convert it using the device density.
	 */
	public static final class DimenRes {
		public static final int floating_action_button_padding = R.dimen.floating_action_button_padding;
	}

	/**
	 * Holds the same field name and the same R value as DimenRes, so either holder yields an
	 * identical id; changing one line without the other makes the two differ.
	 */
	public static final class Dimens {
		public static final int floating_action_button_padding = R.dimen.floating_action_button_padding;
	}

	/**
	 * Raw resource ids, opened with Resources.openRawResource or passed to any API that takes a
	 * raw resource id; the app's raw ids are split across this holder and ArrayIds.
	 */
	public static final class Raw {
		public static final int horn = R.raw.horn;
		public static final int piano = R.raw.piano;
		public static final int rainandthunder2 = R.raw.rainandthunder2;
		public static final int trumpet = R.raw.trumpet;
	}
}
