package app.station.listeners;

import app.railway.control.Platform;
import app.railway.control.PropertyKey;

/**
 * Car route events: property changes of a car route.
 */
public interface PlatformListener extends PropertyListener<Platform, PropertyKey> {

}
