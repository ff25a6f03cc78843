// Stand-in for Play services' GooglePlayServicesUtil: the stand-ins in stubs/ do the services' work
// on the device's own APIs, so the services are reported present.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** Version of the client library; the stand-ins are no Play services release. */
	public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = 0;

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
