// Stand-in for Play services' GeofenceStatusCodes: geofencing uses the common status codes.
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public class GeofenceStatusCodes extends CommonStatusCodes {
}
