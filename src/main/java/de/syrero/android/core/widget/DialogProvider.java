package de.syrero.android.core.widget;

import android.app.Dialog;

/**
 * Implemented by fragments that build the dialogs their host activity shows by id.
 */
public interface DialogProvider
{
    Dialog createDialog(int id);
}
