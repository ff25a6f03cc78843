/*
 * A list preference for choosing a sensitivity, whose dialog can also be opened from code through
 * openDialog. When it is shown inside an InvisiblePreferenceFragmentActivity, either directly or
 * through one ContextWrapper layer, the row's title, summary and icon are hidden so that only the
 * dialog is seen.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.preference.R;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.android.core.config.InvisiblePreferenceFragmentActivity;

public class SensitivityDialogPreference extends ListPreference {

    public SensitivityDialogPreference(final Context context) {
        this(context, null);
    }

    public SensitivityDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                        android.R.attr.dialogPreferenceStyle));
    }

    public SensitivityDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public SensitivityDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Calls the preference's click handler, which for a dialog preference asks the preference
     * manager to show the list dialog without the user tapping the row.
     */
    public void openDialog() {
        onClick();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Only the context itself and its immediate base context are checked, so a host wrapped
        // twice keeps its row visible.
        Context context = getContext();

        // hide icon, title and summary, if invisible activity is used
        if (context instanceof InvisiblePreferenceFragmentActivity
                || (context instanceof ContextWrapper && ((ContextWrapper) context)
                .getBaseContext() instanceof InvisiblePreferenceFragmentActivity)) {

            // INVISIBLE rather than GONE keeps the views' space in the row. Each view is
            // null-checked because findViewById returns null when the layout lacks that id.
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
}
