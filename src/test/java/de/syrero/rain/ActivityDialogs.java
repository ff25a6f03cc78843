package de.syrero.rain;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * The host's managed dialogs as Android keeps them: removeDialog dismisses the dialog before it
 * forgets it (Robolectric's activity shadow only forgets it, so it stayed on screen), and
 * showDialog goes through onCreateDialog(int, Bundle) and onPrepareDialog(int, Dialog, Bundle)
 * (the shadow asked onCreateDialog(int), so a dialog built from its bundle never showed).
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

	/**
	 * As Android's Activity: created once per id, prepared on every show, then shown.
	 */
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = ReflectionHelpers.callInstanceMethod(realActivity, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		ReflectionHelpers.callInstanceMethod(realActivity, "onPrepareDialog", from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
		dialog.show();
		return true;
	}
}
