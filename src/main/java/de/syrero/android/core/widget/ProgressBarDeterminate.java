package de.syrero.android.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A flat determinate progress bar: the first child is the filled part, drawn in backgroundColor
 * over a track in makePressColor(). The colour comes from android:background.
 */
public class ProgressBarDeterminate extends RelativeLayout {
	static final String ANDROIDXML = "http://schemas.android.com/apk/res/android";

	int min = 0;
	int max = 100;
	int progress = 0;
	int fakeLeft = 0;
	int fakeRight = 0;
	protected int backgroundColor = Color.parseColor("#1E88E5");
	View progressView;

	public ProgressBarDeterminate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttributes(attrs);
	}

	/**
	 * Takes the bar colour from android:background, a colour value or a colour resource, and
	 * paints the track in the press colour derived from it.
	 */
	public void setAttributes(AttributeSet attrs) {
		if (attrs != null) {
			int resId = attrs.getAttributeResourceValue(ANDROIDXML, "background", 0);
			String value = attrs.getAttributeValue(ANDROIDXML, "background");
			if (resId != 0) {
				backgroundColor = getResources().getColor(resId);
			} else if (value != null && value.startsWith("#")) {
				backgroundColor = Color.parseColor(value);
			}
		}
		if (progressView == null) {
			progressView = new View(getContext());
			addView(progressView, 0, new LayoutParams(0, LayoutParams.MATCH_PARENT));
		}
		progressView.setBackgroundColor(backgroundColor);
		setBackgroundColor(makePressColor());
	}

	/**
	 * The track colour: backgroundColor at half transparency.
	 */
	protected int makePressColor() {
		return Color.argb(128, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
	}

	public void setMin(int min) {
		this.min = min;
		updateProgressView();
	}

	public void setMax(int max) {
		this.max = max;
		updateProgressView();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		updateProgressView();
	}

	public int getProgress() {
		return progress;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateProgressView();
	}

	/**
	 * Sizes the first child to the share of the width that the progress has reached between min
	 * and max, leaving out the fake padding on both sides.
	 */
	void updateProgressView() {
		if (progressView == null) {
			return;
		}
		int range = max - min;
		float share = range <= 0 ? 0 : Math.max(0, Math.min(1, (progress - min) / (float) range));
		int usable = Math.max(0, getWidth() - fakeLeft - fakeRight);
		LayoutParams params = (LayoutParams) progressView.getLayoutParams();
		params.width = fakeLeft + (int) (usable * share);
		progressView.setLayoutParams(params);
	}
}
