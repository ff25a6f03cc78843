/*
 * Shows a list preference dialog that can finish its host activity when the dialog closes. Whether
 * it does so is read from the fragment arguments at close time.
 */
package de.syrero.rain.core.config;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreferenceDialogFragmentCompat;

public class ClosingListPreferenceDialogFragment extends ListPreferenceDialogFragmentCompat {

    boolean closeActivity = false;

    public static ClosingListPreferenceDialogFragment newInstance( String key ) {
        final ClosingListPreferenceDialogFragment
                fragment = new ClosingListPreferenceDialogFragment();
        final Bundle b = new Bundle( 1 );
        b.putString( "key", key );
        fragment.setArguments( b );

        return fragment;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // newInstance stores only the key, so this flag stays false unless the caller replaces the
        // arguments with a bundle holding closeActivity true. The activity is only asked to
        // finish, so super still applies the chosen entry afterwards.
        closeActivity = getArguments().getBoolean("closeActivity", false);
        if (closeActivity && getActivity() != null){
            getActivity().finish();
        }

        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
    }

}
