package de.syrero.rain.core;

/**
 * Marks the workers that run a location's weather update.
 */
public interface Updatable {
}
