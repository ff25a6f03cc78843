/*
 * Callback that receives one string value per call.
 */
package de.syrero.rain.wear;

public interface StringListener {
    void accept(String s);

}
