// Stand-in for the parameters a JobDispatcher job runs with: its tag and extras, read from the
// intent that started the job's service.
package com.firebase.jobdispatcher;

import android.content.Intent;
import android.os.Bundle;

public final class JobParameters {

	final Intent intent;

	JobParameters(Intent intent) {
		this.intent = intent;
	}

	public String getTag() {
		return intent.getAction();
	}

	public Bundle getExtras() {
		Bundle extras = intent.getBundleExtra(GooglePlayDriver.EXTRA_EXTRAS);
		return extras != null ? extras : new Bundle();
	}
}
