package de.syrero.rain.core;

/**
 * Marks the classes that take part in the location and geofence handling.
 */
public interface GeofenceHandler {
}
