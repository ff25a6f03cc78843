// Stand-in for Play services' Task: a finished piece of work. Whoever hands one out (e.g. another
// stand-in) does the work first and creates the task with its outcome.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<T> {
	private final boolean successful;

	public Task(boolean successful) {
		this.successful = successful;
	}

	public boolean isSuccessful() {
		return successful;
	}

	/**
	 * The task is already finished, so the listener is posted to the main looper at once.
	 */
	public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
