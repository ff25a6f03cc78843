/*
 * Keeps an on/off alarm flag, edited through the snooze_dialog layout. A caller sets the time with
 * setSnoozeTime and then calls toggleSnooze. That flips and persists the flag, records the time
 * under alarmsEnabledTime or alarmsDisabledTime in the same SharedPreferences, schedules the alarm
 * check and logs an analytics event. onSetInitialValue either loads the flag or writes the default
 * and clears both time keys. SavedState carries the flag and the time across configuration changes
 * when the preference is not persistent.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;
import de.syrero.android.core.util.AnalyticsTracker;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;
import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;

public class SnoozeDialogPreference extends DialogPreference implements
        RainConstants {

    private boolean enabled;
    /**
     * Time stamp stored with the next toggle; Long.MAX_VALUE stands for no time and clears both
     * stored time keys instead.
     */
    private long snoozeTime = 0;
    /**
     * Fallback flag used when nothing is persisted. onGetDefaultValue reads a missing attribute as
     * true, but with no attribute at all this field stays false.
     */
    private boolean defaultEnabled;

    public SnoozeDialogPreference(Context context) {
        this(context, null);
    }

    public SnoozeDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                        android.R.attr.dialogPreferenceStyle));
    }

    public SnoozeDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public SnoozeDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        setDialogLayoutResource(AppResources.Layout.snooze_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.Preference, defStyle, defStyleRes);

            if (a.hasValue(R.styleable.Preference_defaultValue)) {
                defaultEnabled = (Boolean) onGetDefaultValue(a,
                        R.styleable.Preference_defaultValue);
            } else if (a
                    .hasValue(R.styleable.Preference_android_defaultValue)) {
                defaultEnabled = (Boolean) onGetDefaultValue(a,
                        R.styleable.Preference_android_defaultValue);
            }

            a.recycle();
        }
    }

    public void setSnoozeTime(long snoozeTime) {
        this.snoozeTime = snoozeTime;
    }

    public void toggleSnooze(String locationId) {

        // The listener hears the new state before that state is stored.
        callChangeListener(!enabled);

        this.enabled = !this.enabled;

        persistBoolean(enabled);

        final SharedPreferences.Editor editor =
                getSharedPreferences().edit();

        // Example: with snoozeTime set to Long.MAX_VALUE both keys are removed. Otherwise, turning
        // alarms on writes alarmsEnabledTime and turning them off writes alarmsDisabledTime, and
        // the other key keeps its old value.
        if (snoozeTime == Long.MAX_VALUE) {
            editor.remove("alarmsEnabledTime");
            editor.remove("alarmsDisabledTime");
        } else if (enabled) {
            editor.putLong("alarmsEnabledTime", snoozeTime);
        } else {
            editor.putLong("alarmsDisabledTime", snoozeTime);
        }

		// The snoozeHint entry is cleared on every toggle, in the same batch as the time keys.
		editor.remove("snoozeHint");
		
		// apply updates the in-memory values at once and writes to disk in the background, so
		// later reads of these keys through SharedPreferences see the change.
		editor.apply();
 
		// The location service check runs only when no location id is given.
		if (locationId == null) {
			 LocationUtil.checkLocationService(getContext(), "SnoozeDialogPreference.persist");
		}

		// The check is scheduled whether or not a location id was given.
		AlarmUtil.scheduleCheck(getContext(), locationId, "SnoozeDialogPreference");
   
		AnalyticsTracker tracker = AnalyticsTracker
  				.getInstance(getContext());

  		Bundle bundle = new Bundle();
  		// The unlimited time is logged as 0.0; any other time is logged as its long value widened
  		// to double.
  		if (snoozeTime == Long.MAX_VALUE) {
  			bundle.putDouble("value", 0.0);
  		} else {
  			bundle.putDouble("value", snoozeTime);
  		}

  		tracker.logEvent("snooze_", bundle);   
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Shows the snooze dialog from code through the preference click handler.
     */
    public void openDialog() {
        onClick();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        Context context = getContext();

        // hide icon, title and summary, if invisible activity is used
        if (context instanceof InvisiblePreferenceFragmentActivity
                || (context instanceof ContextWrapper && ((ContextWrapper) context)
                .getBaseContext() instanceof InvisiblePreferenceFragmentActivity)) {

            final TextView text = ((TextView) holder.findViewById(android.R.id.title));
            if (text != null)
                text.setVisibility(View.INVISIBLE);

            final TextView text2 = ((TextView) holder.findViewById(android.R.id.summary));
            if (text2 != null)
                text2.setVisibility(View.INVISIBLE);

            final ImageView image = ((ImageView) holder.findViewById(android.R.id.icon));
            if (image != null)
                image.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // The true fallback applies only when the attribute has no value, which the constructor
        // rules out by calling hasValue first.
        return a.getBoolean(index, true);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A different state class means onSaveInstanceState kept only the superclass state, so the
        // flag and the time are left as they are.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        this.enabled = myState.enabled;
        this.snoozeTime = myState.snoozeTime;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference keeps only the superclass state, and the flag is read back from
        // storage.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.enabled = enabled;
        myState.snoozeTime = snoozeTime;
        return myState;
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue,
            final Object defaultValue) {
        if (restoreValue) {
            // Restoring reads the stored flag and leaves the time keys untouched.
            this.enabled = getPersistedBoolean(defaultEnabled);
        } else {
            // A fresh default must be a non-null Boolean. It replaces any stored flag and clears
            // both time keys, and then the location service is checked.
            this.enabled = (Boolean) defaultValue;
            persistBoolean(this.enabled);
            SharedPreferences.Editor editor =
                    getSharedPreferences().edit();

            editor.remove("alarmsEnabledTime");
            editor.remove("alarmsDisabledTime");

            editor.apply();
		    LocationUtil.checkLocationService(getContext(), "SnoozeDialogPreference");
        }
    }

    /** Saved instance state of this preference. */
    private static class SavedState extends Preference.BaseSavedState {
        boolean enabled;
        long snoozeTime;

        public SavedState(final Parcel source) {
            super(source);
            // The flag travels as an int, 1 or 0, followed by the time; the Parcel constructor
            // must read them in the order writeToParcel writes them.
            enabled = source.readInt() == 1;
            snoozeTime = source.readLong();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(enabled ? 1 : 0);
            dest.writeLong(snoozeTime);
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
