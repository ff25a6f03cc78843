/*
 * Runs as a WorkManager worker that always refreshes the given location's weather alarm data with
 * force on, returning retry on failure. enqueue2 schedules it as a one-time request that needs a
 * network connection. It first cancels all work carrying the same per-location tag, so the new
 * request replaces earlier ones for that location.
 */
package de.syrero.rain.core;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class UpdateJobForce extends Worker implements Updatable {
	public UpdateJobForce(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public Result doWork() {
		Data data = getInputData();
		Context context = getApplicationContext();
		String location_id = data.getString("locationId");
		// Force is hard-wired to true here, unlike UpdateJob, which reads it from the input data.
		return new WeatherAlarmUpdater(context, location_id, Thread.currentThread(), true).refresh() ? Result.success() : Result.retry();
	}

	public static void enqueue2(Context context, String location_id) {
		Data.Builder builder = new Data.Builder();
		builder.putString("locationId", location_id);

		// The tag is unique per app and location, so for location "7" it ends in
		// "_stateTooOldUpdate_7" and only that location's work is cancelled.
		String tag = context.getPackageName() + "_" + "stateTooOldUpdate" + "_" + location_id;
		WorkManager.getInstance().cancelAllWorkByTag(tag);

		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(NetworkType.CONNECTED)
				.build();
		OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateJobForce.class)
				.setConstraints(constraints)
				.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 150, TimeUnit.SECONDS)
				.setInitialDelay(0, java.util.concurrent.TimeUnit.SECONDS)
				.setInputData(builder.build())
				.addTag(tag)
				.build();

		WorkManager.getInstance().enqueue(request);
	}
}
