// Stand-in for Play services' ConnectionResult (the Play services client is not available): the
// result codes the code compares with.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
