/*
 * Keeps a SegmentListener attached to segments: onAdded adds the listener to each segment and
 * onRemoved takes it off.
 */
package accessory;

import app.railway.control.Segment;
import app.station.listeners.SegmentListener;

public final class SegmentDispatcher extends ListenerSet<Segment, SegmentListener> {

    public SegmentDispatcher(final SegmentListener listener) {
        super(listener);
    }

    @Override
    public void onAdded(final Segment entry, final SegmentListener listener) {
        entry.addListener(listener);
    }

    @Override
    public void onRemoved(final Segment entry, SegmentListener listener) {
        entry.removeListener(listener);
    }

}
