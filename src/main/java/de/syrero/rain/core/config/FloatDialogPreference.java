/*
 * Stores a single float setting edited through a dialog built from the number_dialog layout. The
 * constructor reads an XML default into defaultValue. onSetInitialValue then either loads the
 * persisted float with that fallback or stores the supplied default. The dialog changes the value
 * with setValue and commits it with saveValue. In between, value lives only in memory, and
 * SavedState keeps it across configuration changes when the preference is not persistent.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;

public class FloatDialogPreference extends DialogPreference implements
        RainConstants {

    /**
     * Working value shown and edited in the dialog; it reaches storage only through saveValue or
     * onSetInitialValue.
     */
    private float value;
    /**
     * Fallback used when reading the persisted float; it stays 0 when no default attribute is
     * given.
     */
    private float defaultValue;

    public FloatDialogPreference(Context context) {
        this(context, null);
    }

    public FloatDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                        android.R.attr.dialogPreferenceStyle));
    }

    public FloatDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public FloatDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        setDialogLayoutResource(AppResources.Layout.number_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.Preference, defStyle, defStyleRes);

            // The support-library defaultValue attribute wins over the android: one when both are
            // set.
            if (a.hasValue(R.styleable.Preference_defaultValue)) {
                defaultValue = (Float) onGetDefaultValue(a,
                        R.styleable.Preference_defaultValue);
            } else if (a
                    .hasValue(R.styleable.Preference_android_defaultValue)) {
                defaultValue = (Float) onGetDefaultValue(a,
                        R.styleable.Preference_android_defaultValue);
            }

            a.recycle();
        }
    }

    public float getValue() {
        return value;
    }

    /**
     * Changes only the in-memory value; nothing is persisted until saveValue is called.
     */
    public void setValue(float value) {
        this.value = value;
    }

    /**
     * The change listener is called first, and the value is persisted only if the listener
     * accepts it.
     */
    public void saveValue() {

        if (callChangeListener(value)) {
            persistFloat(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // The -1 fallback applies only when the index has no value, and the constructor calls this
        // only after hasValue succeeds.
        return a.getFloat(index, -1);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A null state, or one of another class, means onSaveInstanceState returned only the
        // superclass state, so there is no float to restore here.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        this.value = myState.value;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference can read value back from storage, so only the superclass state
        // is kept.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue,
            final Object defaultValue) {
        if (restoreValue) {
            // Restoring uses the stored float, or defaultValue from the XML attribute when nothing
            // is stored yet.
            this.value = getPersistedFloat(this.defaultValue);
        } else {
            // When not restoring, the framework-supplied default must be a non-null Float; it is
            // unboxed and written straight to storage.
            this.value = (Float) defaultValue;
            persistFloat(this.value);
        }
    }

    /** Saved instance state of this preference. */
    private static class SavedState extends Preference.BaseSavedState {
        /**
         * Only the float is parceled; the Parcel constructor must read it in the same order that
         * writeToParcel writes it.
         */
        float value;

        public SavedState(final Parcel source) {
            super(source);
            value = source.readFloat();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeFloat(value);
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
