// Stand-in for Play services' CommonStatusCodes: the success codes and their names.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
	public static final int SUCCESS_CACHE = -1;
	public static final int SUCCESS = 0;

	public static String getStatusCodeString(int statusCode) {
		switch (statusCode) {
			case SUCCESS_CACHE:
				return "SUCCESS_CACHE";
			case SUCCESS:
				return "SUCCESS";
			default:
				return "unknown status code: " + statusCode;
		}
	}
}
