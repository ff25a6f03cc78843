/*
 * Declares an integer-valued dialog preference for picking a color. Its dialog uses the
 * color_dialog layout with standard OK and Cancel buttons. Every constructor funnels into the
 * four-argument one, so the layout and buttons are set however the preference is created.
 */
package de.syrero.rain.core.config;

import android.content.Context;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.preference.R;
import android.util.AttributeSet;

import de.syrero.android.core.config.IntegerDialogPreference;
import de.syrero.rain.core.AppResources;
import de.syrero.rain.core.RainConstants;

public class ColorDialogPreference extends IntegerDialogPreference implements
        RainConstants {

    public ColorDialogPreference(Context context) {
        this(context, null);
    }

    /**
     * Resolves the default style from the support library's dialogPreferenceStyle attribute,
     * falling back to the platform attribute of the same name when the theme lacks it.
     */
    public ColorDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs,
                TypedArrayUtils.getAttr(context, R.attr.dialogPreferenceStyle,
                        android.R.attr.dialogPreferenceStyle));
    }

    public ColorDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public ColorDialogPreference(final Context context,
            final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        setDialogLayoutResource(AppResources.Layout.color_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

}
