/*
 * App-supplied hooks, created by LocationHelper.getInstance, for location changes, alarm state and
 * update intervals.
 */
package de.syrero.android.core.location;

import android.content.Context;

public interface LocationUpdater {

    void locationChanged(Context context, String locationId);

    boolean isAlarm(Context context, String locationId);

    int getInterval(Context context);

    int getIntervalDefault(Context context);

}
