/*
 * Turns signal events into calls on a SelectionTool. Signal, turn and four property changes call
 * start, and a type change calls stop. Disposal is posted as an EventDispatch, so the tool's
 * onItemRemoved runs later through post instead of inside this callback.
 */
package app.map.layer;

import app.railway.control.Attribute2;
import app.station.listeners.BaseSwitchListener;
import app.railway.control.SegmentProperty;
import app.railway.control.SpanSet;
import app.railway.control.Target;
import accessory.CarList;

/**
 * Adapter for signal listeners.
 */
class PropertyListener extends BaseSwitchListener {

    final SelectionTool owner;

    /**
     * Create listener to forward events to the tool.
     * @param tool the tool to forward events to
     */
    PropertyListener(final SelectionTool tool) {
        owner = tool;
    }

    @Override
    public void notifyDisposed(final Attribute2 removed) {
        // The disposed attribute must be a Target, or the cast throws ClassCastException.
        final Target event = (Target) removed;
        owner.post(new EventDispatch(this, event));
    }

    @Override
    public void handleSignal(final Target sig, final SpanSet indexes) {
        owner.start();
    }

    @Override
    public void handleTurn(final Target sig, final CarList cargo) {
        owner.start();
    }

    @Override
    public void onPropertyChanged(final Target event, final SegmentProperty attr, final Object value) {
        // Properties not listed here are ignored.
        switch (attr) {
            case TYPE:
                owner.stop();
                break;
            case NAME:
            case ACTIVE:
            case DIRECTION:
            case DYNAMIC_SPEED:
                // signal information changed
                owner.start();
                break;
            default:
                break;
        }
    }
}
