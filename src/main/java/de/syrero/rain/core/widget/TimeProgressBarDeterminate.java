/*
 * A large determinate progress bar whose press color is its own background color at partial alpha.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import de.syrero.android.core.widget.LargeProgressBarDeterminate;

public class TimeProgressBarDeterminate extends LargeProgressBarDeterminate 
{
	public TimeProgressBarDeterminate(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
	}
	
	@Override
	protected int makePressColor() 
	{
		// Keeps the red, green and blue bytes of backgroundColor and sets alpha to 111, so
		// 0xFF3366CC yields 0x6F3366CC.
		return Color.argb(111, (backgroundColor >> 16) & 0xFF, (backgroundColor >> 8) & 0xFF, (backgroundColor >> 0) & 0xFF);
	}
}
