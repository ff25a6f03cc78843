/*
 * Hands out the system SensorManager unless the shared disabled flag is set, in which case callers
 * get null and must handle it.
 */
package de.syrero.rain.wear.task;

import android.content.Context;
import android.hardware.SensorManager;

import java.util.concurrent.atomic.AtomicBoolean;

public class SensorHelper
{
    /**
     * Process-wide switch, read on every lookup.
     */
    public static final AtomicBoolean disabled = new AtomicBoolean(false);

    public static SensorManager getSensorManager(Context context)
    {
        return disabled.get() ? null : (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
}
