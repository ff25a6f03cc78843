/*
 * Static server helpers. One HEAD ping also compares the server clock with the device clock. Two
 * HEAD pings throw on any status other than 200. There is also a notification check and a text
 * dump of a task's Result for diagnostics.
 */
package de.syrero.android.core.server;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import de.syrero.android.core.util.DeviceInfo;
import de.syrero.android.core.util.HttpHelper;
import de.syrero.android.core.util.HttpIOException;

import lombok.SneakyThrows;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ServerPing {

	/**
	 * SimpleDateFormat is not thread-safe, so parsing synchronizes on this shared instance; the
	 * pattern fits HTTP Date headers in US English.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	public static StringBuilder describeResult(ResultViewTask resultViewTask) {
		StringBuilder sb = new StringBuilder();

		final Result result = resultViewTask.result;

		// A task without a result is described as null.
		if (result == null) {
			return sb.append("null");
		}

		sb.append(result.success);

		if (result.messages != null) {
			for (Message2 message : result.messages) {
				// One tab-indented line per message: title and text, then subtitle, the word
				// action and an error report, each only when present.
				sb.append("\n\t").append(message.title).append(", ").append(message.text);
				if (message.subtitle != null) {
					sb.append(", ").append(message.subtitle);
				}
				if (message.action != null) {
					sb.append(", action");
				}
				if (message.error != null) {
					sb.append(", ").append(DeviceInfo.getErrorReport(message.error));
				}
			}
		}

		return sb;
	}

	public static boolean areNotificationsEnabled2(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/**
	 * Returns false only when a 200 response has a Date header more than 15 minutes from the
	 * device clock. Other status codes, a missing header, I/O errors and parse errors all return
	 * true.
	 */
	public static boolean pingServer(String host) {
		try {
			URL url = new URL(host);

			HttpHelper.HttpResponse response = HttpHelper.head(url, null, true);

			if (response.getStatusCode() == 200) {
				List<String> dates = response.getHeaders().get("Date");

				if (dates != null) {
					// Only the first Date value is checked.
					String dateStr = dates.get(0);
					if (dateStr != null) {
						long time;
						synchronized (dateFormat) {
							// Example: a server 16 minutes ahead gives 960000 ms, which is above
							// 900000, so the method returns false.
							time = dateFormat.parse(dateStr).getTime() - System.currentTimeMillis();
						}
						// More than 15 min diff.
						if (Math.abs(time) > 900000) {
							return false;
						}
					}
				}
			}
		} catch (IOException e) {
			Log.w("SyreroCore", "Could not ping server", e);
		} catch (ParseException e) {
			Log.w("SyreroCore", "Could not parse server date", e);
		}
		return true;
	}

	/**
	 * Returns true on status 200. Any other status throws HttpIOException with that code, or -1
	 * for a null response. Errors are logged before being rethrown.
	 */
	public static boolean pingSslServer(String host) throws IOException {
		try {
			URL url = new URL(host);
			HttpHelper.HttpResponse response = HttpHelper.head(url, null, true);

			if (response != null && response.getStatusCode() == 200) {
				return true;
			} else {
				int code = response != null ? response.getStatusCode() : -1;
				throw new HttpIOException("Code " + code, null, code);
			}
		} catch (Exception e) {
			Log.w("SyreroCore", "Could not ssl ping server", e);
			// IOExceptions pass through unchanged; anything else is wrapped, so callers only see
			// IOException.
			if (e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Behaves like pingSslServer apart from the log text.
	 */
	@SneakyThrows
	public static boolean pingImageServer(String host) throws IOException {
		try {
			URL url = new URL(host);
			HttpHelper.HttpResponse response = HttpHelper.head(url, null, true);

			if (response != null && response.getStatusCode() == 200) {
				return true;
			} else {
				int code = response != null ? response.getStatusCode() : -1;
				throw new HttpIOException("Code " + code, null, code);
			}
		} catch (Exception e) {
			Log.w("SyreroCore", "Could not ping image server", e);
			if (e instanceof IOException) {
				throw (IOException)e;
			} else {
				throw new IOException(e);
			}
		}
	}
}
