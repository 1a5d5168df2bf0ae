/*
 * Passes block events to its MessageDispatcher: the block of an added car goes to dispatchMessage,
 * and an address change goes to dispatchFiltered.
 */
package app.control;

import app.railway.control.Address;
import app.railway.control.CarProperty;
import app.railway.control.TrackBlock;
import accessory.CarManager;
import app.station.listeners.BaseListener2;

/**
 * Listener that forwards changes and address updates to the owning
 * dispatcher.
 */
class AdapterListener extends BaseListener2 {

    final MessageDispatcher owner;

    AdapterListener(MessageDispatcher itf) {
        super();
        this.owner = itf;
    }

    @Override
    public void onCarAdded(CarManager d, TrackBlock s) {
        owner.dispatchMessage(s);
    }

    @Override
    public void onPropertyChanged(TrackBlock s, CarProperty type, Object newState) {
        // Other property changes are ignored. For ADDRESS the new state must be an Address, since
        // it is cast to one.
        if (type == CarProperty.ADDRESS) {
            owner.dispatchFiltered(s, (Address) newState);
        }
    }
}
