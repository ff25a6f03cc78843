/*
 * A preference dialog lets the user choose a style, a background and a location for one app
 * widget, with live previews of how the widget will look. onCreateDialog reads the fragment
 * arguments and builds a background adapter that greys out licensed-only choices. It hands that
 * adapter to WidgetThemeDialogBuilder, which inflates the dialog, wires three spinners and redraws
 * the thin and/or wide previews through WidgetPreviewBinder on every change. The OK button stores
 * the choices through WidgetThemeDialogPreference.setTheme and then reports a positive click to
 * the fragment. onDialogClosed then applies the theme and, when asked to, finishes the hosting
 * configuration activity with a result.
 */
package de.syrero.rain.core.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import de.syrero.android.core.location.LocationHelper;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.RainWidgetUpdater;
import de.syrero.rain.core.util.LicenseManager;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.RainUtil;
import de.syrero.rain.core.util.WidgetHelper;

import java.util.Arrays;

/**
 * Acts as its own click and cancel listener and as the builder's owner; the widget type is coded 0
 * classic, 1 gb/compact, 2 holo, 3 material, and the background index 0 to 5 follows the order of
 * the background spinner items.
 */
public class WidgetThemeDialogFragment extends PreferenceDialogFragmentCompat implements DialogInterface.OnClickListener, RainConstants {

    /**
     * Created in onCreateDialog from the dialog's context; nothing else in this class reads it.
     */
    AnalyticsTracker analytics;
    /**
     * Location id passed in the "locationId" argument; it stays null when the argument is absent,
     * and a null id is matched against a null entry in the location list.
     */
    String locationId = null;
    /**
     * App widget id from the "realWidgetId" argument, -1 when absent; it selects the widget
     * preferences and is returned in the activity result.
     */
    int realWidgetId = -1;
    /**
     * When true, closing the dialog also sets a result on the hosting activity and finishes it.
     */
    boolean closeActivity;

    /**
     * Maps the thin flag, a dark/bright flag and the type code to a widget layout resource;
     * drawPreview passes its whiteText flag as the second argument. Example: thin true, false,
     * type 2 gives the thin holo bright layout. Any type outside 0 to 3 falls back to the classic
     * dark layout of the matching size.
     */
    public static int getWidgetLayout(boolean thin, boolean darkTheme, int type) {

        if (thin) {
            if (darkTheme && type == 0) {
                return AppResources.Layout.base_rain_appwidget_thin_classic_dark;
            }
            if (!darkTheme && type == 0) {
                return AppResources.Layout.base_rain_appwidget_thin_classic_bright;
            }
            if (darkTheme && type == 1) {
                return AppResources.Layout.base_rain_appwidget_thin_gb_dark;
            }
            if (!darkTheme && type == 1) {
                return AppResources.Layout.base_rain_appwidget_thin_gb_bright;
            }
            if (darkTheme && type == 2) {
                return AppResources.Layout.base_rain_appwidget_thin_holo_dark;
            }
            if (!darkTheme && type == 2) {
                return AppResources.Layout.base_rain_appwidget_thin_holo_bright;
            }
            if (darkTheme && type == 3) {
                return AppResources.Layout.base_rain_appwidget_thin_material_dark;
            }
            if (!darkTheme && type == 3) {
                return AppResources.Layout.base_rain_appwidget_thin_material_bright;
            }
            // Reached only for a type code other than 0 to 3.
            return AppResources.Layout.base_rain_appwidget_thin_classic_dark;
        } else {
            if (darkTheme && type == 0) {
                return AppResources.Layout.base_rain_appwidget_classic_dark;
            }
            if (!darkTheme && type == 0) {
                return AppResources.Layout.base_rain_appwidget_classic_bright;
            }

            if (darkTheme && type == 1) {
                return AppResources.Layout.base_rain_appwidget_gb_dark;
            }
            if (!darkTheme && type == 1) {
                return AppResources.Layout.base_rain_appwidget_gb_bright;
            }
            if (darkTheme && type == 2) {
                return AppResources.Layout.base_rain_appwidget_holo_dark;
            }
            if (!darkTheme && type == 2) {
                return AppResources.Layout.base_rain_appwidget_holo_bright;
            }

            if (darkTheme && type == 3) {
                return AppResources.Layout.base_rain_appwidget_material_dark;
            }
            if (!darkTheme && type == 3) {
                return AppResources.Layout.base_rain_appwidget_material_bright;
            }
            return AppResources.Layout.base_rain_appwidget_classic_dark;
        }
    }

    /**
     * Sets the background drawable and the message text colour for a background index: holo (2)
     * and material (3) have their own shapes and every other type uses the plain ones. Indexes 0,
     * 2 and 4 get white text and 1, 3 and 5 black, so index 3 with type 2 gives a transparent
     * shape and black text. An index outside 0 to 5 leaves both views as the layout defines them.
     */
    public static void applyThemeStyle(int type, int backgroundIndex, WidgetPreviewBinder views) {
        if (type == 2) {
            if (backgroundIndex == 0) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 1) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo_white);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            } else if (backgroundIndex == 2) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 3) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            } else if (backgroundIndex == 4) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo_darkblue);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 5) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_holo_lightblue);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            }
        } else if (type == 3) {
            if (backgroundIndex == 0) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 1) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material_white);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            } else if (backgroundIndex == 2) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 3) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            } else if (backgroundIndex == 4) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material_darkblue);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 5) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_material_lightblue);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            }
        } else {
            if (backgroundIndex == 0) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 1) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_white);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            } else if (backgroundIndex == 2) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 3) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_transparent);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            } else if (backgroundIndex == 4) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_darkblue);
                views.setViewTextColor(AppResources.ViewIds.message, Color.WHITE);
            } else if (backgroundIndex == 5) {
                views.setViewImage(AppResources.ViewIds.viewx_background, AppResources.DrawableRes.shape_lightblue);
                views.setViewTextColor(AppResources.ViewIds.message, Color.BLACK);
            }
        }
    }

    /**
     * No-op hook that the builder calls right after inflating the dialog layout and before it
     * looks up any child view.
     */
    void onViewInflated(View view) {
    }

    /**
     * Asks LicenseManager whether the "widget" feature is valid; the background adapter uses the
     * answer to enable its licensed-only entries.
     */
    boolean isWidgetEnabled(Context context) {
        return LicenseManager.isFeatureValidAll(context, "widget");
    }

    /**
     * The builder's OK handler calls this with BUTTON_POSITIVE; the superclass records which
     * button was clicked, and that is how onDialogClosed later receives positiveResult true.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
    }

    /**
     * Builds the dialog from the fragment arguments; getArguments() must not be null, as it is
     * read without a check.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        analytics = AnalyticsTracker.getInstance(getContext());

        Bundle args = getArguments();

        // Missing keys give null, -1 and false, so a fragment without these arguments edits the
        // null location and widget id -1 and never closes its activity.
        locationId = args.getString("locationId");
        realWidgetId = args.getInt("realWidgetId", -1);
        closeActivity = args.getBoolean("closeActivity", false);

        CharSequence widgetTheme_black = getText(AppResources.Strings.config_widgetTheme_black);
        CharSequence widgetTheme_white = getText(AppResources.Strings.config_widgetTheme_white);
        CharSequence widgetTheme_transparentWhite = getText(AppResources.Strings.config_widgetTheme_transparentWhite);
        CharSequence widgetTheme_transparentBlack = getText(AppResources.Strings.config_widgetTheme_transparentBlack);
        CharSequence widgetTheme_darkblue = getText(AppResources.Strings.config_widgetTheme_darkblue);
        CharSequence widgetTheme_lightblue = getText(AppResources.Strings.config_widgetTheme_lightblue);

        // The order here fixes what each background index means: 0 black, 1 white, 2 transparent
        // white, 3 transparent black, 4 dark blue, 5 light blue.
        CharSequence[] items = new CharSequence[]{widgetTheme_black, widgetTheme_white, widgetTheme_transparentWhite, widgetTheme_transparentBlack, widgetTheme_darkblue, widgetTheme_lightblue};

        ArrayAdapter<CharSequence> backgroundAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, items) {
            @Override
            public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The cast holds only while the drop-down item layout's root is a TextView, as
                // with the platform simple_spinner_dropdown_item.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                // Disabled entries are drawn grey and enabled ones white, so the colours follow
                // the license check.
                if (!isEnabled(position)) {
                    tv.setTextColor(Color.GRAY);
                } else {
                    tv.setTextColor(Color.WHITE);
                }
                return view;
            }

            // Black (0) and dark blue (4) can always be picked; the other four backgrounds need
            // the licensed widget feature. This check runs each time the list asks, so a change in
            // license state shows up the next time the list is drawn.
            @Override
            public boolean isEnabled(int position) {
                return position == 0 || position == 4 || isWidgetEnabled(getContext());
            }

        };
        backgroundAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // The fragment goes in as confirm listener, cancel listener and owner, so the builder's OK
        // button and cancel both come back to this fragment. The preference cast requires the
        // dialog to belong to a WidgetThemeDialogPreference.
        final WidgetThemeDialogBuilder builder = new WidgetThemeDialogBuilder(getActivity(), locationId, realWidgetId, this, this, (WidgetThemeDialogPreference) getPreference(), this, backgroundAdapter);

        return builder.createDialog();
    }

    /**
     * Runs when the dialog closes; the theme is applied only after a positive click, and by then
     * the OK handler has already passed the chosen values to setTheme.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((WidgetThemeDialogPreference) getPreference()).applyTheme();
        }

        // closeActivity and the null check limit this to a live hosting activity that asked to be
        // closed, such as a widget configuration screen.
        Activity activity = getActivity();
        if (closeActivity && activity != null) {
            if (!positiveResult) {
                activity.setResult(Activity.RESULT_CANCELED);
            } else {
                // A configuration activity returns the widget id in EXTRA_APPWIDGET_ID with
                // RESULT_OK so the launcher keeps the new widget; RESULT_CANCELED reports that
                // setup was abandoned.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, realWidgetId);
                activity.setResult(Activity.RESULT_OK, resultValue);
            }
            activity.finish();
        }
    }

    /**
     * Inflates a widget layout into a parent view and sets data on its
     * child views, in the manner of RemoteViews.
     */
    private static class WidgetPreviewBinder {
        View root;

        /**
         * Uses the given parent as the root for all later lookups.
         */
        public WidgetPreviewBinder(Context context, ViewGroup parent, int layoutId) {
            root = parent;
            // Clearing the parent first makes each redraw replace the previous preview instead of
            // adding a second copy next to it.
            parent.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null parent, the layout is attached to that parent as it is inflated.
            layoutInflater.inflate(layoutId, parent);
        }

        /**
         * Each setter looks the view up anew under root; an id the current layout lacks gives a
         * null view and a NullPointerException, and the casts below must match the view's real
         * class.
         */
        public void setViewVisibility(int viewId, int visibility) {
            root.findViewById(viewId).setVisibility(visibility);
        }

        public void setViewProgress(int viewId, int max, int progress, boolean indeterminate) {
            ProgressBar bar = (ProgressBar) root.findViewById(viewId);
            bar.setMax(max);
            bar.setProgress(progress);
            bar.setIndeterminate(indeterminate);
        }

        public void setViewBitmap(int viewId, Bitmap bm) {
            ImageView img = (ImageView) root.findViewById(viewId);
            img.setImageBitmap(bm);
        }

        public void setViewText(int viewId, CharSequence text) {
            TextView tv = (TextView) root.findViewById(viewId);
            tv.setText(text);
        }

        public void setViewImage(int viewId, int imageResId) {
            ImageView img = (ImageView) root.findViewById(viewId);
            img.setImageResource(imageResId);
        }

        public void setViewTextColor(int viewId, int color) {
            TextView tv = (TextView) root.findViewById(viewId);
            tv.setTextColor(color);
        }
    }

    /**
     * Holds the dialog's selection state and the two preview containers; createDialog must run
     * once to set up showThin, showWide, the views and the listeners before any preview is drawn.
     */
    static class WidgetThemeDialogBuilder {
        /**
         * Parallel to the location spinner items, so a spinner position indexes straight into this
         * array.
         */
        String[] locationIds;
        Activity activity;
        String selectedLocationId;
        int realWidgetId;

        /**
         * Assigned in createDialog after the spinner listeners are installed; those listeners rely
         * on both containers being set before their first selection callback reaches drawPreview.
         */
        ViewGroup wideView;
        ViewGroup thinView;
        boolean showThin;
        boolean showWide;
        /**
         * These defaults, background 4 and type 3 (material), are overwritten from the widget
         * preferences in createDialog, with the same values used as fallbacks there.
         */
        int backgroundIndex = 4;
        int widgetType = 3;

        DialogInterface.OnClickListener confirmListener;
        DialogInterface.OnCancelListener cancelListener;
        WidgetThemeDialogPreference themeCallback;
        WidgetThemeDialogFragment owner;
        ArrayAdapter<CharSequence> backgroundAdapter;

        Dialog dialog;

        /**
         * prefs are the location preferences for the location given at construction and supply
         * "radiusWidget" to the previews; widgetPrefs are the per-widget preferences holding the
         * stored theme.
         */
        SharedPreferences prefs;
        SharedPreferences widgetPrefs;

        public WidgetThemeDialogBuilder(Activity activity, String selectedLocationId, int realWidgetId, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener, WidgetThemeDialogPreference themeCallback, WidgetThemeDialogFragment owner, ArrayAdapter<CharSequence> backgroundAdapter) {
            super();
            this.activity = activity;
            this.selectedLocationId = selectedLocationId;
            this.realWidgetId = realWidgetId;
            this.confirmListener = confirmListener;
            this.cancelListener = cancelListener;
            this.themeCallback = themeCallback;
            this.owner = owner;

            prefs = LocationHelper.getPreferences(activity, selectedLocationId);
            widgetPrefs = WidgetHelper.getWidgetPreferences(activity, realWidgetId);

            this.backgroundAdapter = backgroundAdapter;
        }

        /**
         * Renders one preview from fixed sample readings into parent. It picks the layout, shows
         * either the thin classic icon or the displays, fills the bars, and then draws trend icons
         * or text according to the type. maxD is the radius used to scale the sample proximity.
         */
        private void drawPreview(Context context, float maxD, ViewGroup parent, int backgroundIndex, int widgetType, boolean thin) {
            // sample previous and current values shown in the preview
            final int proxX = 80;
            // Each pair is a previous and a current sample: proximity rises from 80 to 85,
            // strength stays at 70 and area falls from 35 to 25, which the trend signs ">", "="
            // and "<" below match.
            final double proxNow = 85;
            final int strX = 70;
            final int areaX = 35;
            final float areaNow = 25;

            // Backgrounds 0, 2 and 4 are dark ones that need white text; the same flag selects the
            // dark layout variant and the white icon set.
            boolean whiteText = backgroundIndex == 0 || backgroundIndex == 2 || backgroundIndex == 4;

            int layoutId = getWidgetLayout(thin, whiteText, widgetType);

            WidgetPreviewBinder views = new WidgetPreviewBinder(context, parent, layoutId);

            // Only the thin classic preview shows a single widget icon in place of the readout
            // rows; -1 marks every other combination.
            int widgetIcon = -1;
            if (thin && whiteText && widgetType == 0) {
                widgetIcon = AppResources.DrawableRes.widget_thin_100;
            } else if (thin && !whiteText && widgetType == 0) {
                widgetIcon = AppResources.DrawableRes.widget_thin_100_black;
            }

            if (widgetIcon != -1) {
                views.setViewVisibility(AppResources.ViewIds.messageParent, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.widget_icon, View.VISIBLE);
                views.setViewVisibility(AppResources.ViewIds.displays, View.GONE);

                views.setViewImage(AppResources.ViewIds.widget_icon2, widgetIcon);

            } else {
                // The message area is hidden in both branches because the preview shows sample
                // readings and no status text.
                views.setViewVisibility(AppResources.ViewIds.messageParent, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.widget_icon, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.displays, View.VISIBLE);
            }

            // Bars run from 0 to 100; ceil(85.0) is 85, and the area value 25.0 truncates to 25.
            views.setViewProgress(AppResources.ViewIds.proximity, 100, (int) Math.ceil(proxNow), false);
            views.setViewProgress(AppResources.ViewIds.strength, 100, strX, false);
            views.setViewProgress(AppResources.ViewIds.area, 100, (int) areaNow, false);

            // The gb type has extra more/less bar variants for each reading, and they all get the
            // same sample values.
            if (widgetType == 1) {
                views.setViewProgress(AppResources.ViewIds.proximity_more, 100, (int) Math.ceil(proxNow), false);
                views.setViewProgress(AppResources.ViewIds.proximity_less, 100, (int) Math.ceil(proxNow), false);
                views.setViewProgress(AppResources.ViewIds.strength_more, 100, strX, false);
                views.setViewProgress(AppResources.ViewIds.strength_less, 100, strX, false);
                views.setViewProgress(AppResources.ViewIds.area_more, 100, (int) areaNow, false);
                views.setViewProgress(AppResources.ViewIds.area_less, 100, (int) areaNow, false);
            }

            // Classic uses tinted icons from RainWidgetUpdater.tintTrend; each call gets a
            // previous and a current value (80 to 85, 70 to 70, 35 to 25), so the three icons show
            // a rise, no change and a fall.
            if (widgetType == 0) {
                Resources res = context.getResources();

                int drawable;
                if (whiteText) {
                    drawable = AppResources.DrawableRes.ic_keyboard_tab_white_18dp;
                } else {
                    drawable = AppResources.DrawableRes.ic_keyboard_tab_black_18dp;
                }
                Bitmap bmx = BitmapFactory.decodeResource(res, drawable);

                Bitmap bm = RainWidgetUpdater.tintTrend(bmx, proxX, proxNow, whiteText);
                views.setViewBitmap(AppResources.ViewIds.proximity_arrow, bm);

                if (whiteText) {
                    drawable = AppResources.DrawableRes.ic_bubble_chart_white_18dp;
                } else {
                    drawable = AppResources.DrawableRes.ic_bubble_chart_black_18dp;
                }
                bmx = BitmapFactory.decodeResource(res, drawable);

                bm = RainWidgetUpdater.tintTrend(bmx, strX, strX, whiteText);
                views.setViewBitmap(AppResources.ViewIds.strength_drop, bm);

                if (whiteText) {
                    drawable = AppResources.DrawableRes.ic_pie_chart_white_18dp;
                } else {
                    drawable = AppResources.DrawableRes.ic_pie_chart_black_18dp;
                }
                bmx = BitmapFactory.decodeResource(res, drawable);

                bm = RainWidgetUpdater.tintTrend(bmx, areaX, areaNow, whiteText);
                views.setViewBitmap(AppResources.ViewIds.area_cloud, bm);
            } else if (widgetType == 1) {
                views.setViewVisibility(AppResources.ViewIds.proximity_x, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.proximity_more_x, View.VISIBLE);
                views.setViewVisibility(AppResources.ViewIds.proximity_less_x, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.strength_x, View.VISIBLE);
                views.setViewVisibility(AppResources.ViewIds.strength_more_x, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.strength_less_x, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.area_x, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.area_more_x, View.GONE);
                views.setViewVisibility(AppResources.ViewIds.area_less_x, View.VISIBLE);
            } else if (widgetType == 2 || widgetType == 3) {
                int colorX;
                int trendColorX;
                if (widgetType == 2) {
                    colorX = context.getResources().getColor(whiteText ? AppResources.ColorIds.discrete_light : AppResources.ColorIds.discrete_dark);
                    trendColorX = whiteText ? Color.WHITE : Color.BLACK;
                } else {
                    colorX = context.getResources().getColor(whiteText ? AppResources.ColorIds.discrete_dark : AppResources.ColorIds.discrete_light);
                    trendColorX = whiteText ? Color.BLACK : Color.WHITE;
                }

                // The sample proximity is 15 percent of the radius, so a maxD of 100 gives 15
                // before conversion to user units.
                float proximity = maxD * 15f / 100f;

                String prox = amountFormat.format(RainUtil.toUserUnits(context, proximity));
                // A value that formats as a plain or signed zero is set to "0" and proximity to 0,
                // so the distance text below turns blank.
                if (prox.equals("0.0") || prox.equals("-0.0") || prox.equals("0") || prox.equals("-0")) {
                    prox = "0";
                    proximity = 0;
                }
                String units = RainUtil.getUnitLabel(context);
                // The distance text is blank when proximity is 0 or not below maxD; otherwise it
                // reads as an approximate value with the unit label.
                String proxValue = proximity == 0 || proximity >= maxD ? "" : String.format("≈%1$s %2$s", prox, units);
                views.setViewText(AppResources.ViewIds.proximityValue, proxValue);
                views.setViewTextColor(AppResources.ViewIds.proximityValue, colorX);
                views.setViewTextColor(AppResources.ViewIds.proximityText, colorX);

                views.setViewText(AppResources.ViewIds.proximityTrend, ">");
                // When proximity reaches the radius, the trend sign takes the muted colour of the
                // value text instead of the trend colour.
                views.setViewTextColor(AppResources.ViewIds.proximityTrend, proximity >= maxD ? colorX : trendColorX);

                String rainRating = RainUtil.formatRainRating(context, strX);
                views.setViewText(AppResources.ViewIds.strengthValue, rainRating);
                views.setViewTextColor(AppResources.ViewIds.strengthValue, colorX);
                views.setViewTextColor(AppResources.ViewIds.strengthText, colorX);

                views.setViewText(AppResources.ViewIds.strengthTrend, "=");
                views.setViewTextColor(AppResources.ViewIds.strengthTrend, trendColorX);

                rainRating = RainUtil.formatRainRatingClamped(context, areaNow);
                views.setViewText(AppResources.ViewIds.areaValue, rainRating);
                views.setViewTextColor(AppResources.ViewIds.areaValue, colorX);
                views.setViewTextColor(AppResources.ViewIds.areaText, colorX);

                views.setViewText(AppResources.ViewIds.areaTrend, "<");
                views.setViewTextColor(AppResources.ViewIds.areaTrend, trendColorX);
            }

            // Runs last so the background image and message colour for the chosen index are set
            // after the layout and values are in place.
            applyThemeStyle(widgetType, backgroundIndex, views);
        }

        /**
         * Builds the dialog: it finds which previews to show, loads the stored theme, fills the
         * location, type and background spinners, draws the first previews, and adds an OK button
         * that stores the selection.
         */
        public Dialog createDialog() {
            int[] ids = WidgetHelper.getThinWidgetIds(activity);

            // Arrays.binarySearch gives a reliable answer only when the id arrays from
            // WidgetHelper are sorted in ascending order.
            showThin = Arrays.binarySearch(ids, realWidgetId) >= 0;
            ids = WidgetHelper.getWideWidgetIds(activity);
            showWide = Arrays.binarySearch(ids, realWidgetId) >= 0;

            // A widget id that is in neither list, such as the default -1, gets both previews.
            if (!showThin && !showWide) {
                showThin = true;
                showWide = true;
            }

            // The stored theme sets the initial selections; a widget with no saved values starts
            // at dark blue material.
            backgroundIndex = widgetPrefs.getInt("widgetTheme_bg", 4);
            widgetType = widgetPrefs.getInt("widgetTheme_type", 3);

            LayoutInflater li = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (li == null) {
                throw new IllegalStateException("li == null");
            }

            View v = li.inflate(AppResources.Layout.widget_theme, null);

            if (v == null) {
                throw new IllegalStateException("v == null");
            }

            owner.onViewInflated(v);

            TableLayout table = (TableLayout) v.findViewById(AppResources.ViewIds.table);

            // Column 1 may shrink but not stretch, so long spinner entries do not push the table
            // wider than the dialog.
            table.setColumnShrinkable(1, true);
            table.setColumnStretchable(1, false);

            Spinner location = (Spinner) v.findViewById(AppResources.ViewIds.location);

            locationIds = LocationUtil.getLocationIds(activity);

            CharSequence[] items = new CharSequence[locationIds.length];

            // The match handles null on both sides; if no id matches, the first location is
            // selected, and if ids repeat, the last match wins.
            int pos = 0;
            for (int i = 0; i < locationIds.length; i++) {
                if ((locationIds[i] == null && selectedLocationId == null) || (locationIds[i] != null && selectedLocationId != null && locationIds[i].equals(selectedLocationId))) {
                    pos = i;
                }

                items[i] = LocationUtil.getName(activity, locationIds[i]);
            }

            ArrayAdapter<CharSequence> locationAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
            locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            location.setAdapter(locationAdapter);
            location.setSelection(pos);

            // Only the selected id is updated; prefs and the preview radius remain those of the
            // location given at construction.
            location.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    selectedLocationId = locationIds[pos];
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            Spinner type = (Spinner) v.findViewById(AppResources.ViewIds.type);

            CharSequence widgetTheme_material = activity.getText(AppResources.Strings.config_widgetTheme_material);
            CharSequence widgetTheme_holo = activity.getText(AppResources.Strings.config_widgetTheme_holo);
            CharSequence widgetTheme_compact = activity.getText(AppResources.Strings.config_widgetTheme_compact);
            CharSequence widgetTheme_classic = activity.getText(AppResources.Strings.config_widgetTheme_classic);

            CharSequence[] typeItems = new CharSequence[]{widgetTheme_material, widgetTheme_holo, widgetTheme_compact, widgetTheme_classic};
            final ArrayAdapter<CharSequence> typeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, typeItems);
            typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            type.setAdapter(typeAdapter);
            // The type items run material, holo, compact, classic, the reverse of the type codes,
            // so position = 3 - type: a stored type 3 selects position 0 and position 2 maps back
            // to type 1.
            type.setSelection(3 - widgetType);

            type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    widgetType = 3 - pos;

                    // A type change redraws each visible preview with the current background;
                    // because the binder clears the container first, the preview is replaced, not
                    // added to.
                    if (showThin) {
                        drawPreview(activity, prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(activity)), thinView, backgroundIndex, widgetType, true);
                    }
                    if (showWide) {
                        drawPreview(activity, prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(activity)), wideView, backgroundIndex, widgetType, false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            Spinner background = (Spinner) v.findViewById(AppResources.ViewIds.bg);

            background.setAdapter(backgroundAdapter);
            // The stored index is selected even if its entry is disabled by the license check.
            background.setSelection(backgroundIndex);

            background.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                    // The spinner position is used directly as the background index, in the order
                    // of the background adapter's items.
                    backgroundIndex = pos;

                    if (showThin) {
                        drawPreview(activity, prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(activity)), thinView, backgroundIndex, widgetType, true);
                    }
                    if (showWide) {
                        drawPreview(activity, prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(activity)), wideView, backgroundIndex, widgetType, false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            wideView = (ViewGroup) v.findViewById(AppResources.ViewIds.viewx_wide);

            // The first previews are drawn here; a later selection callback from a spinner redraws
            // them again.
            if (showWide) {
                drawPreview(activity, prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(activity)), wideView, backgroundIndex, widgetType, false);
            } else {
                wideView.setVisibility(View.GONE);
                // The separator is hidden when either preview is missing, since it only divides
                // the two previews.
                v.findViewById(AppResources.ViewIds.viewx_seperator).setVisibility(View.GONE);
            }

            thinView = (ViewGroup) v.findViewById(AppResources.ViewIds.viewx_thin);

            if (showThin) {
                drawPreview(activity, prefs.getFloat("radiusWidget", RainUtil.getMaxRadius(activity)), thinView, backgroundIndex, widgetType, true);
            } else {
                thinView.setVisibility(View.GONE);
                v.findViewById(AppResources.ViewIds.viewx_seperator).setVisibility(View.GONE);
            }

            // OK gets its own handler, and cancel goes to the given listener, which is the
            // fragment.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setOnCancelListener(cancelListener)
                    .setTitle(AppResources.Strings.config_widget).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // setTheme receives the choices before the positive click is reported,
                            // so they are already stored when onDialogClosed calls applyTheme.
                            themeCallback.setTheme(widgetType, backgroundIndex, selectedLocationId);

                            // Reports BUTTON_POSITIVE to the fragment, which lets it treat the
                            // close as positive.
                            confirmListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    }).setView(v);

            // The created dialog is kept in the field as well as returned to the fragment.
            dialog = builder.create();

            return dialog;
        }
    }
}
