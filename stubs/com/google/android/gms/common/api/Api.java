// Stand-in for Play services' Api: names a service added to a GoogleApiClient. The stand-ins
// serve every service on the device itself, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
