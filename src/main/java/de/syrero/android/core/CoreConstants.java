/*
 * Shared constants that classes pick up by implementing this interface: a UTC time zone and a
 * fixed table of hex strings.
 */
package de.syrero.android.core;

import java.util.TimeZone;

public interface CoreConstants {

	/**
	 * Interface fields are implicitly public static final, so implementers read this as a plain
	 * shared field.
	 */
	static final TimeZone utcZone = TimeZone.getTimeZone("UTC");

	public static final String[] hashes = new String[] {"27BC3E2AB66764342BA608F47EF8AE89",// 0
	    "5B6BE3667F4AA4DBFC4678A52C3025D3",// 1
	    "F7E2239E283283D829DF2C984B035A4F",// 2
	    "17C54A32183A81ECC35962F18993F66F", "4E1F1FBF0CD4D80732EDA0640B00EA30", "2ACD3F72C45E33294832C83D35DD4844",
	    "43B87289FA47E6EE7E1E5953C4E69C62", "18EB76F1818E7DF4D346F0FAFB6B47C1", "F8A8CCFEC0DED4F4C7CEEB98831E8E04",
	    "E3108E0F0779B52F0EF2145367BBACC0", "B1ED2EA6B3BBF07253936DE5659CC96F"};
}
