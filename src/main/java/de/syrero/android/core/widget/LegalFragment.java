/*
 * Builds the legal notices screen: on each view creation it sets the activity title, inflates the
 * notices layout and puts a raw text resource, read through DeviceInfo, into its text view.
 */
package de.syrero.android.core.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.syrero.android.core.R2;
import de.syrero.android.core.util.DeviceInfo;

/**
 * Shows the legal notices of the libraries the app ships with.
 */
public class LegalFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle(R2.string.help_legalNotices);
		View view = inflater.inflate(R2.layout.help_legal_notices, container, false);
		TextView text = (TextView) view.findViewById(R2.id.help_legalNoticesText);
		// The text is read again on every view creation; nothing is cached here.
		text.setText(DeviceInfo.readRawText(getActivity(), R2.raw.license_android));
		return view;
	}
}
