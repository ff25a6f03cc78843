/*
 * Keeps home screen widgets and their locations in step with system events. Widget updates, boot
 * and replacement of this app lead to refreshWidgets, which keeps only ids WidgetHelper knows and
 * asks AlarmUtil to update each of their locations. Widget deletion leads to unregisterWidget,
 * which drops the widget from its location's preferences and reschedules that location's checks.
 * onReceive catches every exception, so one thrown there does not crash the receiver.
 */
package de.syrero.rain.core;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.WidgetHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

public class RainAppWidgetProvider extends AppWidgetProvider implements RainConstants {

	/**
	 * Removes the widget id from the "widgets" string set of its location's preferences. It then
	 * has the location service checked when the widget has no location id, and reschedules the
	 * check for that location.
	 */
	static public void unregisterWidget(Context context, int widgetId, boolean fromDeletion) {
		String locationId = LocationUtil.getLocationId(context, widgetId);

		SharedPreferences prefs = LocationHelper.getPreferences(context, locationId);
		// The stored set is copied before editing, since a set returned by getStringSet must not
		// be changed in place; a missing key yields an empty set.
		HashSet<String> set = new HashSet<String>(prefs.getStringSet("widgets", Collections.<String>emptySet()));
		// Ids are stored as strings, e.g. 42 as "42".
		set.remove(widgetId + "");
		SharedPreferences.Editor e = prefs.edit();
		e.putStringSet("widgets", set);
		e.apply();

		if (locationId == null) {
			LocationUtil.checkLocationService(context, "RainAppWidgetProvider");
		}
		AlarmUtil.scheduleCheck(context, locationId, "RainAppWidgetProvider");
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		for (int i = 0; i < appWidgetIds.length; i++)
			unregisterWidget(context, appWidgetIds[i], true);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	/**
	 * Requests one update per location that holds at least one of the given widgets, ignoring ids
	 * WidgetHelper does not currently report.
	 */
	void refreshWidgets(Context context, int[] appWidgetIds) {
		int[] baseIds = WidgetHelper.getWidgetIds(context);

		// restrict to actually installed
		Arrays.sort(baseIds);
		// baseIds was sorted just above because binarySearch needs sorted input. E.g. baseIds {5,
		// 3} sorts to {3, 5}, and appWidgetIds {3, 9} then keeps only 3.
		ArrayList<Integer> widgets = new ArrayList<Integer>(appWidgetIds.length);
		for (int i = 0; i < appWidgetIds.length; i++) {
			if (Arrays.binarySearch(baseIds, appWidgetIds[i]) >= 0) {
				widgets.add(appWidgetIds[i]);
			}
		}

		int[] finalIds = new int[widgets.size()];
		for (int i = 0; i < widgets.size(); i++)
			finalIds[i] = widgets.get(i);

		String[] locs = LocationUtil.getLocationIds(context, finalIds);
		for (String locationId: locs) {
			AlarmUtil.requestWidgetUpdate(context, locationId, true);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			// After boot, all widgets are refreshed and location monitoring is restarted.
			if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				refreshWidgets(context, WidgetHelper.getWidgetIds(context));

				LocationHelper.checkLocationService(context, true, "GeofenceReceiver.boot");
			} else if (action != null && action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				// The data of a package-replaced broadcast names the package, so updates of other
				// apps are ignored by checking the suffix.
				String data = intent.getDataString();
				if (data == null || !data.endsWith(context.getPackageName()))
					return;

				refreshWidgets(context, WidgetHelper.getWidgetIds(context));

				LocationHelper.checkLocationService(context, true, "GeofenceReceiver.replaced");

				// After this app is replaced, every known location also gets its background check
				// rescheduled.
				String[] locations = LocationUtil.getLocationIds(context);
				for (String loc: locations)
					AlarmUtil.scheduleBackgroundCheck(context, loc, true, "GeofenceReceiver.replaced");
			} else {
				if (action != null) {
					// Deletion of a single valid widget id is handled here directly instead of
					// through super.onReceive.
					if ("android.appwidget.action.APPWIDGET_DELETED".equals(action)) {
						final int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
								AppWidgetManager.INVALID_APPWIDGET_ID);
						if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							this.onDeleted(context, new int[]{appWidgetId});
						}
					} else {
						super.onReceive(context, intent);
					}
				} else {
					// An intent without an action refreshes every known widget.
					refreshWidgets(context, WidgetHelper.getWidgetIds(context));
				}

			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so a failing broadcast does not crash the
			// receiver.
			Log.w("RainAlarm", "unexpected but caught", e);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		refreshWidgets(context, appWidgetIds);
	}

}
