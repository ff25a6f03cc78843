/*
 * Wraps ScaleGestureDetector2 behind a pinch-zoom API shaped like the platform's, passing touch
 * events in and listener callbacks out. The wrapper hands itself, not the inner detector, to the
 * caller's listener, so the listener reads focus and scale factor through the wrapper's getters.
 * Each getter uses the platform detector held in sgd when it is set and sgd2 otherwise; the
 * constructor builds only sgd2.
 */
package de.syrero.rain.wear.util;

import android.content.Context;
import android.view.MotionEvent;

public class ScaleGestureDetector {

	public static interface OnScaleGestureListener {
		public boolean onScale(ScaleGestureDetector detector);

		public boolean onScaleBegin(ScaleGestureDetector detector);

		public void onScaleEnd(ScaleGestureDetector detector);
	}

	/**
	 * The defaults accept every gesture start, report nothing as handled during scaling, and
	 * ignore the end.
	 */
	public static class SimpleOnScaleGestureListener implements OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	ScaleGestureDetector2 sgd2 = null;

	Object sgd = null;

	Context context;

	OnScaleGestureListener listener;

	public ScaleGestureDetector(Context context, OnScaleGestureListener listener) {
		this.context = context;
		this.listener = listener;

		// sgd is still null at this point, so sgd2 is always created.
		if (sgd == null) {
			sgd2 = new ScaleGestureDetector2(context, new ScaleGestureDetector2.OnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector2 detector) {
					// The caller's listener result is returned to ScaleGestureDetector2 unchanged.
					return ScaleGestureDetector.this.listener.onScale(ScaleGestureDetector.this);
				}

				@Override
				public boolean onScaleBegin(ScaleGestureDetector2 detector) {
					return ScaleGestureDetector.this.listener.onScaleBegin(ScaleGestureDetector.this);
				}

				@Override
				public void onScaleEnd(ScaleGestureDetector2 detector) {
					ScaleGestureDetector.this.listener.onScaleEnd(ScaleGestureDetector.this);
				}
			});
		}
	}

	public float getFocusX() {
		return sgd != null ? ((android.view.ScaleGestureDetector) sgd).getFocusX() : sgd2.getFocusX();
	}

	public float getFocusY() {
		return sgd != null ? ((android.view.ScaleGestureDetector) sgd).getFocusY() : sgd2.getFocusY();
	}

	public float getScaleFactor() {
		return sgd != null ? ((android.view.ScaleGestureDetector) sgd).getScaleFactor() : sgd2.getScaleFactor();
	}

	public boolean isInProgress() {
		return sgd != null ? ((android.view.ScaleGestureDetector) sgd).isInProgress() : sgd2.isInProgress();
	}

	public boolean onTouchEvent(MotionEvent event) {
		return sgd != null ? ((android.view.ScaleGestureDetector) sgd).onTouchEvent(event) : sgd2.onTouchEvent(event);
	}
}
