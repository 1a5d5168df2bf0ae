/*
 * Contract that joins a model repository with item matching over rolling stock, item properties
 * and route listeners, and adds an owner check plus setters that bind a rolling stock to an owner
 * slot, enabled flag, feedback address, occupancy direction or timed mode.
 */
package accessory;

import app.railway.control.Address;
import app.railway.control.ItemMatcher;
import app.railway.control.ItemProperty;
import app.railway.control.ModelRepository;
import app.railway.control.Occupancy;
import app.railway.control.RollingStock;
import app.railway.control.TimedValue;
import app.control.InterfaceSlot;
import app.station.listeners.RouteListener;

public interface BlockManagerListener extends ModelRepository,
	ItemMatcher<RollingStock, ItemProperty, RouteListener> {
	boolean hasOwner();
	
	void setOwner(InterfaceSlot manager, RollingStock listener);
	
	void setEnabled2(RollingStock source, boolean value);

	void setSource(Address feedback, RollingStock listener);
	
	void setDirection(RollingStock source, Occupancy feedback);
	
	void setMode(RollingStock source, TimedValue feedback);
}
