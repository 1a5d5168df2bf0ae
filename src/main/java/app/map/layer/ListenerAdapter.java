package app.map.layer;

import accessory.TrackRouteManager;
import app.railway.control.Attribute2;
import app.railway.control.Block3;
import app.railway.control.ItemProperty2;
import app.station.listeners.TrackRouteListener;

/**
 * Adapter forwarding element events to a control item.
 */
class ListenerAdapter implements TrackRouteListener {

    final ControlItem owner;

    /**
     * Create adapter to forward events to the control.
     * @param owner the item to forward events to
     */
    ListenerAdapter(final ControlItem owner) {
        this.owner = owner;
    }

    @Override
    public void notifyDisposed(final Attribute2 pb) {
        // The cast assumes this adapter is registered only on toggle elements; any other type
        // throws ClassCastException.
        dispatch((Block3)pb);
    }

    @Override
    public void onActiveChanged(final Block3 pb) {
        // A state change only triggers refresh, and the link to the element is kept.
        owner.onCancel();
    }

    /**
     * Add dispatch action to event queue.
     * @param item the item to dispatch
     */
    public void dispatch(final Block3 item) {
        // Release is queued on the control instead of being applied inside the removal callback.
        owner.execute(new ResultDispatch(this, item));
    }

    @Override
    public void onPropertyChanged(final Block3 route, final ItemProperty2 property, final Object value) {
    }

    @Override
    public void onAdded(final TrackRouteManager manager, final Block3 route) {
    }

    @Override
    public void onRemoved(final TrackRouteManager manager, final Block3 route) {
    }

    @Override
    public void onListChanged(final TrackRouteManager manager) {
    }

}
