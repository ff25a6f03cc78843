/*
 * Constants shared by the wear classes: a log tag, the charset name, intent extra keys, stored
 * preference keys with their defaults, state codes and flags. Main2 implements this interface so
 * it can use the names unqualified. WearLoader2 refers to them by the interface name.
 */
package de.syrero.rain.wear;

import java.util.TimeZone;

public interface WearConstants {

	public static final boolean TESTING = false;

	public static final String TAG = "RainAlarm";

	/**
	 * Charset name passed to String.getBytes by WearLoader2 before it sends a payload.
	 */
	public static final String UTF8 = "UTF-8";

	// Intent extra keys
	public static final String KEY_NOTIFICATION = "notification";
	/**
	 * Copied from the incoming intent to Main by Main2.realStart.
	 */
	public static final String KEY_LOCATION_ID = "locationId";

	public static final TimeZone UTC = TimeZone.getTimeZone("UTC");

	/**
	 * Holds 31 entries indexed 0 to 30. Entry 0 is 0.0, and each later entry is twice the one
	 * before it; for example, index 2 is twice index 1.
	 */
	public static final double PIXEL_PER_KMS[] = new double[] {
		0.0, 0.012798976081913445, 0.02559795216382689, 0.05119590432765378, 0.10239180865530756,
		0.20478361731061512, 0.40956723462123024, 0.8191344692424605, 1.638268938484921, 3.276537876969842,
		6.553075753939684, 13.106151507879368, 26.212303015758735, 52.42460603151747, 104.84921206303494,
		209.69842412606988, 419.39684825213976, 838.7936965042795, 1677.587393008559, 3355.174786017118,
		6710.349572034236, 13420.699144068472, 26841.398288136945, 53682.79657627389, 107365.59315254778,
		214731.18630509556, 429462.3726101911, 858924.7452203822, 1.7178494904407645E06, 3.435698980881529E06,
		6.871397961763058E06 };

	public static final float MY_HDPI = 1.33f;

	/**
	 * The string values are the stored keys, so changing one orphans values already saved under
	 * the old key. PREFERENCES_ANIMATION_INTERVAL, for example, is stored as "animationLength".
	 */
	public static final String PREFERENCES_ALARM = "alarm";
	public static final String PREFERENCES_ALARMS_DISABLED_TIME = "alarmsDisabledTime";
	public static final String PREFERENCES_ALARMS_ENABLED_TIME = "alarmsEnabledTime";
	public static final String PREFERENCES_ANIMATION_INTERVAL = "animationLength";
	public static final String PREFERENCES_ANIMATION_RATE = "animationRate";
	public static final String PREFERENCES_VIEWING_DIRECTION = "viewingDirection";
	public static final String PREFERENCES_LATITUDE_ACTUAL = "latitude_actual";
	public static final String PREFERENCES_LONGITUDE_ACTUAL = "longitude_actual";
	public static final String PREFERENCES_SHOW_RADIUS = "showRadius";
	public static final String PREFERENCES_RADIUS_NEW = "radiusNew";
	public static final String PREFERENCES_SECTOR_FROM = "sectorFrom";
	public static final String PREFERENCES_SECTOR_TO = "sectorTo";
	public static final String PREFERENCES_TRANSPARENCY = "transparency";
	public static final String PREFERENCES_ANIMATE = "animate";
	public static final String PREFERENCES_ZOOM_FLOAT = "zoomF";
	/**
	 * Read locally by Main2's starter2 and also watched in Main2's preference callback, where its
	 * arrival starts starter2.
	 */
	public static final String PREFERENCES_IAP_WEAR = "iap_wear";

	/**
	 * The declared types matter where these are boxed into Main2.PREFS_DEFAULTS: DEFAULT_RADIUS
	 * becomes a Float, the sector and animation defaults become Integers, and the boolean defaults
	 * become Booleans.
	 */
	public static final int DEFAULT_INTERVAL = 5;
	public static final int DEFAULT_ANIMATION_RATE = 6;
	public static final int DEFAULT_ANIMATION_INTERVAL = 4;
	public static final int DEFAULT_MAX_ANIMATION_LENGTH = 13;

	public static final boolean DEFAULT_NETWORK_LOCATION = true;
	public static final boolean DEFAULT_SHOW_RADIUS = false;
	public static final float DEFAULT_RADIUS = 75;
	public static final int DEFAULT_SECTOR_FROM = 0;
	public static final int DEFAULT_SECTOR_TO = 0;
	public static final boolean DEFAULT_VIEWING_DIRECTION = true;

	/**
	 * Failure states are negative and success is 0, so a sign check separates them.
	 */
	public static final int STATE_NO_CONNECTIVITY = -1;
	public static final int STATE_OUT_OF_REACH = -2;
	public static final int STATE_NO_LOCATION = -3;
	public static final int STATE_TEMPORARY_DOWN = -4;
	public static final int STATE_OK = 0;

	public static final String PICTURE_URL_START_NEW = "http://images.radarmaps.example/rain/g2/";
	public static final String PICTURE_URL_START_OSM_NEW = "http://osm.radarmaps.example/rain/";

	public static final boolean TESTING_URL = false;

}
