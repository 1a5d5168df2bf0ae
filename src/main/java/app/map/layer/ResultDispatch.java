package app.map.layer;

import app.railway.control.Block3;

/**
 * Releases an element from the owning control item.
 */
class ResultDispatch implements Runnable {

    final ListenerAdapter owner;
    final Block3 item;

    /**
     * Create dispatch action.
     * @param owner the owning adapter
     * @param item the item to release
     */
    ResultDispatch(final ListenerAdapter owner, final Block3 item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        // Runs later on the control's executor. Release ignores the element if the control was
        // retargeted in the meantime.
        owner.owner.release(item);
    }

}
