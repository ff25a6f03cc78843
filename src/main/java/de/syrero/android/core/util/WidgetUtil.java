/*
 * Helpers for home-screen widgets: per-widget SharedPreferences names and the ids of all widgets
 * this app has placed. getWidgetPreferences opens private preferences under the name built by
 * getPreferencesName. getWidgetIds collects ids across every widget receiver declared in the
 * package.
 */
package de.syrero.android.core.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import de.syrero.android.core.location.LocationHelper;

import java.util.ArrayList;
import java.util.List;

public class WidgetUtil {

    public static SharedPreferences getWidgetPreferences(
            final Context context, final int widgetId) {

        return context
                .getSharedPreferences(getPreferencesName(context, widgetId),
                        Context.MODE_PRIVATE);
    }

    public static boolean hasWidgets(final Context context, final String type) {
        // True when LocationHelper returns at least one widget id for the given type.
        return LocationHelper.getWidgetIds(context, type).length > 0;
    }

    /**
     * A widgetId of -1 gives the base name "MRain", and any other id is appended, so 42 gives
     * "MRain_42". The context is not used.
     */
    public static String getPreferencesName(Context context, int widgetId) {
        String preferencesName = "MRain";

        if (widgetId != -1) {
            preferencesName += "_" + widgetId;
        }

        return preferencesName;
    }
    public static int[] getWidgetIds(Context context) {
        try {
            final PackageManager pm = context.getPackageManager();
            // Finds this package's receivers for the widget update broadcast; with none, an empty
            // array is returned.
            final List<ResolveInfo> widgets = pm.queryBroadcastReceivers(new Intent(
                            AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName()), 131072);

            if (widgets == null || widgets.size() == 0) {
                return new int[0];
            }

            final AppWidgetManager appWidgetManager = AppWidgetManager
                    .getInstance(context);

            final List<Integer> ids = new ArrayList<Integer>();

            // Ids from all receivers are merged in receiver order and then unboxed into the result
            // array. Any throwable on the way is logged and yields an empty array rather than
            // null.
            for (ResolveInfo widget : widgets) {
                final ComponentName componentName = new ComponentName(
                        context, widget.activityInfo.name);
                int[] appWidgetIds = appWidgetManager
                        .getAppWidgetIds(componentName);
                if (appWidgetIds != null) {
                    for (int appWidgetId : appWidgetIds) {
                        ids.add(appWidgetId);
                    }
                }
            }

            int[] data = new int[ids.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ids.get(i);
            }

            return data;
        } catch (Throwable t) {
            Log.w("AppCore", "AppWidgetManager.getInstance", t);
        }

        return new int[0];
    }
}
