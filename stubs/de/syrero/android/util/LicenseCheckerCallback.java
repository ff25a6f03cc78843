// Stand-in for the Play licence client's callback: how a licence check ends.
package de.syrero.android.util;

public interface LicenseCheckerCallback {

	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
