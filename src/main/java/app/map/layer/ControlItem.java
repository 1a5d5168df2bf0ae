package app.map.layer;

import app.station.listeners.TrackRouteListener;
import app.railway.control.Block3;

/**
 * Item toggling the state of a linked element.
 */
public final class ControlItem extends SelectableBase<ShapedItem> implements SelectorItem, ControlMarker, SelectableView<ShapedItem> {

    // linked element
    private Block3 target;

    /**
     * There is one adapter per item, so the same instance is both registered and removed.
     */
    private final TrackRouteListener adapter = new ListenerAdapter(this);

    /**
     * Get the linked element.
     * @return the element, or null if not set
     */
    public final Block3 getDelegate() {
        return target;
    }

    @Override
    public void accept(final ToolContext h) {
        h.drawItem((SelectorItem) this);

        // pass the element state if enabled
        final Block3 delegate;
        final Boolean state;
        // The target is read only when state display is on. A null state is passed when display is
        // off or no element is linked.
        if (h.getMode().isControl() && (delegate = getDelegate()) != null) {
            state = delegate.isActive();
        } else {
            state = null;
        }
        h.setFlag(state);
    }

    /**
     * Unlink the given element if it is the current target.
     * @param item the item to release
     */
    void release(final Block3 item) {
        // This is an identity check, so a queued release for an element that is no longer the
        // target does nothing.
        if (target == item) {
            setTarget(null);
        }
    }

    @Override
    public boolean handleInput(final InputState state) {
        boolean handled = false;
        // A press is consumed even with no linked element, and it only toggles when one is set.
        if (state.isSelectEvent()) {
            final Block3 delegate = getDelegate();
            if (delegate != null) {
                final boolean active = delegate.isActive();
                delegate.setActive(!active);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Link an element to this item.
     * @param target the new element to link.
     * Use {@code null} for no linking
     */
    public void setTarget(final Block3 target) {
        final Block3 prev = this.target;
        // Setting the same element again is a no-op with no refresh. The old listener is removed
        // before the new one is added.
        if (prev != target) {
            if (prev != null) {
                // unregister listener
                prev.removeListener(adapter);
            }

            // change reference
            this.target = target;
            if (target != null) {
                // register listener
                this.target.addListener(adapter);
            }
            onCancel();
        }
    }

    @Override
    public void close() {
        // Unregisters before super.close, and the target is cleared without calling refresh.
        final Block3 target = this.target;
        if (target != null) {
            // deactivate listener
            target.removeListener(adapter);
            this.target = null;
        }
        super.close();
    }

}
