/*
 * A LinearLayout that swallows two kinds of drawing failure for a child. The first is an
 * IllegalArgumentException whose message mentions a bitmap size over 32 bits. The second is a
 * NegativeArraySizeException. Instead of crashing, it posts the caller-supplied refresh Runnable
 * on the caller-supplied Handler. setRefresh must have been called before drawing reaches one of
 * these cases. refreshSync guards the pair so a draw never sees one field updated without the
 * other.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class CatchedLinearLayout extends LinearLayout {

    Runnable refresh = null;
    Handler refreshHandler = null;
    Object refreshSync = new Object();

    public CatchedLinearLayout(final Context context) {
        super(context);
    }

    public CatchedLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean drawChild(final Canvas canvas, final View child, final long drawingTime) {
        boolean more = false;

        try {
            more = super.drawChild(canvas, child, drawingTime);
        } catch (final IllegalArgumentException e) {
            // Any other IllegalArgumentException is rethrown unchanged. Only this message is
            // treated as recoverable.
            if (e.getMessage().indexOf("bitmap size exceeds 32bits") >= 0) {
                Log.w("AppCore", "ignoring " + e.getMessage());
                synchronized (refreshSync) {
                    // A delay of 0 queues the refresh behind the current work instead of running
                    // it inside the draw pass. Meanwhile drawChild reports false for this child.
                    refreshHandler.postDelayed(refresh, 0);
                }
            } else
                throw e;
        } catch (final NegativeArraySizeException e) {
            Log.w("AppCore", "ignoring " + e.getMessage());
            synchronized (refreshSync) {
                refreshHandler.postDelayed(refresh, 0);
            }
        }
        return more;
    }

    /**
     * Sets the Runnable and Handler together under the lock that drawChild also takes.
     */
    public void setRefresh(final Runnable refresh, final Handler refreshHandler) {
        synchronized (refreshSync) {
            this.refresh = refresh;
            this.refreshHandler = refreshHandler;
        }
    }
}
