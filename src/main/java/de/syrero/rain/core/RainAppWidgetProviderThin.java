/*
 * Reuses all widget handling of RainAppWidgetProvider, adding no members of its own.
 */
package de.syrero.rain.core;

public class RainAppWidgetProviderThin extends RainAppWidgetProvider implements RainConstants{

}
