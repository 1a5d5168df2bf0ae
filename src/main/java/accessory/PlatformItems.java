package accessory;

import app.railway.control.ItemFactory;
import app.railway.control.ItemMatcher;
import app.railway.control.Platform;
import app.railway.control.PropertyKey;
import app.station.listeners.CarRouteListener;

/**
 * <p> Interface {@code PlatformItems} - interface to access and create platforms</p>
 */
public interface PlatformItems extends ItemFactory, ItemMatcher<Platform, PropertyKey, CarRouteListener> {

}
