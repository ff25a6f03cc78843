package de.syrero.android.core.util;

import android.os.AsyncTask;

/**
 * An AsyncTask without type parameters. Subclasses override doInBackground(Object[]) and
 * onPostExecute(Object) and hand the values on to their own typed methods.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BackgroundTask extends AsyncTask {

	/**
	 * Runs the task with the given parameters and hands it back, so the caller can keep it for a
	 * later cancel or status check.
	 */
	public BackgroundTask start(Object... params) {
		execute(params);
		return this;
	}
}
