/*
 * Merges property and item callbacks for Wagon into one listener type.
 */
package app.station.listeners;

import app.railway.control.Wagon;
import app.railway.control.WagonProperty;

public interface CombinedListener extends PropertyListener<Wagon, WagonProperty>, ItemListener<Wagon> {
}
