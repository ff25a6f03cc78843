/*
 * Gives AsyncTask subclasses executeParallel, which runs the task on AsyncTask's shared thread
 * pool where the platform offers it, and otherwise falls back to plain execute.
 */
package de.syrero.rain.wear.util;

import android.os.AsyncTask;
import android.util.Log;

import de.syrero.rain.wear.WearUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public abstract class ParallelAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Uses Thread Pool Executor if possible
	 */
	public AsyncTask<Params, Progress, Result> executeParallel(Params... params) {
		// to do things in parallel on newer devices we have to use the thread
		// pool executor
		if (WearUtil.getSdk() >= 11) {
			try {
				// Looked up reflectively, so a missing field raises NoSuchFieldException and
				// control drops through to execute.
				Field exec = AsyncTask.class.getField("THREAD_POOL_EXECUTOR");

				Executor executor = (Executor) exec.get(null);

				Method[] methods = AsyncTask.class.getMethods();

				Method method = null;
				// The first public method with this name is used; if none exists, method stays
				// null and execute runs instead.
				for (Method m : methods) {
					if (m.getName().equals("executeOnExecutor")) {
						method = m;
						break;
					}
				}
				if (method != null) {
					// The params array is handed over as the varargs argument of
					// executeOnExecutor.
					return (AsyncTask<Params, Progress, Result>) method.invoke(this, executor, params);
				}
			} catch (IllegalArgumentException e) {
				Log.w("RainAlarm", "should not happen", e);
			} catch (IllegalAccessException e) {
				Log.w("RainAlarm", "should not happen", e);
			} catch (InvocationTargetException e) {
				Log.w("RainAlarm", "should not happen", e);
			} catch (NoSuchFieldException e) {
				Log.w("RainAlarm", "should not happen", e);
			}
		}
		return execute(params);
	}
}
