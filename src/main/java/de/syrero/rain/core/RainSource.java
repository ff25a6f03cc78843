package de.syrero.rain.core;

import de.syrero.rain.core.util.WeatherResult;

/**
 * A source allows the updater to get weather data.
 */
public interface RainSource {

	/**
	 * A callback when the new weather values are fetched.
	 *
	 * @param state the state of the current weather update
	 * @param proximity the proximity of the current weather
	 * @param strength the strength of the current weather
	 * @param area the area of the current weather
	 * @param proximityOld the proximity of the previous weather
	 * @param strengthOld the strength of the previous weather
	 * @param areaOld the area of the previous weather
	 */
	public void onWeatherUpdate(int state, float proximity, int strength, float area, float proximityOld, int strengthOld, float areaOld);
	
	/**
	 * Cancel the ongoing weather update.
	 * 
     * @param cancelled true, if the ongoing update process should be cancelled
     */
	public void setCancelled(boolean cancelled);
	
	/**
	 * Check whether the ongoing fetching process has been cancelled.
	 * 
	 * @return true, if the fetching process is cancelled
	 */
	public boolean isCancelled();
	
	/**
	 * Load the current forecast. The current forecast is the one currently available.
	 * 
	 * @return the weather result from the current forecast
	 * @throws InterruptedException 
	 */
	public WeatherResult getCurrentForecast() throws InterruptedException;
	
	/**
	 * Load the previous forecast. The previous forecast is the one previously available.
	 *  
	 * @return the weather result from the previous forecast
	 */
	public WeatherResult getPreviousForecast();
	
	/**
	 * Gets the interval between the update checks in minutes
	 * @return the interval in minutes for which we fetched the weather data
	 */
	public int getIntervalMinutes();
}
