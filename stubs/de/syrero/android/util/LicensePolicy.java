// Stand-in for the Play licence client's policy. The licence stand-in never gets a server answer
// to keep, so the arguments are not kept.
package de.syrero.android.util;

import android.content.Context;

public class LicensePolicy {

	public LicensePolicy(Context context, Obfuscator obfuscator) {
	}
}
