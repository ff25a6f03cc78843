/*
 * One-method callback that receives a Context and a Bundle and returns a boolean.
 */
package de.syrero.android.core.util;

import android.content.Context;
import android.os.Bundle;

public interface ActionHandler {
    public boolean handle(Context context, Bundle bundle);
}
