/*
 * Lets the user choose a notification color from a fixed palette of fifteen ARGB colors shown as
 * swatches in a spinner, backed by a ColorDialogPreference. When the dialog opens, the spinner
 * selects the palette entry equal to the stored color, and if none matches it falls back to index
 * 11 (Color.CYAN). Each selection is passed to the preference immediately, while saving happens
 * only when the dialog is closed positively. Each swatch is a square view filled with its color
 * and outlined in a contrasting gray or white.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.preference.PreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import de.syrero.geo.Rounding;
import de.syrero.rain.core.AppResources.ViewIds;

/**
 * Notification color configuration.
 */
public class NotificationColorDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Fixed palette shared by all instances; spinner positions index straight into it, and the
     * fallback index 11 refers to Color.CYAN.
     */
    static final int[] colors = new int[]{Color.BLACK, Color.WHITE, Color.GRAY, Color.RED,
            0xff7f0000, Color.GREEN, 0xff007f00, Color.BLUE, 0xff00007f, Color.YELLOW,
            0xff7f7f00, Color.CYAN, 0xff007f7f, Color.MAGENTA, 0xff7f007f};

    Spinner colorSpinner;

    /**
     * Black and gray swatches get a white outline so the border stays visible; every other color
     * gets gray.
     */
    public static int contrastColor(int color) {
        if (color == Color.GRAY || color == Color.BLACK) return Color.WHITE;
        return Color.GRAY;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        getArguments();

        ColorDialogPreference cdp = (ColorDialogPreference) getPreference();
        final int notificationColor = cdp.getValue();

        colorSpinner.setAdapter(new SpinnerAdapter() {

            @Override
            public int getCount() {
                return colors.length;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // The open list reuses the same square swatches as the closed spinner.
                return getView(position, convertView, parent);
            }

            @Override
            public Object getItem(int position) {
                return Integer.valueOf(colors[position]);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = new ColorSwatchView(getActivity());
                }
                convertView.setBackgroundColor(colors[position]);
                return convertView;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isEmpty() {
                // The palette is a non-empty constant, so the adapter is never empty.
                return false;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }
        });

        colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                int color = colors[position];
                ((ColorDialogPreference) getPreference()).setValue(color);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        int selectedIdx = -1;

        // Stops at the first match; the stored color must equal a palette entry exactly, including
        // alpha, or no index is found.
        for (int i = 0; i < colors.length && selectedIdx == -1; i++) {
            if (colors[i] == notificationColor) {
                selectedIdx = i;
            }
        }
        // Colors not found in the palette, including unset ones, show Color.CYAN, entry 11.
        if (selectedIdx == -1) selectedIdx = 11;

        colorSpinner.setSelection(selectedIdx);
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);
        colorSpinner = (Spinner) view.findViewById(ViewIds.alarm_notificationColorSpinner);
        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            ((ColorDialogPreference) getPreference()).persistValue();
        }
    }

    static class ColorSwatchView extends View {
        Paint paint;

        int color = Color.BLACK;
        int size;

        Rect textRect;

        public ColorSwatchView(Context context) {
            super(context);
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            // 48 density-independent pixels converted to pixels, e.g. 96 px at density 2, used for
            // both the layout size and the outline.
            size = Rounding.roundHalfUp(48 * getResources().getDisplayMetrics().density);

            // List-style layout parameters give the spinner a fixed square row size.
            setLayoutParams(new AbsListView.LayoutParams(size, size));
            textRect = new Rect();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // outline in a color that stands out against the swatch
            int outlineColor = contrastColor(color);
            paint.setColor(outlineColor);
            // The paint draws only a stroke, so this outlines the swatch and leaves the background
            // color inside visible.
            canvas.drawRect(0, 0, size, size, paint);
        }

        @Override
        public void setBackgroundColor(int color) {
            super.setBackgroundColor(color);
            this.color = color;
        }
    }
}
