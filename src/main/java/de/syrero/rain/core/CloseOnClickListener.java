/*
 * Click handler that dismisses dialog 12 and finishes the activity held by the given MainCore.
 */
package de.syrero.rain.core;

import android.content.DialogInterface;

class CloseOnClickListener implements DialogInterface.OnClickListener {
	private final MainCore core;

	CloseOnClickListener(MainCore core) {
		this.core = core;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		core.dismissDialog(12);
		core.activity.finish();
	}
}
