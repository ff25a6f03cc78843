/*
 * Edits the look of one home-screen widget: a theme type, a background and the location the widget
 * shows. The key has the form widget_<id>. setKey, or the constructor, parses the id and opens
 * that widget's own SharedPreferences, and getSharedPreferences returns that store. The dialog
 * changes the in-memory choice with setTheme and stores it and refreshes the widget with
 * applyTheme. getSummary turns the numeric codes into localized names.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;
import de.syrero.rain.core.util.WidgetHelper;

import java.util.Arrays;

public class WidgetThemeDialogPreference extends DialogPreference implements
		RainConstants {

	private Object[] defaultValues;
	/**
	 * Theme code as getSummary maps it: 0 classic, 1 compact, 2 holo, 3 material; 3 is also the
	 * fallback when no value is stored.
	 */
	private int type = 3;
	/**
	 * Background code: 0 black, 1 white, 2 transparent white, 3 transparent black, 4 dark blue, 5
	 * light blue; 4 is the fallback when no value is stored.
	 */
	private int background = 4;
	private String locationId = null;

	/**
	 * Widget id parsed from the key; it stays -1 until a key is set.
	 */
	int widgetId = -1;
	/**
	 * The widget's own preference store. It is null until a key is set, and applyTheme and
	 * onSetInitialValue need it to be non-null.
	 */
	SharedPreferences preferences = null;

	public WidgetThemeDialogPreference(final Context context,
			final AttributeSet attrs) {
		this(
				context,
				attrs,
				TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
						android.R.attr.dialogPreferenceStyle));
	}

	public WidgetThemeDialogPreference(final Context context,
			final AttributeSet attrs, final int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public WidgetThemeDialogPreference(final Context context,
			final AttributeSet attrs, final int defStyle, final int defStyleRes) {
		this(context, attrs, defStyle, defStyleRes, null);
	}

	public WidgetThemeDialogPreference(final Context context,
			final AttributeSet attrs, final int defStyle, final int defStyleRes, final String key) {
		super(context, attrs, defStyle, defStyleRes);
		
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.Preference, defStyle, defStyleRes);

            if (a.hasValue(R.styleable.Preference_defaultValue)) {
            	defaultValues = (Object[]) onGetDefaultValue(a,
                        R.styleable.Preference_defaultValue);
            } else if (a.hasValue(R.styleable.Preference_android_defaultValue)) {
                defaultValues = (Object[]) onGetDefaultValue(a,
                        R.styleable.Preference_android_defaultValue);
            }

            a.recycle();
        }
        
        // setKey is overridden below to parse the widget id and load the stored theme, so passing
        // a key here does both.
        if (key != null) {
			setKey(key);
		}
        
        final String k = getKey();

		// Handles a key set by the superclass constructor from the XML attributes; when setKey
		// above has already loaded preferences, this block is skipped.
		if (k != null && preferences == null) {
			// Example: the key widget_42 gives widgetId 42, while a suffix that is not a number
			// makes parseInt throw NumberFormatException.
			widgetId = Integer.parseInt(getKey().substring(
					"widget_".length()));
			preferences = WidgetHelper.getWidgetPreferences(getContext(), widgetId);

			onSetInitialValue(true, null);
		}
	}

	@SuppressWarnings("unused")
	public WidgetThemeDialogPreference(final Context context, String key) {
		this(
				context,
				null,
				TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
						android.R.attr.dialogPreferenceStyle),
						0, 
						key);
	}

	/**
	 * Only updates the fields and refreshes the row; nothing is stored until applyTheme is called.
	 */
	public void setTheme(final int type, final int background,
			final String locationId) {
		this.type = type;
		this.background = background;
		this.locationId = locationId;

		notifyChanged();
	}

	public Object[] getThemeValues() {
		// The order is type, background, location id, which is the same layout onSetInitialValue
		// expects in its default argument.
		return new Object[] { type, background, locationId };
	}

	public void applyTheme() {

		callChangeListener(getThemeValues());

		final SharedPreferences.Editor editor = preferences.edit();
		// Only type and background are stored here; the location link goes through
		// LocationUtil.moveWidget below.
		editor.putInt("widgetTheme_type", type);
		editor.putInt("widgetTheme_bg", background);
		editor.apply();

		// Moves the widget to the chosen location, then requests a widget update and schedules the
		// check, in that order.
		LocationUtil.moveWidget(getContext(),
				locationId, widgetId);
		AlarmUtil.requestWidgetUpdate(getContext(),
				locationId, false);
		AlarmUtil
				.scheduleCheck(getContext(), locationId, "WidgetThemeDialogPreference");
		
		notifyChanged();
		
  		final int[] ids = WidgetHelper.getThinWidgetIds(getContext());
  		
  		AnalyticsTracker tracker = AnalyticsTracker
  				.getInstance(getContext());

  		Bundle bundle = new Bundle();
  		bundle.putString("type", "" + type);
  		bundle.putString("background", "" + background);
  		// A non-negative binarySearch result means widgetId is among the thin widget ids and is
  		// logged as 1x1; anything else is logged as 2x1.
  		bundle.putString("size", (Arrays.binarySearch(ids, widgetId) >= 0 ? "1x1" : "2x1"));

  		tracker.logEvent("widget", bundle);  		
	}

	public void openDialog() {
		onClick();
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return preferences;
	}

	@Override
	public CharSequence getSummary() {
		final Context context = getContext();
		String type = null;
		// Example: type 3 and background 4 give the material and dark blue strings; a code outside
		// these ranges leaves its name null.
		if (this.type == 2) {
			type = context
					.getString(AppResources.Strings.config_widgetTheme_holo);
		} else if (this.type == 1) {
			type = context
					.getString(AppResources.Strings.config_widgetTheme_compact);
		} else if (this.type == 0) {
			type = context
					.getString(AppResources.Strings.config_widgetTheme_classic);
		} else if (this.type == 3) {
			type = context
					.getString(AppResources.Strings.config_widgetTheme_material);
		}

		String bg = null;
		if (background == 0) {
			bg = context
					.getString(AppResources.Strings.config_widgetTheme_black);
		} else if (background == 1) {
			bg = context
					.getString(AppResources.Strings.config_widgetTheme_white);
		} else if (background == 2) {
			bg = context
					.getString(AppResources.Strings.config_widgetTheme_transparentWhite);
		} else if (background == 3) {
			bg = context
					.getString(AppResources.Strings.config_widgetTheme_transparentBlack);
		} else if (background == 4) {
			bg = context
					.getString(AppResources.Strings.config_widgetTheme_darkblue);
		} else if (background == 5) {
			bg = context
					.getString(AppResources.Strings.config_widgetTheme_lightblue);
		}

		final int[] ids = WidgetHelper
				.getThinWidgetIds(getContext());
		// The same thin-widget test as in applyTheme picks the 1x1 or 2x1 summary format, which is
		// filled with the type name and then the background name.
		if (Arrays.binarySearch(ids, widgetId) >= 0) {

			return String
					.format(context
							.getString(AppResources.Strings.config_widgetSummary1x1),
							type, bg);
		} else {
			return String
					.format(context
							.getString(AppResources.Strings.config_widgetSummary2x1),
							type, bg);
		}
	}

	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		// The default type and background, as the Object[] the constructor takes.
		return new Object[] {3, 4};
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// A different state class means only the superclass state was saved, so the values loaded
		// from the widget store stay in place.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		this.type = myState.type;
		this.background = myState.background;
		this.locationId = myState.locationId;

		// Refreshes the row so that the summary shows the restored values.
		notifyChanged();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.type = type;
		myState.background = background;
		myState.locationId = locationId;
		return myState;
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue,
			final Object defaultValue) {
		if (restoreValue) {
			// Restoring reads from the widget store, falling back to theme 3 and background 4, and
			// asks LocationUtil for the location tied to widgetId.
			type = preferences.getInt("widgetTheme_type", 3);
			background = preferences.getInt("widgetTheme_bg", 4);

			locationId = LocationUtil.getLocationId(getContext(), widgetId);
		} else {
			// Expects an array of at least three entries in getThemeValues order: an Integer type,
			// an Integer background and a String location id. A null array changes nothing.
			Object[] values = (Object[])defaultValue;
			if (values != null) {
				type = (Integer)values[0];
				background = (Integer)values[1];
				locationId = (String)values[2];

				final SharedPreferences.Editor editor = preferences.edit();
				editor.putInt("widgetTheme_type", type);
				editor.putInt("widgetTheme_bg", background);
				editor.apply();

				LocationUtil.moveWidget(getContext(),
						locationId, widgetId);
			}
		}
	}
	
	@Override
    public void setKey(String key) {
        super.setKey(key);
    	
		// Repeats the constructor's parsing for a key set later, then reloads the stored theme and
		// refreshes the row. A key without a numeric suffix after widget_ throws.
		widgetId = Integer.parseInt(getKey().substring(
				"widget_".length()));
		preferences = WidgetHelper.getWidgetPreferences(getContext(), widgetId);

		onSetInitialValue(true, null);

		notifyChanged();
    }

	/** Saved instance state of this preference. */
	private static class SavedState extends Preference.BaseSavedState {
		/**
		 * The parcel order is type, background, location id; the Parcel constructor must read them
		 * in the order writeToParcel writes them.
		 */
		int type;
		int background;
		String locationId;

		public SavedState(final Parcel source) {
			super(source);
			type = source.readInt();
			background = source.readInt();
			locationId = source.readString();
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(type);
			dest.writeInt(background);
			dest.writeString(locationId);
		}

		public SavedState(final Parcelable superState) {
			super(superState);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>() {
					public SavedState createFromParcel(final Parcel in) {
						return new SavedState(in);
					}

					public SavedState[] newArray(final int size) {
						return new SavedState[size];
					}
				};
	}
}
