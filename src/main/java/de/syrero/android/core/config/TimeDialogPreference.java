/*
 * Keeps a time of day as minutes since midnight in an int preference, with -1 meaning no time set,
 * and shows it as the summary in the device's time format. A default from the XML attributes is
 * read once in the constructor and is used whenever the stored value is read back. The edit dialog
 * changes the value through setMinuteOfDay and stores it with persistValue. When the preference is
 * not persistent, the value survives recreation through SavedState.
 */
package de.syrero.android.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.R;
import android.util.AttributeSet;

import de.syrero.android.core.R2;

import java.text.DateFormat;
import java.util.Calendar;

public class TimeDialogPreference extends DialogPreference
{
	/**
	 * Locale time format of the device (12 or 24 hour), fixed at construction.
	 */
	private DateFormat timeFormat;

	private int minuteOfDay = -1;
	/**
	 * Stays 0 when the XML gives no default value.
	 */
	private int defaultMinuteOfDay;

	/**
	 * Used only for non-persistent preferences; persistent ones reread their value from storage.
	 */
	private static class SavedState extends Preference.BaseSavedState
	{
		public static final Creator<SavedState>	CREATOR	= new Creator<SavedState>()
														{
															@Override
															public SavedState createFromParcel(Parcel in)
															{
																return new SavedState(in);
															}

															@Override
															public SavedState[] newArray(int size)
															{
																return new SavedState[size];
															}
														};

		int													minuteOfDay;

		/**
		 * Reads in the same order writeToParcel writes: base state first, then the minute value.
		 */
		public SavedState(Parcel source)
		{
			super(source);
			minuteOfDay = source.readInt();
		}

		public SavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);

			dest.writeInt(minuteOfDay);
		}
	}

	public TimeDialogPreference(Context context)
	{
		this(context, null);
	}

	public TimeDialogPreference(Context context, AttributeSet attrs)
	{
		// Uses the platform dialogPreferenceStyle when the theme does not define the support
		// library attribute.
		this(context, attrs, TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
				android.R.attr.dialogPreferenceStyle));
	}

	public TimeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr)
	{
		this(context, attrs, defStyleAttr, 0);
	}

	public TimeDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);

		setDialogLayoutResource(R2.layout.time_dialog);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Preference, defStyleAttr, defStyleRes);
			// The support library defaultValue attribute wins over android:defaultValue when both
			// are set.
			if (a.hasValue(R.styleable.Preference_defaultValue))
				defaultMinuteOfDay = (Integer) onGetDefaultValue(a,
						R.styleable.Preference_defaultValue);
			else if (a.hasValue(R.styleable.Preference_android_defaultValue))
				defaultMinuteOfDay = (Integer) onGetDefaultValue(a,
						R.styleable.Preference_android_defaultValue);
			a.recycle();
		}
	}

	public int getMinuteOfDay()
	{
		return minuteOfDay;
	}

	public void setMinuteOfDay(int minuteOfDay)
	{
		this.minuteOfDay = minuteOfDay;
	}

	public void persistValue()
	{
		// The listener is told first, then the value is stored, then views refresh so the summary
		// shows the new time. A rejected time is dropped and the stored time is read back.
		if (!callChangeListener(minuteOfDay))
		{
			// Only a persistent preference can reread its stored time; otherwise minuteOfDay keeps
			// the value the listener refused.
			if (isPersistent())
				minuteOfDay = getPersistedInt(defaultMinuteOfDay);
			return;
		}
		persistInt(minuteOfDay);
		notifyChanged();
	}

	@Override
	public CharSequence getSummary()
	{
		// The "not defined" text stands in for the unset marker -1.
		if (minuteOfDay == -1)
			return getContext().getText(R2.string.config_alarm_notDefined);

		// Only hour and minute matter; the date is today's and seconds are zeroed so they cannot
		// show.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		// For 450 the hour is 7, and the minute becomes 450 - 420 = 30.
		int hour = minuteOfDay / 60;
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minuteOfDay - hour * 60);
		return timeFormat.format(cal.getTime());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The default is -1 when the attribute is undefined, which is the same marker as "no time
		// set".
		return a.getInteger(index, -1);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state)
	{
		// Exact class match, so only state made by onSaveInstanceState here is unwrapped; anything
		// else goes to the base class as is.
		if (state != null && state.getClass().equals(SavedState.class))
		{
			SavedState myState = (SavedState) state;
			super.onRestoreInstanceState(myState.getSuperState());
			minuteOfDay = myState.minuteOfDay;
		}
		else
			super.onRestoreInstanceState(state);
	}

	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent value is read back from storage, so no extra state is saved.
		if (isPersistent())
			return superState;

		final SavedState myState = new SavedState(superState);
		myState.minuteOfDay = minuteOfDay;
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		// The stored value is used, with the XML default as fallback; otherwise the supplied
		// default is adopted and written at once.
		if (restoreValue)
			minuteOfDay = getPersistedInt(defaultMinuteOfDay);
		else
		{
			minuteOfDay = (Integer) defaultValue;
			persistInt(minuteOfDay);
		}
	}
}
