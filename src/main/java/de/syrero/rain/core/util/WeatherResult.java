package de.syrero.rain.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

/**
 * The rain near a location: state (0 ok, -1 error, -2 out of range, -3 no valid location, -4 the
 * server is out of order), strength and area in 0..100, proximity in 0..100 % of the radius (100 =
 * at the location), the time of the data, and the server's texts.
 */
public class WeatherResult {
	/** Older results do not raise alarms any more. */
	static final long MAX_AGE = 31 * 60 * 1000L;

	int state = -1;
	int strength;
	float proximity;
	float area;
	long time;
	boolean widgetOnly;
	String detail;
	String message;

	public WeatherResult() {
	}

	public WeatherResult(int state, int strength, float proximity, float area, long time) {
		this.state = state;
		this.strength = strength;
		this.proximity = proximity;
		this.area = area;
		this.time = time;
	}

	/**
	 * A result that may only update the widgets and never raises an alarm.
	 */
	public WeatherResult(int state, int strength, float proximity, float area, long time, boolean widgetOnly) {
		this(state, strength, proximity, area, time);
		this.widgetOnly = widgetOnly;
	}

	/**
	 * Parses the server's reply: one "key=value" per line with the keys state, strength,
	 * proximity, area and time, and the optional texts detail and message. Unknown keys are
	 * skipped; a reply without a state, or with a value that is not a number, throws.
	 */
	public WeatherResult(String body) throws IOException {
		boolean hasState = false;
		BufferedReader reader = new BufferedReader(new StringReader(body == null ? "" : body));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq <= 0) {
					continue;
				}
				String key = line.substring(0, eq).trim();
				String value = line.substring(eq + 1).trim();
				if (key.equals("state")) {
					state = Integer.parseInt(value);
					hasState = true;
				} else if (key.equals("strength")) {
					strength = Integer.parseInt(value);
				} else if (key.equals("proximity")) {
					proximity = Float.parseFloat(value);
				} else if (key.equals("area")) {
					area = Float.parseFloat(value);
				} else if (key.equals("time")) {
					time = Long.parseLong(value);
				} else if (key.equals("detail")) {
					detail = value;
				} else if (key.equals("message")) {
					message = value;
				}
			}
		} catch (NumberFormatException e) {
			throw new IOException("invalid reply: " + body, e);
		}
		if (!hasState) {
			throw new IOException("invalid reply: " + body);
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getStrength() {
		return strength;
	}

	public float getProximity() {
		return proximity;
	}

	public float getArea() {
		return area;
	}

	public long getTimestamp() {
		return time;
	}

	/** The server's detail, the date until which it is out of order, or null. */
	public String getDetail() {
		return detail;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * True for a widget-only result and for data older than MAX_AGE.
	 */
	public boolean isOutdated() {
		return widgetOnly || time > 0 && System.currentTimeMillis() - time > MAX_AGE;
	}
}
