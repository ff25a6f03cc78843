package de.syrero.rain.core;

import android.content.Context;

import de.syrero.rain.core.util.WeatherResult;

/**
 * The cached rain updater wraps the cached data from a RainUpdater to provide it to widgets.
 */
public class CachedRainUpdater extends RainWidgetUpdater implements RainSource {

	/**
	 * This updater reads only stored values and never fetches, so it has nothing to cancel.
	 */
	public CachedRainUpdater(Context context, String key) {
	    super(context, key);
	    setSource(this);
	}
 
    /**
     * Does nothing.
     */
	@Override
	public void setCancelled(boolean cancelled) {
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
	
	/**
	 * Does nothing.
	 */
	@Override
	public void onWeatherUpdate(int state, float proximity, int strength,
			float area, float proximityOld, int strengthOld, float areaOld) {		
	}
	
	/**
	 * Creates a weather result based on the locally stored weather data.
	 */
	@Override
	public WeatherResult getCurrentForecast() {
		int state = prefs.getInt("state", 0);
		int strength = prefs.getInt("strength", 0);
		float proximity = prefs.getFloat("proximityNew", 0);
		float area = prefs.getFloat("areaNew", 0);
		long time = prefs.getLong("time", 0);

		WeatherResult result = new WeatherResult(state, strength, proximity, area, time);
		String msg = prefs.getString("serverMessage", null);
		if (msg != null)
			result.setMessage(msg);
		
		return result;
	}

	@Override
	public WeatherResult getPreviousForecast() {
		// The "Before" keys hold the forecast preceding the stored current one. Each value
		// defaults to 0 when never written.
		int state = prefs.getInt("stateBefore", 0);
		int strength = prefs.getInt("strengthBefore", 0);
		float proximity = prefs.getFloat("proximityBeforeNew", 0);
		float area = prefs.getFloat("areaBeforeNew", 0);
		long time = prefs.getLong("timeBefore", 0);

		WeatherResult result = new WeatherResult(state, strength, proximity, area, time);
		return result;
	}
	
    /**
     * Computes the update interval using the interval preference.
     *
     * @return the interval to check for updates
     */
    public int getIntervalMinutes() {
    	// The interval preference is counted in steps of five minutes. The default of 6 gives 30
    	// minutes, which also sets the one-hour staleness cutoff in refresh.
    	return (prefs.getInt("interval", 6) * 5);
    }
}
