package app.accessory.feedback;

import app.railway.control.BlockReservation;
import app.railway.control.ElementBuilder;
import app.railway.control.Segment;
import app.station.listeners.SegmentListener;

/**
 * Class {@code RouteScheduleListener} forwards a reservation event
 * to the {@link BlockLinker}.
 */
class RouteScheduleListener extends SegmentListener {
    /** The controller to send messages to. */
    final AccessoryController owner;
    final BlockLinker linker;

    RouteScheduleListener(AccessoryController owner, BlockLinker rs) {
        this.owner = owner;
        this.linker = rs;
    }

    /**
     * This only queues the change on the linker's executor, so the callback returns before any
     * block is linked. The builder is not used.
     */
    @Override
    public void onBlocksChanged(ElementBuilder builder, Segment train,
                  BlockReservation source, boolean onlyShorten) {
        linker.scheduleChange(train, source, onlyShorten);
    }
}
