/*
 * A determinate progress bar whose press color is always white at alpha 191 of 255, about 75
 * percent opacity.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import de.syrero.android.core.widget.ProgressBarDeterminate;

public class WhiteProgressBarDeterminate extends ProgressBarDeterminate {

	public WhiteProgressBarDeterminate(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		// The same attributes are passed to setAttributes once the superclass has been built.
		setAttributes(pAttrs);
	}
	
	protected int makePressColor() {
		return Color.argb(191, 255, 255, 255);
	}
}
