/*
 * A LinearLayout that reports each touch event to a listener before its children see it, without
 * consuming any event itself. setOnTouchListener stores the listener in this class's own field, so
 * the listener is called only from onInterceptTouchEvent, with a null view.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TouchableLinearLayout extends LinearLayout {

    private OnTouchListener onTouchListener = null;

    public TouchableLinearLayout(final Context context) {
        super(context);
    }

    public TouchableLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (onTouchListener != null)
            onTouchListener.onTouch(null, ev);
        // Returning false keeps the event flowing to the children, and the listener's return value
        // is ignored.
        return false;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        // The layout itself never consumes a touch, so unhandled events pass on to its parent.
        return false;
    }

    @Override
    public void setOnTouchListener(final OnTouchListener l) {
        onTouchListener = l;
    }
}
