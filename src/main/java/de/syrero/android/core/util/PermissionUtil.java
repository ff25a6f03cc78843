/*
 * Returns true only when the support library reports the permission as granted; a denial, or any
 * throwable from the check, yields false.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.support.v4.content.PermissionChecker;

public final class PermissionUtil {
    public static boolean hasPermission(final Context context,
            final String permission) {
        try {
            if (PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Throwable t) {
            // ignore
        }
        return false;
    }

}
