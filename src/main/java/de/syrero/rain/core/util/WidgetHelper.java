/*
 * Chooses and prepares the RemoteViews layouts for the rain widgets and answers questions about
 * the widgets placed on the device. getLayoutResId maps a style, lock-screen flag, thin flag, dark
 * flag and theme number to a layout resource. createRemoteViews inflates that layout for the app's
 * own package, and applyBackground then recolors the view's background image and message text. The
 * two provider-specific id getters query AppWidgetManager and return sorted arrays, never null.
 * isKeyguardWidget reads a widget's host category through reflection, and getDeviceType caches a
 * launcher-and-model check in a static field shared by all callers.
 */
package de.syrero.rain.core.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import de.syrero.android.core.util.WidgetUtil;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainAppWidgetProvider;
import de.syrero.rain.core.RainAppWidgetProviderThin;
import de.syrero.rain.core.RainConstants;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * All members are static, so callers use the class directly; getWidgetIds, used by
 * getWidgetIdsWithTerminator, comes from WidgetUtil.
 */
public class WidgetHelper extends WidgetUtil implements RainConstants {

	/**
	 * Cached result of detectDeviceType, where -1 means not yet computed. Detection only ever
	 * yields 0 or 1, so once it has run the check in getDeviceType never triggers it again.
	 */
	static int												deviceType				= -1;

	/**
	 * Searched with Arrays.binarySearch but never sorted, so any new entry must keep the array in
	 * ascending order.
	 */
	private static final String[]	launcherPackages	= { "com.sec.android.app.launcher", "com.sec.android.app.twlauncher" };

	/**
	 * Models for which detection yields 0 even when the matching launcher is the home app. Entries
	 * are compared exactly and case-sensitively against Build.MODEL.
	 */
	private static final String[]	samsungModels			= { "GT-I9100", "GT-I9100G", "GT-I9100T", "GT-I9210T", "GT-I9100M", "SGH-I757M", "SGH-I727R", "SGH-I927",
			"SGH-T989D", "GT-I9108", "GT-I9100P", "ISW11SC", "SC-02C", "SHW-M250K", "SHW-M250L", "SHW-M250S", "SGH-I777", "SGH-I727", "SGH-I927", "SPH-D710",
			"SGH-T989", "SCH-R760", "GT-N7000", "SHV-E160K", "SHV-E160L", "SHV-E160S", "SGH-I717", "SC-05D", "SGH-T879", "GT-I9220", "GT-I9228", "SCH-I889",
			"SGH-I717", "GT-I8190", "GT-I8730", "GT-N5100", "GT-N5110", "GT-N5120" };
	static {
		// binarySearch in detectDeviceType needs a sorted array; sorting once at class load lets
		// the list above be written in any order.
		Arrays.sort(samsungModels);
	}

	/**
	 * The lock-screen flag wins over widgetStyle and isThin. After it, widgetStyle 1 selects the
	 * alt family, isThin selects the thin variant, and isDark with theme 0 to 3 picks the exact
	 * layout. For example, (1, false, true, false, 2) returns alt_thin_holo_bright. A theme
	 * outside 0..3 falls back to the classic dark layout of the chosen family whatever isDark is,
	 * so (1, false, true, false, 7) returns alt_thin_classic_dark.
	 */
	public static int getLayoutResId(final int widgetStyle, final boolean isLockscreen, final boolean isThin, final boolean isDark, final int theme) {
		if (isLockscreen) {
			if (isDark) {
				if (theme == 0) {
					return AppResources.Layout.rain_appwidget_lock_classic_dark;
				} else if (theme == 1) {
					return AppResources.Layout.rain_appwidget_lock_gb_dark;
				} else if (theme == 2) {
					return AppResources.Layout.rain_appwidget_lock_holo_dark;
				} else if (theme == 3) {
					return AppResources.Layout.rain_appwidget_lock_material_dark;
				}

			} else {
				if (theme == 0) {
					return AppResources.Layout.rain_appwidget_lock_classic_bright;
				} else if (theme == 1) {
					return AppResources.Layout.rain_appwidget_lock_gb_bright;
				} else if (theme == 2) {
					return AppResources.Layout.rain_appwidget_lock_holo_bright;
				} else if (theme == 3) {
					return AppResources.Layout.rain_appwidget_lock_material_bright;
				}
			}
			// Reached when the theme is outside 0..3: lock-screen widgets then get the classic
			// dark lock layout, bright or not.
			return AppResources.Layout.rain_appwidget_lock_classic_dark;
		} else if (widgetStyle == 1) {
			if (isThin) {
				if (isDark) {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_alt_thin_classic_dark;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_alt_thin_gb_dark;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_alt_thin_holo_dark;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_alt_thin_material_dark;
					}

				} else {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_alt_thin_classic_bright;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_alt_thin_gb_bright;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_alt_thin_holo_bright;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_alt_thin_material_bright;
					}
				}
				// Fallback for an unknown theme in the alt thin family, in both the dark and the
				// bright branch.
				return AppResources.Layout.rain_appwidget_alt_thin_classic_dark;

			} else {
				if (isDark) {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_alt_classic_dark;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_alt_gb_dark;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_alt_holo_dark;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_alt_material_dark;
					}

				} else {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_alt_classic_bright;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_alt_gb_bright;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_alt_holo_bright;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_alt_material_bright;
					}
				}
				return AppResources.Layout.rain_appwidget_alt_classic_dark;
			}

		} else {
			if (isThin) {
				if (isDark) {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_thin_classic_dark;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_thin_gb_dark;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_thin_holo_dark;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_thin_material_dark;
					}

				} else {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_thin_classic_bright;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_thin_gb_bright;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_thin_holo_bright;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_thin_material_bright;
					}
				}
				return AppResources.Layout.rain_appwidget_thin_classic_dark;

			} else {
				if (isDark) {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_classic_dark;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_gb_dark;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_holo_dark;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_material_dark;
					}

				} else {
					if (theme == 0) {
						return AppResources.Layout.rain_appwidget_classic_bright;
					} else if (theme == 1) {
						return AppResources.Layout.rain_appwidget_gb_bright;
					} else if (theme == 2) {
						return AppResources.Layout.rain_appwidget_holo_bright;
					} else if (theme == 3) {
						return AppResources.Layout.rain_appwidget_material_bright;
					}
				}
			}
		}
		// Reached only by the standard non-thin branch with a theme outside 0..3; every other
		// branch returns its own classic dark fallback before this line.
		return AppResources.Layout.rain_appwidget_classic_dark;
	}

	/**
	 * The arguments pass straight to getLayoutResId, so (0, false, false, true, 1) inflates the
	 * standard gb dark layout. The layout id must belong to this app's package, because that
	 * package name is used to build the views.
	 */
	public static RemoteViews createRemoteViews(final Context context, final int widgetStyle, final boolean isLockscreen, final boolean isThin,
			final boolean dark, final int theme) {
		return new RemoteViews(context.getPackageName(), getLayoutResId(widgetStyle, isLockscreen, isThin, dark, theme));
	}

	/**
	 * Changes only the viewx_background image and the message text color of an already built view.
	 * Even indexes get white text and odd indexes black text. An index outside 0..5 changes
	 * nothing, so the view keeps whatever its layout set.
	 */
	public static void applyBackground(final int widgetTheme, final int backgroundIndex, final RemoteViews views) {
		// Theme 2 uses the holo drawables, theme 3 the material ones, and any other theme, 0 and 1
		// included, the plain shape set.
		if (widgetTheme == 2) {
			if (backgroundIndex == 0) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 1) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo_white);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			} else if (backgroundIndex == 2) {
				// Indexes 2 and 3 share the transparent drawable and differ only in text color;
				// this holds for all three theme sets.
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 3) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			} else if (backgroundIndex == 4) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo_darkblue);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 5) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo_lightblue);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			}
		} else if (widgetTheme == 3) {
			if (backgroundIndex == 0) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 1) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material_white);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			} else if (backgroundIndex == 2) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 3) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			} else if (backgroundIndex == 4) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material_darkblue);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 5) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material_lightblue);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			}
		} else {
			if (backgroundIndex == 0) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 1) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_white);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			} else if (backgroundIndex == 2) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 3) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			} else if (backgroundIndex == 4) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_darkblue);
				views.setTextColor(AppResources.ViewIds.message, Color.WHITE);
			} else if (backgroundIndex == 5) {
				views.setImageViewResource(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_lightblue);
				views.setTextColor(AppResources.ViewIds.message, Color.BLACK);
			}
		}
	}

	public static boolean isKeyguardWidget(final AppWidgetManager awm, final int appWidgetId) {
		// The widget options and host category are only read from API 17 on; below that, every
		// widget counts as a home-screen widget.
		if (RainUtil.getSdkVersion() < 17) {
			return false;
		}

		try {
			// Because the method is looked up by reflection, its absence only throws here, and the
			// catch below turns that into false.
			final Method method = AppWidgetManager.class.getMethod("getAppWidgetOptions", int.class);

			final Bundle options = (Bundle) method.invoke(awm, appWidgetId);
			// A missing category key gives -1, which is not the keyguard category, so such widgets
			// count as home-screen ones. A null bundle throws and also ends in false.
			if (options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD) {
				return true;
			}
		} catch (final Exception e) {
			// options not available: treat as home screen widget
		}

		return false;
	}

	/**
	 * Returns the ids of widgets bound to RainAppWidgetProvider in ascending order. Any Throwable,
	 * errors included, is logged and replaced by an empty array.
	 */
	public static int[] getWideWidgetIds(final Context context) {
		int[] ids;
		try {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, RainAppWidgetProvider.class));
			// Sorts in place. A null result from getAppWidgetIds makes this throw, and the catch
			// then returns an empty array instead.
			Arrays.sort(ids);
		} catch (final Throwable e) {
			Log.w("RainAlarm", "AppWidgetManager.getInstance", e);
			ids = new int[0];
		}

		return ids;
	}

	/**
	 * Same contract as getWideWidgetIds, but for widgets bound to RainAppWidgetProviderThin.
	 */
	public static int[] getThinWidgetIds(final Context context) {
		int[] ids;
		try {
			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

			ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, RainAppWidgetProviderThin.class));
			// As with getWideWidgetIds, the result is sorted, and any failure gives an empty array,
			// never null.
			Arrays.sort(ids);
		} catch (final Throwable e) {
			Log.w("RainAlarm", "AppWidgetManager.getInstance", e);
			ids = new int[0];
		}

		return ids;
	}

	/**
	 * Copies the inherited id list and appends -1 as a final marker. For example, ids [5, 9]
	 * become [5, 9, -1], and an empty list becomes [-1].
	 */
	public static int[] getWidgetIdsWithTerminator(final Context context) {
		final int[] oldids = getWidgetIds(context);
		// One extra slot holds the marker, and the copy keeps the order in which getWidgetIds
		// returned the ids.
		final int[] ids = new int[oldids.length + 1];
		System.arraycopy(oldids, 0, ids, 0, oldids.length);
		ids[oldids.length] = -1;
		return ids;
	}

	/**
	 * Detects lazily and caches the result. Locking on the class means two threads calling first
	 * at the same time still run detection only once.
	 */
	public static int getDeviceType(final Context context) {
		synchronized (WidgetHelper.class) {
			if (deviceType == -1) {
				deviceType = detectDeviceType(context);
			}
		}
		return deviceType;
	}

	// 1 only for a Samsung launcher on a model not in the list, otherwise 0
	private static int detectDeviceType(final Context context) {
		// A null package skips both checks and gives 0.
		final String pkg = RainUtil.getHomeActivityPackage(context);
		if (pkg != null && Arrays.binarySearch(launcherPackages, pkg) >= 0) {
			// The model match is exact, so "GT-I9100" is found but a model string with an extra
			// suffix, such as "GT-I9100X", is not and yields 1.
			if (Arrays.binarySearch(samsungModels, Build.MODEL) >= 0) {
				return 0;
			} else {
				return 1;
			}
		}
		return 0;
	}

}
