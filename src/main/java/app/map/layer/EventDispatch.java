package app.map.layer;

import app.railway.control.Target;

/**
 * Forwards a removed signal to the owning tool.
 */
class EventDispatch implements Runnable {

    final PropertyListener owner;
    final Target event;

    /**
     * Create dispatch action.
     * @param owner the owning listener
     * @param event the removed signal
     */
    EventDispatch(final PropertyListener owner, final Target event) {
        this.owner = owner;
        this.event = event;
    }

    @Override
    public void run() {
        // Runs when the tool's executor processes it, not inside the signal's event callback.
        owner.owner.onItemRemoved(event);
    }

}
