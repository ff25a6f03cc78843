package de.syrero.geo;

/**
 * Encodes text for fields that must stay within plain letters and digits. Each UTF-16 unit
 * becomes four hex digits, so any text, an error report or a signature, can be sent or stored
 * as is.
 */
public class StringCodec {

	public static String encode(final String text) {
		if (text == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(text.length() * 4);
		for (int i = 0; i < text.length(); i++) {
			final String hex = Integer.toHexString(text.charAt(i));
			for (int j = hex.length(); j < 4; j++) {
				sb.append('0');
			}
			sb.append(hex);
		}
		return sb.toString();
	}
}
