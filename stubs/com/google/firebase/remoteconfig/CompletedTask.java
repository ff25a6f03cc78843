// Stand-in part of Firebase Remote Config: a task that has already completed successfully; its
// listeners are called on the main thread.
package com.google.firebase.remoteconfig;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class CompletedTask<TResult> extends Task<TResult> {

	@Override
	public boolean isSuccessful() {
		return true;
	}

	@Override
	public Task<TResult> addOnCompleteListener(Activity activity, final OnCompleteListener<TResult> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(CompletedTask.this);
			}
		});
		return this;
	}
}
