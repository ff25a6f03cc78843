/*
 * A ScrollView that draws its child as usual, but rethrows an oversized-bitmap
 * IllegalArgumentException with the context and child class names added, so the failing screen and
 * view can be identified.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class CatchedScrollView extends ScrollView {

	public CatchedScrollView(Context context) {
		super(context);
	}

	public CatchedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CatchedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	// Adds the context and child class to oversized bitmap errors
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		try {
			return super.drawChild(canvas, child, drawingTime);
		} catch (IllegalArgumentException pError) {
			if (pError.getMessage() != null && pError.getMessage().indexOf("bitmap size exceeds 32bits") >= 0) {
				// The new message is the context's class name, then " child ", then the child's
				// class name, and the original error stays attached as cause with its stack trace.
				throw new IllegalArgumentException(getContext().getClass().getName() + " child " + child.getClass().getName(), pError);
			} else
				throw pError;
		}
	}
}
