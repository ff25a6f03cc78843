package de.syrero.rain;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's managed dialogs as Android keeps them: removeDialog dismisses the dialog before it
 * forgets it (Robolectric's activity shadow only forgets it, so it stayed on screen).
 */
@Implements(Activity.class)
public class ActivityDialogs extends ShadowActivity {
	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.removeDialog(id);
	}
}
