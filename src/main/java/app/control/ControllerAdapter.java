/*
 * Forwards wagon events to its MessageDispatcher: an added wagon goes to dispatchMessage, and a
 * wagon address change goes to dispatchFiltered with the new address.
 */
package app.control;

import app.railway.control.Address;
import app.railway.control.Wagon;
import app.railway.control.WagonManager;
import app.railway.control.WagonProperty;
import app.station.listeners.SessionAdapter;

/**
 * Listener that forwards changes and address updates to the owning
 * dispatcher.
 */
class ControllerAdapter extends SessionAdapter {

    final MessageDispatcher owner;

    ControllerAdapter(MessageDispatcher itf) {
        super();
        this.owner = itf;
    }

    @Override
    public void wagonAdded(WagonManager d, Wagon s) {
        owner.dispatchMessage(s);
    }

    public void onWagonPropertyChanged(WagonManager d, Wagon s, WagonProperty type, Object newState) {
        // Only ADDRESS changes are forwarded, and their new state must be an Address for the cast
        // to succeed.
        if (type == WagonProperty.ADDRESS) {
            owner.dispatchFiltered(s, (Address) newState);
        }
    }
}
