/*
 * Spinner whose window detach ignores an IllegalArgumentException thrown by the superclass, so
 * removing the view doesn't crash; any other exception still propagates.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class SafeSpinner extends Spinner
{
    public SafeSpinner(Context context)
    {
        super(context);
    }

    public SafeSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SafeSpinner(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        try
        {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e)
        {
            //ignore
        }
    }
}
