// Stand-in for the Play licence client's salted obfuscator. The licence stand-in stores nothing,
// so there is nothing to obfuscate and the arguments are not kept.
package de.syrero.android.util;

public class SaltedObfuscator implements Obfuscator {

	public SaltedObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
