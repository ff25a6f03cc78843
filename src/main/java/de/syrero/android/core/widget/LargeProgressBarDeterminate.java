package de.syrero.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A taller progress bar whose filled part can be kept inside a padding that is not laid out, so
 * the bar lines up with a control drawn over it.
 */
public class LargeProgressBarDeterminate extends ProgressBarDeterminate {

	public LargeProgressBarDeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Keeps the progress between left pixels from the start and right pixels from the end.
	 */
	public void setFakePadding(int left, int right) {
		fakeLeft = left;
		fakeRight = right;
		updateProgressView();
	}
}
