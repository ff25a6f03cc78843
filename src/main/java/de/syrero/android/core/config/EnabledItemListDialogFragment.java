/*
 * Shows a list preference's entries in a dialog where each row can be turned off by a boolean
 * array passed in the fragment arguments under "enabled". The nested adapter reports each row's
 * enabled state from that array and draws disabled rows disabled. onPrepareDialogBuilder reads the
 * theme's single-choice row layout, installs the adapter with this fragment as click listener,
 * then lets the base class finish the builder.
 */
package de.syrero.android.core.config;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.appcompat.R;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * List preference dialog whose entries can be individually enabled or disabled via the
 * "enabled" boolean array argument.
 */
public class EnabledItemListDialogFragment extends ListPreferenceDialogFragmentCompat
{
	public static class SoundChoiceAdapter extends ArrayAdapter<CharSequence>
	{
		/**
		 * Indexed by list position, so it needs one flag per entry in the same order; a shorter
		 * array throws ArrayIndexOutOfBoundsException in isEnabled.
		 */
		boolean[] enabledItems;

		public SoundChoiceAdapter(Context context, int singleItemLayoutId, CharSequence[] entries, boolean[] enabledItems)
		{
			super(context, singleItemLayoutId, entries);

			this.enabledItems = enabledItems;
		}

		/**
		 * Returning false makes the list ask isEnabled for each row instead of treating every row
		 * as clickable.
		 */
		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = super.getView(position, convertView, parent);

			// Set on every call because recycled convertViews may still carry another row's
			// enabled state.
			v.setEnabled(isEnabled(position));

			return v;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return enabledItems[position];
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
	{
		ListPreference preference = (ListPreference) getPreference();

		// The layout id falls back to 0 when the theme's AlertDialog style has no
		// singleChoiceItemLayout.
		TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.AlertDialog,
				R.attr.alertDialogStyle, 0);
		int singleItemLayoutId = a.getResourceId(R.styleable.AlertDialog_singleChoiceItemLayout, 0);
		a.recycle();

		Bundle args = getArguments();
		boolean[] enabledItems = args.getBooleanArray("enabled");

		builder.setAdapter(new SoundChoiceAdapter(getContext(), singleItemLayoutId,
				preference.getEntries(), enabledItems), this);

		super.onPrepareDialogBuilder(builder);
	}
}
