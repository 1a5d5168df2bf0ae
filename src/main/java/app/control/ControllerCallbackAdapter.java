/*
 * Forwards locomotive events from a TrackSectionFactory to its MessageDispatcher: an attached
 * locomotive goes to dispatchMessage, and an address change goes to dispatchFiltered.
 */
package app.control;

import app.railway.control.Address;
import app.railway.control.Locomotive2;
import app.railway.control.LocomotiveProperty;
import app.railway.control.TrackSectionFactory;
import app.station.listeners.BaseLaneListener;

/**
 * Listener that forwards changes and address updates to the owning
 * dispatcher.
 */
class ControllerCallbackAdapter extends BaseLaneListener {

    final MessageDispatcher owner;

    ControllerCallbackAdapter(MessageDispatcher itf) {
        super();
        owner = itf;
    }

    @Override
    public void onPropertyChanged(TrackSectionFactory d, Locomotive2 s, LocomotiveProperty type, Object newState) {
        // Any other property change is dropped. For ADDRESS the new state is cast to Address, so
        // it must be one.
        if (type == LocomotiveProperty.ADDRESS) {
            owner.dispatchFiltered(s, (Address) newState);
        }
    }

    @Override
    public void onAttached(TrackSectionFactory d, Locomotive2 s) {
        owner.dispatchMessage(s);
    }
}
