package de.syrero.rain.core;

import android.content.Context;
import android.content.SharedPreferences;

import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.WidgetHelper;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.WeatherFetcher;
import de.syrero.rain.core.util.WeatherResult;

/**
 * The live rain updater wraps the RainUpdater to provide it the live rain data.
 */
public class LiveRainUpdater extends RainWidgetUpdater implements RainSource {

	/**
	 * Construct and initialize the live rain updater.
	 * @param context the context
	 * @param key the location key for which to construct the updater
	 */
	public LiveRainUpdater(Context context, String key) {
		// The updater is its own data source, so the radius is read from the preferences during
		// construction.
		super(context, key);
		setSource(this);
	}

	/**
	 * Loads a new forecast.
	 *
	 * @param prefs the preferences of the location for which to get the
	 *            forecast
	 * @param result the weather result to modify
	 * @return the fetched weather result, the stored one or the given result
	 * @throws InterruptedException
	 */
	private WeatherResult loadForecast(SharedPreferences prefs,
            WeatherResult result) throws InterruptedException {

        int sectorFrom = prefs.getInt("sectorFrom", 0);
        int sectorTo = prefs.getInt("sectorTo", 0);

        double[] location = LocationUtil.getLastLocation(context, locationKey);

        // give it a second chance to be cancelled

        if (isCancelled()) {
            throw new InterruptedException();
        }

        if (LocationUtil.isValidLocation(location)) {
            // The cancellation checks before and after the fetch let an interrupted update stop
            // without touching stored values.
            WeatherResult result2 = WeatherFetcher.fetchWeather(context, location[0],
                    location[1], radius, sectorFrom, sectorTo);

            if (isCancelled())
                throw new InterruptedException();

            if (isCancelled())
                throw new InterruptedException();

            if (result2 != null) {
                RainUtil.checkSignatureFailure(context);
                result = result2;
            } else {
                // Stored values are used only when requestWidgetUpdate returns true and a state
                // was ever saved. Otherwise the given result is returned unchanged.
                if (WidgetHelper.hasWidgets(context, locationKey)) {
                    // fall back to the stored values
                    if (prefs.contains("state")) {
                        result = new WeatherResult(
                                prefs.getInt("state", 0),
                                prefs.getInt("strength", 0),
                                prefs.getFloat("proximityNew", 0),
                                prefs.getFloat("areaNew", 0),
                                prefs.getLong("time", 0));
						String message = prefs.getString("serverMessage", null);
						if (message != null)
							result.setMessage(message);
                    }
                }
            }
        } else {
            // State -3 marks an invalid location, and the widget then shows the strength_3
            // message.
            result.setState(-3);
        }
        return result;
    }

	boolean cancelled = false;

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Get the newest forecast and reports it back.
	 */
	@Override
	public WeatherResult getCurrentForecast() throws InterruptedException {
		WeatherResult result = new WeatherResult();

		result = loadForecast(prefs, result);

		return result;
	}

	/**
	 * Get the forecast before the newest forecast.
	 */
	@Override
	public WeatherResult getPreviousForecast() {
		// get the old data
		int state = prefs.getInt("state", 0);
		int strength = prefs.getInt("strength", 0);
		float proximity = prefs.getFloat("proximityNew", 0);
		float area = prefs.getFloat("areaNew", 0);
		long time = prefs.getLong("time", 0);

		WeatherResult result = new WeatherResult(state, strength, proximity,
				area, time);

		return result;
	}
	
	@Override
	public void onWeatherUpdate(int state, float proximity, int strength,
			float area, float proximityOld, int strengthOld, float areaOld) {		
	}

    /**
     * Computes the update interval using the interval preference.
     *
     * @return the interval to check for updates
     */
    public int getIntervalMinutes() {
    	// The interval preference is counted in steps of five minutes, so the default of 6 means
    	// 30 minutes.
    	return (prefs.getInt("interval", 6) * 5);
    }
}
