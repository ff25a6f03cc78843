/*
 * Draws and pushes RemoteViews for every widget registered to one rain location. A subclass calls
 * setSource, which also reads the widget radius, and refresh then asks that source for the current
 * forecast, but only once the privacy preference is accepted. It also asks for the previous
 * forecast and zeroes previous values older than twice the update interval. updateWidgets then
 * renders each widget by its own theme and background preferences. Afterwards cleanupWidgets
 * unregisters any location widget ids the system no longer reports. The source must be set before
 * refresh or updateWidgets run, since both read it and the radius.
 */
package de.syrero.rain.core;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.WeatherResult;
import de.syrero.rain.core.util.WidgetHelper;

import java.util.Arrays;

/**
 * This class updates all application widgets for one rain location.
 */
public abstract class RainWidgetUpdater implements RainConstants {

    Context context;

    /**
     * Preferences of this location, or the same object as defaultPrefs when the key is null;
     * forecast values and the radius are read from here.
     */
    SharedPreferences prefs;

    /**
     * Global preferences, read here for the privacyPolicy and widgetNoRain flags.
     */
    SharedPreferences defaultPrefs;

    /**
     * Null selects the default location, both for preferences and for widget id lookups.
     */
    String locationKey = null;

    /**
     * Supplies forecasts, receives the update callback and holds the cancel flag; stays null until
     * setSource is called.
     */
    RainSource source;

    /**
     * Maximum distance in user-facing terms, used to turn a proximity percentage into a distance
     * for themes 2 and 3.
     */
    float radius;

    /**
     * Monitor for updateWidgets, so that concurrent calls on the same updater draw widgets one
     * after another.
     */
    Object lock = new Object();

    /**
     * Constructs the updater for an application widget/rain location.
     *
     * @param context the context for which to load the widget and weather
     * @param key the key of the rain location for which to load the weather
     */
    public RainWidgetUpdater(Context context, String key) {
        this.context = context;
        this.locationKey = key;

        // A null key returns the global preferences, which also serve as the fallback location
        // store.
        defaultPrefs = LocationHelper.getPreferences(context, null);
        // With a null key prefs and defaultPrefs are the same store, so location keys and global
        // flags share one file.
        prefs = key == null ? defaultPrefs : LocationHelper.getPreferences(context, key);
    }

    /**
     * Changes the color of an icon depending on the trend of the data.
     *
     * @param bitmap the icon of which to change the color
     * @param previousData the old value
     * @param newData the new value
     * @param light true, if a bright icon shall be modified
     * @return the new bitmap to set as the trend icon
     */
    public static Bitmap tintTrend(Bitmap bitmap, double previousData, double newData,
            boolean light) {
        // A tolerance of 0.0001 absorbs float noise; for example previous 10 and new 10.00005 fall
        // through to the unchanged case. A rising value keeps the icon untinted.
        if (newData > previousData + 0.0001f) {
            return bitmap;
        }
        if (newData < previousData - 0.0001f) {
            // A falling value gets one fixed tint, whatever the light flag.
            return RainUtil.tintBitmap(bitmap, 0xFF0084CC);
        }
        // Unchanged values get a tint that depends on whether the widget is light or dark.
        return RainUtil.tintBitmap(bitmap, light ? 0xFF00D6FF : 0xFF003399);
    }

    /**
     * Updates all widgets of the rain location. Starts updating all widgets of a rain location with
     * the given data.
     *
     * @param state the overall weather state to display
     * @param strength the rain strength of the current weather
     * @param proximity the rain proximity of the current weather
     * @param area the rain area of the current weather
     * @param strengthPrev the rain strength of the previous weather
     * @param proximityPrev the rain proximity of the previous weather
     * @param areaPrev the rain area of the previous weather
     */
    @SuppressWarnings("deprecation")
    protected void updateWidgets(int state, final int strength, final float proximity, float area,
            int strengthPrev, float proximityPrev, float areaPrev) {
        // Everything below, including the source callback, runs under lock.
        synchronized (lock) {

            AppWidgetManager manager = null;
            try {
                // Any failure here is logged and not rethrown, and manager then stays null for the
                // whole loop.
                manager = AppWidgetManager.getInstance(context);
            } catch (Exception e) {
                Log.w("RainAlarm", "AppWidgetManager.getInstance", e);
            }

            // The source is notified once per call, before any widget is drawn. The arguments
            // follow the interface order, with proximity before strength, which differs from this
            // method's own parameter order.
            source.onWeatherUpdate(state, proximity, strength, area, proximityPrev, strengthPrev,
                    areaPrev);

            final int[] appWidgetIds = LocationUtil.getWidgetIds(context, locationKey);
            // These ids are later searched with Arrays.binarySearch, which gives a correct answer
            // only on an array sorted ascending.
            final int[] thinWidgetIds = WidgetHelper.getThinWidgetIds(context);

            int deviceType = WidgetHelper.getDeviceType(context);

            final int l = appWidgetIds.length;
            // Each widget of the location is drawn independently from its own preferences.
            for (int i = 0; i < l; i++) {

                SharedPreferences widgetPrefs =
                        WidgetHelper.getWidgetPreferences(context, appWidgetIds[i]);
                // The defaults are background 4 and type 3; background 4 counts as light.
                int widgetBg = widgetPrefs.getInt("widgetTheme_bg", 4);
                int widgetTheme = widgetPrefs.getInt("widgetTheme_type", 3);
                // Backgrounds 0, 2 and 4 mark a light widget, which gets white icons; all others
                // get black ones.
                boolean lightWidget = widgetBg == 0 || widgetBg == 2 || widgetBg == 4;

                CharSequence msg;
                // -1 means no icon is chosen, which later selects the bar display instead of the
                // icon.
                int tintResIcon = -1;

                // -3 is the state LiveRainUpdater sets for an invalid location, and -2 is also a
                // text-only state. Both show only a message.
                if (state == -3) {
                    msg = context.getText(R.string.strength_3);
                } else if (state == -2) {
                    msg = context.getText(R.string.strength_2);
                } else if (state == -1) {
                    // -1 marks a failed update and shows the sync problem icon with its message.
                    tintResIcon = lightWidget ? R.drawable.ic_sync_problem_white_48dp
                            : R.drawable.ic_sync_problem_black_48dp;
                    msg = context.getText(R.string.strength_1);
                } else if (strength == 0 || proximity == 0) {
                    // No rain is when either strength or proximity is zero; the cloud-off icon
                    // replaces the bars only if the global widgetNoRain flag is set.
                    if (defaultPrefs.getBoolean("widgetNoRain", false)) {
                        tintResIcon = lightWidget ? R.drawable.ic_cloud_off_white_48dp
                                : R.drawable.ic_cloud_off_black_48dp;
                    }
                    msg = context.getText(R.string.strength0);
                } else {
                    // With rain, the message text is cleared and the bars carry the information.
                    msg = null;
                }

                // determine if the widget is one of the thin ones

                boolean thin = Arrays.binarySearch(thinWidgetIds, appWidgetIds[i]) >= 0;

                // Keyguard widgets use the wide layout.
                boolean wide = WidgetHelper.isKeyguardWidget(manager, appWidgetIds[i]);

                // create the proper widget

                RemoteViews views = WidgetHelper.createRemoteViews(context, deviceType, wide, thin,
                        lightWidget, widgetTheme);

                // If thin selection is light, then always icons are light. Otherwise, they are
                // dark. Thin overrides!

                if (thin && state != -3 && state != -2) {
                    // For thin widgets with theme 0, an icon always replaces the bars, chosen by
                    // state and proximity bucket. For example proximity 30 lies in (25, 50] and
                    // selects widget_thin_50, while proximity 0 selects widget_thin_0.
                    if (lightWidget && widgetTheme == 0) {
                        if (state == -1) {
                            tintResIcon = R.drawable.ic_sync_problem_white_48dp;
                        } else if (strength == 0 || proximity == 0) {
                            tintResIcon = R.drawable.widget_thin_0;
                        } else if (proximity > 0 && proximity <= 25) {
                            tintResIcon = R.drawable.widget_thin_25;
                        } else if (proximity > 25 && proximity <= 50) {
                            tintResIcon = R.drawable.widget_thin_50;
                        } else if (proximity > 50 && proximity <= 75) {
                            tintResIcon = R.drawable.widget_thin_75;
                        } else if (proximity > 75) {
                            tintResIcon = R.drawable.widget_thin_100;
                        }
                    } else if (!lightWidget && widgetTheme == 0) {
                        // Same buckets as the light branch, using the black drawables.
                        if (state == -1) {
                            tintResIcon = R.drawable.ic_sync_problem_black_48dp;
                        } else if (strength == 0 || proximity == 0) {
                            tintResIcon = R.drawable.widget_thin_0_black;
                        } else if (proximity > 0 && proximity <= 25) {
                            tintResIcon = R.drawable.widget_thin_25_black;
                        } else if (proximity > 25 && proximity <= 50) {
                            tintResIcon = R.drawable.widget_thin_50_black;
                        } else if (proximity > 50 && proximity <= 75) {
                            tintResIcon = R.drawable.widget_thin_75_black;
                        } else if (proximity > 75) {
                            tintResIcon = R.drawable.widget_thin_100_black;
                        }
                    } else if (lightWidget && (widgetTheme == 1 || widgetTheme == 2
                            || widgetTheme == 3)) {
                        // For thin widgets with themes 1 to 3, only the failed-update state
                        // overrides the icon, which also drops any cloud-off icon chosen above.
                        if (state == -1) {
                            tintResIcon = R.drawable.ic_sync_problem_white_48dp;
                        }
                    } else if (!lightWidget && (widgetTheme == 1 || widgetTheme == 2
                            || widgetTheme == 3)) {
                        if (state == -1) {
                            tintResIcon = R.drawable.ic_sync_problem_black_48dp;
                        }
                    }
                }

                views.setTextViewText(R.id.message, msg);

                // Exactly one of message, icon and bar display is visible: the message for -3 and
                // -2, the icon when one was chosen, otherwise the bars.
                if (state == -3 || state == -2) {
                    views.setViewVisibility(R.id.messageParent, View.VISIBLE);
                    views.setViewVisibility(R.id.widget_icon, View.GONE);
                    views.setViewVisibility(R.id.displays, View.GONE);
                } else {
                    if (tintResIcon != -1) {
                        views.setViewVisibility(R.id.messageParent, View.GONE);
                        views.setViewVisibility(R.id.widget_icon, View.VISIBLE);
                        views.setViewVisibility(R.id.displays, View.GONE);
                        // The image goes into widget_icon2, while visibility is switched on its
                        // widget_icon container.
                        views.setImageViewResource(R.id.widget_icon2, tintResIcon);
                    } else {
                        views.setViewVisibility(R.id.messageParent, View.GONE);
                        views.setViewVisibility(R.id.widget_icon, View.GONE);
                        views.setViewVisibility(R.id.displays, View.VISIBLE);
                    }
                }

                // Rounding up keeps any small positive proximity visible: 0.2 becomes 1 on a 0 to
                // 100 bar.
                int intProximity = (int) Math.ceil(proximity);

                views.setProgressBar(R.id.proximity, 100, intProximity, false);

                // Strength is passed as is and area is truncated toward zero, so an area of 0.9
                // shows as an empty bar.
                views.setProgressBar(R.id.strength, 100, strength, false);
                views.setProgressBar(R.id.area, 100, (int) area, false);

                if (widgetTheme == 1) {
                    // Theme 1 layouts carry more and less variants of each bar; all are filled
                    // alike and the trend code below picks which one shows.
                    views.setProgressBar(R.id.proximity_more, 100, intProximity, false);
                    views.setProgressBar(R.id.proximity_less, 100, intProximity, false);
                    views.setProgressBar(R.id.strength_more, 100, strength, false);
                    views.setProgressBar(R.id.strength_less, 100, strength, false);
                    views.setProgressBar(R.id.area_more, 100, (int) area, false);
                    views.setProgressBar(R.id.area_less, 100, (int) area, false);
                }

                // set arrows properly

                if (widgetTheme == 0) {
                    // Theme 0 decodes fresh icons for every widget and tints each by its trend
                    // through tintTrend.
                    Resources r = context.getResources();
                    Bitmap bitmap = BitmapFactory.decodeResource(r,
                            lightWidget ? R.drawable.ic_keyboard_tab_white_18dp
                                    : R.drawable.ic_keyboard_tab_black_18dp);
                    bitmap = tintTrend(bitmap, proximityPrev, proximity, lightWidget);
                    views.setImageViewBitmap(R.id.proximity_arrow, bitmap);

                    bitmap = BitmapFactory.decodeResource(r,
                            lightWidget ? R.drawable.ic_bubble_chart_white_18dp
                                    : R.drawable.ic_bubble_chart_black_18dp);
                    bitmap = tintTrend(bitmap, strengthPrev, strength, lightWidget);
                    views.setImageViewBitmap(R.id.strength_drop, bitmap);

                    bitmap = BitmapFactory.decodeResource(r,
                            lightWidget ? R.drawable.ic_pie_chart_white_18dp
                                    : R.drawable.ic_pie_chart_black_18dp);
                    bitmap = tintTrend(bitmap, areaPrev, area, lightWidget);
                    views.setImageViewBitmap(R.id.area_cloud, bitmap);
                } else if (widgetTheme == 1) {
                    // Proximity uses the same 0.0001 tolerance as tintTrend; strength and area
                    // below are compared exactly.
                    if (proximity > proximityPrev + 0.0001f) {
                        views.setViewVisibility(R.id.proximity_x, View.GONE);
                        views.setViewVisibility(R.id.proximity_more_x, View.VISIBLE);
                        views.setViewVisibility(R.id.proximity_less_x, View.GONE);
                    } else if (proximity < proximityPrev - 0.0001f) {
                        views.setViewVisibility(R.id.proximity_x, View.GONE);
                        views.setViewVisibility(R.id.proximity_more_x, View.GONE);
                        views.setViewVisibility(R.id.proximity_less_x, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.proximity_x, View.VISIBLE);
                        views.setViewVisibility(R.id.proximity_more_x, View.GONE);
                        views.setViewVisibility(R.id.proximity_less_x, View.GONE);
                    }

                    if (strength > strengthPrev) {
                        views.setViewVisibility(R.id.strength_x, View.GONE);
                        views.setViewVisibility(R.id.strength_more_x, View.VISIBLE);
                        views.setViewVisibility(R.id.strength_less_x, View.GONE);
                    } else if (strength < strengthPrev) {
                        views.setViewVisibility(R.id.strength_x, View.GONE);
                        views.setViewVisibility(R.id.strength_more_x, View.GONE);
                        views.setViewVisibility(R.id.strength_less_x, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.strength_x, View.VISIBLE);
                        views.setViewVisibility(R.id.strength_more_x, View.GONE);
                        views.setViewVisibility(R.id.strength_less_x, View.GONE);
                    }

                    if (area > areaPrev) {
                        views.setViewVisibility(R.id.area_x, View.GONE);
                        views.setViewVisibility(R.id.area_more_x, View.VISIBLE);
                        views.setViewVisibility(R.id.area_less_x, View.GONE);
                    } else if (area < areaPrev) {
                        views.setViewVisibility(R.id.area_x, View.GONE);
                        views.setViewVisibility(R.id.area_more_x, View.GONE);
                        views.setViewVisibility(R.id.area_less_x, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.area_x, View.VISIBLE);
                        views.setViewVisibility(R.id.area_more_x, View.GONE);
                        views.setViewVisibility(R.id.area_less_x, View.GONE);
                    }
                } else if (widgetTheme == 2 || widgetTheme == 3) {
                    int c;
                    int reverseColor;
                    // Theme 2 and theme 3 swap the two discrete colors, and reverseColor is the
                    // opposite of the widget brightness.
                    if (widgetTheme == 2) {
                        c = context.getResources().getColor(
                                lightWidget ? R.color.discrete_light : R.color.discrete_dark);
                        reverseColor = lightWidget ? 0xFFFFFFFF : 0xFF000000;
                    } else {
                        c = context.getResources().getColor(
                                lightWidget ? R.color.discrete_dark : R.color.discrete_light);
                        reverseColor = lightWidget ? 0xFF000000 : 0xFFFFFFFF;
                    }

                    // Converts proximity percent into distance: radius 20 and proximity 75 give 20
                    // * 25 / 100 = 5; proximity 0 gives the full radius.
                    float distance =
                            radius * (100.0f - proximity) / 100.0f;
                    String value = amountFormat.format(RainUtil.toUserUnits(context,
                            distance));
                    // compensate small distances around zero
                    if (value.equals("0.0") || value.equals("-0.0") || value.equals("0")
                            || value.equals("-0")) {
                        // A distance that formats to zero in either sign is treated as exactly
                        // zero, so the value text below stays blank.
                        distance = 0;
                        value = "0";
                    }

                    String units = RainUtil.getUnitLabel(context);
                    // The distance is shown only when it is above zero and below the radius; no
                    // rain gives distance equal to radius and a blank value.
                    views.setTextViewText(R.id.proximityValue, distance != 0 && !(distance >= radius)
                            ? String.format("\u2248%1$s %2$s", value, units) : "");
                    views.setTextColor(R.id.proximityValue, c);
                    views.setTextColor(R.id.proximityText, c);

                    views.setTextViewText(R.id.proximityTrend, proximity > proximityPrev
                            + 0.0001f ? ">" : (proximity < proximityPrev - 0.0001f ? "<" : "="));
                    // The trend symbol gets the contrasting color only when rain is within the
                    // radius; otherwise it blends with the label color c.
                    views.setTextColor(R.id.proximityTrend,
                            distance >= radius ? c : reverseColor);

                    value = RainUtil.formatRainRating(context, strength);
                    // A zero strength leaves the value blank and, below, colors the trend like the
                    // labels.
                    views.setTextViewText(R.id.strengthValue, strength != 0 ? value : "");
                    views.setTextColor(R.id.strengthValue, c);
                    views.setTextColor(R.id.strengthText, c);

                    views.setTextViewText(R.id.strengthTrend, strength > strengthPrev ? ">"
                            : (strength < strengthPrev ? "<" : "="));
                    views.setTextColor(R.id.strengthTrend, strength != 0 ? reverseColor : c);

                    // Area is formatted through the clamped variant of the rating formatter, and a
                    // zero area is left blank.
                    value = RainUtil.formatRainRatingClamped(context, area);
                    views.setTextViewText(R.id.areaValue, area != 0 ? value : "");
                    views.setTextColor(R.id.areaValue, c);
                    views.setTextColor(R.id.areaText, c);

                    views.setTextViewText(R.id.areaTrend, area > areaPrev ? ">"
                            : (area < areaPrev ? "<" : "="));
                    views.setTextColor(R.id.areaTrend, area != 0 ? reverseColor : c);
                }

                // Each widget gets its own click intent built from the location key and its id.
                views.setOnClickPendingIntent(R.id.viewx_background,
                        LocationUtil.getPendingIntent(context, locationKey, appWidgetIds[i]));

                // The background is applied last, after the layout and texts are set.
                WidgetHelper.applyBackground(widgetTheme, widgetBg, views);

                // Pushes the finished views for this widget id.
                manager.updateAppWidget(appWidgetIds[i], views);
            }
        }
    }

    /**
     * Sets the source to get weather data from.
     *
     * @param source the source to get data from
     */
    public void setSource(RainSource source) {
        this.source = source;
        // The radius is read again every time a source is set, falling back to the maximum radius
        // when the location has no radiusWidget value.
        radius = prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(context));
    }

    /**
     * Completely loads the weather and updates the widgets.
     *
     * @return true, if the fetching of the weather data succeeded
     */
    public synchronized boolean refresh() {
        // Stays -1 if anything fails before the current state is read, which makes refresh return
        // false.
        int state = -1;

        try {

            WeatherResult result = new WeatherResult();

            boolean privacy = defaultPrefs.getBoolean("privacyPolicy", false);

            // Without accepted privacy preference no forecast is requested, and an empty
            // WeatherResult is drawn instead.
            if (privacy) {
                result = source.getCurrentForecast();
                // A null forecast is replaced by an empty result so the getters below have an
                // object to read.
                if (result == null) {
                    result = new WeatherResult();
                }
            }

            state = result.getState();
            int strength = result.getStrength();
            float proximity = result.getProximity();
            float area = result.getArea();

            // Wall-clock time, compared with the previous forecast timestamp for staleness.
            long time = System.currentTimeMillis();

            // Previous values feed only the trend displays.
            result = source.getPreviousForecast();

            result.getState();

            int strengthOld = result.getStrength();
            float proximityOld = result.getProximity();
            float areaOld = result.getArea();

            // old values become invalid after twice the update interval
            if (time - result.getTimestamp() > 2L * (source.getIntervalMinutes() * 60000)) {
                // Zeroed previous values make every trend compare against zero.
                strengthOld = 0;
                proximityOld = 0;
                areaOld = 0;
            }

            // update widgets accordingly

            updateWidgets(state, strength, proximity, area, strengthOld, proximityOld, areaOld);
        } catch (InterruptedException e) {
            // Marks the source cancelled, so the cleanup in finally skips its work.
            source.setCancelled(true);
        } catch (Throwable t) {
            // Any other failure is logged and swallowed, so refresh returns normally.
            Log.w("RainAlarm", t);
        } finally {
            // Runs after success and after every caught failure alike.
            cleanupWidgets();
        }

        // States -2 and -3 also count as success; only -1 reports failure.
        return state != -1;
    }

    /**
     * If possible, it does cleanup by destroying widgets that no longer exist.
     */
    protected void cleanupWidgets() {
        try {

            // Skipped after a cancelled fetch, so no widgets are unregistered on an interrupted
            // run.
            if (!source.isCancelled()) {
                int[] systemIds = WidgetHelper.getWidgetIds(context);

                // check if some widgets of this location have vanished and clean them up

                int[] ids = LocationUtil.getWidgetIds(context, locationKey);

                // Each location widget id is looked up linearly in the system list, stopping at
                // the first match.
                for (int id : ids) {
                    boolean found = false;
                    for (int i = 0; i < systemIds.length && !found; i++) {
                        if (systemIds[i] == id) {
                            found = true;
                        }
                    }
                    if (!found) {
                        // Ids missing from the system list are unregistered one at a time, passing
                        // false as the flag.
                        RainAppWidgetProvider.unregisterWidget(context, id, false);
                    }
                }
            }
        } catch (Exception e) {
            // Cleanup failures are only logged, so they never propagate out of the finally block
            // in refresh.
            Log.w("RainAlarm", e);
        }
    }
}
