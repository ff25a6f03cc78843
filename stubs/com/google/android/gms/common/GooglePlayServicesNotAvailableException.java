// Stand-in for Play services' GooglePlayServicesNotAvailableException: thrown where a service is
// asked for that no longer exists (the place picker).
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(String message) {
		super(message);
	}
}
