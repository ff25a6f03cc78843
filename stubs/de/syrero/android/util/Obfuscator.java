// Stand-in for the Play licence client's obfuscator type. Nothing is called on it.
package de.syrero.android.util;

public interface Obfuscator {
}
