/*
 * Draws a horizontal progress bar, with a white loaded part from the left and a black remaining
 * part on the right, sized from a count and a maximum. setProgress may be called from another
 * thread: it stores both numbers under a lock, then lazyInvalidate posts an INVALIDATE message to
 * the handler, whose invalidate call leads to onDraw. The draw flag, guarded by its own lock,
 * collapses repeated updates into one pending redraw until onDraw clears it.
 */
package de.syrero.rain.wear.osm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class Loading extends View {

	static final int INVALIDATE = 0;

	Rect bounds = new Rect(0, 0, 0, 0);

	private Paint mPaint = new Paint();

	private int loadingCount = 0;
	private int maxLoading = 0;

	private Object loadingSync = new Object();
	private Object invalidateSync = new Object();
	private boolean draw = false;

	public Loading(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public Loading(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Loading(Context context) {
		super(context);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == INVALIDATE) {
				invalidate();
			}

			return true;
		}
	});

	void lazyInvalidate() {
		synchronized (invalidateSync) {
			// A redraw is queued only when none is pending, so many setProgress calls between
			// frames cost one message.
			if (!draw && !handler.hasMessages(INVALIDATE)) {
				draw = true;
				handler.sendEmptyMessage(INVALIDATE);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (invalidateSync) {
			// Cleared before the counts are read, so an update that arrives during this draw
			// queues another frame.
			draw = false;
		}

		getLocalVisibleRect(bounds);

		final Paint p = mPaint;

		final int count, max;

		synchronized (loadingSync) {
			count = loadingCount;
			max = maxLoading;
		}

		final int width = bounds.right - bounds.left;
		// Integer division rounds down, e.g. width 200, count 3, max 7 gives 85; a max of 0 throws
		// ArithmeticException.
		final int loadingWidth = width * count / max;
		// Continuing the example, 115 pixels on the left are painted white and the last 85 black.
		final int loadedWidth = width - loadingWidth;

		p.setColor(Color.BLACK);
		canvas.drawRect(bounds.left + loadedWidth, bounds.top, bounds.right, bounds.bottom, p);

		p.setColor(Color.WHITE);
		canvas.drawRect(bounds.left, bounds.top, bounds.left + loadedWidth, bounds.bottom, p);

	}

	public void setProgress(int loadingCount, int maxLoading) {
		synchronized (loadingSync) {
			this.loadingCount = loadingCount;
			this.maxLoading = maxLoading;
		}
		lazyInvalidate();
	}
}
