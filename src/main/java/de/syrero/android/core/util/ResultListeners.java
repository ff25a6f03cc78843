/*
 * Holds the ActivityResultListener callback, which receives an activity's request code, result
 * code and data and returns a boolean.
 */
package de.syrero.android.core.util;

import android.content.Intent;

public interface ResultListeners {

    interface ActivityResultListener {
        boolean handleResult(final int requestCode, final int resultCode, final Intent data);
    }
}
