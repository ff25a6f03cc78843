package de.syrero.rain.core.util;

import android.content.Context;
import android.util.Log;

import de.syrero.android.core.util.HttpHelper;

import java.io.IOException;

/**
 * Fetches the rain around a location from the rain server.
 */
public class WeatherFetcher {

	/**
	 * Asks the server for the rain within radius km of the location, in the sector from
	 * sectorFrom to sectorTo degrees (equal values: all around). Returns null when the server
	 * cannot be reached or its reply cannot be read.
	 */
	public static WeatherResult fetchWeather(Context context, double longitude, double latitude, float radius, int sectorFrom, int sectorTo) {
		try {
			HttpHelper.HttpResponse response = HttpHelper.get("https://app.service.example/proxy/android?lat=" + latitude + "&lon=" + longitude
					+ "&radius=" + radius + "&sF=" + sectorFrom + "&sT=" + sectorTo, context, true);
			if (response == null || response.getStatusCode() != 200) {
				return null;
			}
			return new WeatherResult(response.getBody());
		} catch (IOException e) {
			Log.w("RainAlarm", e);
			return null;
		}
	}
}
