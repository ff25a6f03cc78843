/*
 * Dialog preference holding one String, laid out with number_dialog like its int counterpart. The
 * constructor reads a default from the defaultValue attribute. onSetInitialValue loads the
 * persisted string or stores the supplied default. setValue changes only the field, and
 * persistValue commits it. While the preference is not persistent, the value is carried through
 * configuration changes in SavedState.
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

public class StringDialogPreference extends DialogPreference {

    /**
     * Current text; starts null and stays null while no default or stored value has been loaded.
     */
    private String value;
    /**
     * Default from XML attributes; null when none was given, and then null is also the fallback
     * for getPersistedString.
     */
    private String defaultValue;

    public StringDialogPreference(Context context) {
        this(context, null);
    }

    public StringDialogPreference(Context context, AttributeSet attrs) {
        // Uses the support library's dialogPreferenceStyle theme attribute, or the platform one
        // when the theme lacks it.
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
    }

    public StringDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public StringDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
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
                		(String)onGetDefaultValue(a, R.styleable.Preference_defaultValue);
            } else if (a.hasValue(R.styleable.Preference_android_defaultValue)) {
                defaultValue =
                		(String)onGetDefaultValue(a, R.styleable.Preference_android_defaultValue);
            }
        	
            a.recycle();
        }
    }
    
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void persistValue() {
        // Notifies the change listener, then writes with persistString only when the listener
        // accepts the value.
        if (callChangeListener(value)) {
            persistString(value);
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns null when the attribute holds no value.
        return a.getString(index);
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
        // getPersistedString; otherwise the given default is taken and written at once.
        if (restoreValue) {
            value = getPersistedString(this.defaultValue);
        } else {
            value = (String)defaultValue;
            persistString(value);
        }
    }

    private static class SavedState extends BaseSavedState {
        String value;

        public SavedState(Parcel source) {
            super(source);
            // Reads in the order writeToParcel writes; writeString and readString carry a null
            // value through the parcel.
            value = source.readString();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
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
