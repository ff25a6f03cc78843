/*
 * Dialog preference holding one int, shown with the number_dialog layout. The constructor reads a
 * default from the defaultValue attribute, in its support or platform form. onSetInitialValue
 * loads the persisted int or stores the supplied default. Dialog code changes the value through
 * setValue and commits it with persistValue. While not persistent, the value survives
 * configuration changes through SavedState.
 */
package de.syrero.android.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

import de.syrero.android.core.R2;

public class IntegerDialogPreference extends DialogPreference {

    /**
     * Current value; setValue changes only this field, and nothing is written until persistValue.
     */
    private int value;
    /**
     * Default from XML attributes, used as the fallback when reading the persisted int; stays 0
     * when no attributes or no default were given.
     */
    private int defaultValue;

    public IntegerDialogPreference(Context context) {
        this(context, null);
    }

    public IntegerDialogPreference(Context context, AttributeSet attrs) {
        // Uses the support library's dialogPreferenceStyle theme attribute, or the platform one
        // when the theme lacks it.
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
    }

    public IntegerDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public IntegerDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        setDialogLayoutResource(R2.layout.number_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference,
                    defStyleAttr,  defStyleRes);
            
            // The support-library attribute wins over android:defaultValue when both are set.
            if (a.hasValue(R.styleable.Preference_defaultValue)) {
                defaultValue =
                		(Integer)onGetDefaultValue(a, R.styleable.Preference_defaultValue);
            } else if (a.hasValue(R.styleable.Preference_android_defaultValue)) {
                defaultValue =
                		(Integer)onGetDefaultValue(a, R.styleable.Preference_android_defaultValue);
            }
        	
            a.recycle();
        }
    }
    
    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void persistValue() {
        // Notifies the change listener, then writes with persistInt only if the listener accepts.
        if (callChangeListener(value)) {
            persistInt(value);
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Boxes the attribute's integer, or -1 when the attribute holds no value.
        return a.getInteger(index, -1);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Exact class check: null or any other state goes to the superclass and leaves value
        // unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        value = myState.value;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference reloads from storage, so only the superclass state is kept.
        if (isPersistent()) {
            // No need to save instance state since it's persistent
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.value = value;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The parameter shadows the field. A restore falls back to the XML default field in
        // getPersistedInt; otherwise the given default is taken and written at once.
        if (restoreValue) {
            value = getPersistedInt(this.defaultValue);
        } else {
            value = (Integer)defaultValue;
            persistInt(value);
        }
    }

    private static class SavedState extends BaseSavedState {
        int value;

        public SavedState(Parcel source) {
            super(source);
            // Reads in the order writeToParcel writes: superclass fields first, then the int.
            value = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
