/*
 * Reuses the parent MainMaps2 class unchanged under this package, adding no members.
 */
package de.syrero.rain.usa.plus;

public class MainMaps2 extends de.syrero.rain.usa.MainMaps2 {
}
