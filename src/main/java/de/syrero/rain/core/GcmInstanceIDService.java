/*
 * When the Firebase instance id token is refreshed, schedules a registration check for every
 * stored location, with this service's name as the source.
 */
package de.syrero.rain.core;

import com.google.firebase.iid.FirebaseInstanceIdService;

import de.syrero.rain.core.util.AlarmUtil;
import de.syrero.rain.core.util.LocationUtil;

public class GcmInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {

        String ids[] = LocationUtil.getLocationIds(GcmInstanceIDService.this);

        for (String id : ids) {
            AlarmUtil.scheduleCheck(this, id, "GcmInstanceIDService");
        }
    }
}
