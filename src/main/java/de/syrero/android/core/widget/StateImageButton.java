package de.syrero.android.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button whose icon shows its state: dimmed while pressed or disabled.
 */
public class StateImageButton extends ImageButton {

	public StateImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setImageAlpha(isPressed() || !isEnabled() ? 128 : 255);
	}
}
