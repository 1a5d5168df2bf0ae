package net.ixsavo.messaging;

/**
 * Marker interface for devices that exchange messages.
 *
 */
public interface Marker {
}
