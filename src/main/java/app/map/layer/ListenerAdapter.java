package app.map.layer;

import app.core.rail.event.ToggleListenerAdapter;
import app.core.rail.model.ModelElement;
import app.core.rail.model.ToggleElement;

/**
 * Adapter forwarding element events to a control item.
 */
class ListenerAdapter extends ToggleListenerAdapter {

    final ControlItem owner;

    /**
     * Create adapter to forward events to the control.
     * @param owner the item to forward events to
     */
    ListenerAdapter(final ControlItem owner) {
        this.owner = owner;
    }

    @Override
    public void elementRemoved(final ModelElement pb) {
        // The cast assumes this adapter is registered only on toggle elements; any other type
        // throws ClassCastException.
        dispatch((ToggleElement)pb);
    }

    @Override
    public void toggleChanged(final ToggleElement pb) {
        // A state change only triggers refresh, and the link to the element is kept.
        owner.onCancel();
    }

    /**
     * Add dispatch action to event queue.
     * @param item the item to dispatch
     */
    public void dispatch(final ToggleElement item) {
        // Release is queued on the control instead of being applied inside the removal callback.
        owner.execute(new ResultDispatch(this, item));
    }

}
