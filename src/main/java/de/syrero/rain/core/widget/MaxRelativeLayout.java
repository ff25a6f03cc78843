/*
 * A RelativeLayout limited by the android:maxWidth and android:maxHeight attributes. onMeasure
 * clamps the size of each MeasureSpec to its cap, then lets RelativeLayout measure against the
 * smaller spec. A cap of -1, used when the attribute is missing or the one-argument constructor
 * builds the view, disables clamping for that side.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MaxRelativeLayout extends RelativeLayout
{
	private int maxWidth = -1;
	private int maxHeight = -1;

	public MaxRelativeLayout(Context pContext) 
	{
		super(pContext);
	}

	public MaxRelativeLayout(Context pContext, AttributeSet pAttrs) 
	{
		super(pContext, pAttrs);
		
		init(pContext, pAttrs);
	}

	private MaxRelativeLayout(Context pContext, AttributeSet pAttrs, int pDefStyle) 
	{
		super(pContext, pAttrs);
		
		init(pContext, pAttrs);
	}
	
	/**
	 * Each attribute is read from its own one-entry TypedArray, which is recycled right after use.
	 * -1 is the fallback when the attribute is absent.
	 */
	private void init(Context pContext, AttributeSet pAttrs) 
	{
		TypedArray a = pContext.obtainStyledAttributes(pAttrs, new int[] {android.R.attr.maxWidth});
		maxWidth = a.getDimensionPixelSize(0, -1);
		a.recycle();
		
		a = pContext.obtainStyledAttributes(pAttrs, new int[] {android.R.attr.maxHeight});
		maxHeight = a.getDimensionPixelSize(0, -1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec)
	{
		int widthMode = View.MeasureSpec.getMode(pWidthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(pWidthMeasureSpec);
		
		if (maxWidth >= 0)
			widthSize = Math.min(widthSize, maxWidth);
		
		pWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthSize, widthMode);
		
		int heightMode = View.MeasureSpec.getMode(pHeightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(pHeightMeasureSpec);
		
		// With maxHeight 400, an AT_MOST 1920 spec becomes AT_MOST 400, while AT_MOST 300 stays
		// 300. A cap of 0 still clamps, because only negative values skip clamping.
		if (maxHeight >= 0)
			heightSize = Math.min(heightSize, maxHeight);
		
		pHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightSize, heightMode);
		
		super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
	}
}
