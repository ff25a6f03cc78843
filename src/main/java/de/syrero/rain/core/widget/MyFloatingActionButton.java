/*
 * Floating action button that calls invalidate() after each drawable state change, such as pressed
 * or focused, so it is redrawn in the new state.
 */
package de.syrero.rain.core.widget;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

public class MyFloatingActionButton extends FloatingActionButton
{
    public MyFloatingActionButton(Context context)
    {
        super(context);
    }

    public MyFloatingActionButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public MyFloatingActionButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();
        invalidate();
    }
}
