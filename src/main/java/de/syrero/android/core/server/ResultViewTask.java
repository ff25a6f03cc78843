/*
 * Background task that computes a Result off the main thread and shows it through a ResultView,
 * then posts onDone on the given handler. On failure or a null result it shows the message texts
 * joined by newlines; on success it shows the image.
 */
package de.syrero.android.core.server;

import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import de.syrero.android.core.util.BackgroundTask;

public abstract class ResultViewTask extends BackgroundTask {
	Runnable onDone;
	Handler handler;
	ResultView callback;
	public Result result;
	public ImageView imageView;
	public TextView textView;

	public ResultViewTask(ImageView view, TextView textView, Handler handler, ResultView callback, Runnable onDone) {
		this.imageView = view;
		this.textView = textView;
		this.handler = handler;
		this.callback = callback;
		this.onDone = onDone;
	}

	/**
	 * Runs the check in the background; its result is shown by showResult.
	 */
	protected abstract Result computeResult(Void... params);

	@Override
	protected Object doInBackground(Object[] params) {
		// The params are ignored, and computeResult is called with none.
		return computeResult();
	}

	protected void showResult(final Result result) {
		this.result = result;

		// A null result counts as failure and shows an empty message.
		if (result == null || !result.success) {
			final StringBuilder b = new StringBuilder();
			if (result != null && result.messages != null && result.messages.size() > 0) {
				for (final Message2 m : result.messages) {
					b.append(m.text);
					b.append("\n");
				}
				// Drops the trailing newline; the size check above guarantees the builder is not
				// empty here.
				b.deleteCharAt(b.length() - 1);
			}

			callback.showMessage(imageView, textView, b.toString());
		} else
			callback.showImage(imageView);

		super.onPostExecute(result);
		// Removing first leaves at most one pending onDone, even if showResult runs twice before
		// it fires.
		handler.removeCallbacks(onDone);
		handler.post(onDone);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Result)result);
	}
}
