/*
 * Records which protocol address each segment is mapped to and classifies every update against the
 * previous mapping. Removal keeps the segment's key with a placeholder address, so a later update
 * can be told apart as a remapping after removal rather than a first mapping. Every method locks
 * the instance.
 */
package app.control;

import app.railway.control.Segment2;
import app.util.MapFactory;
import train.net.protocol.ProtocolAddress;

import java.util.Map;

public final class DecoderMappings {

    private static final ProtocolAddress NULL_DECODER = new NullDecoderStep();

    private final Map<Segment2, ProtocolAddress> mappings = MapFactory.newHashMap();

    public enum MappingChange {
        INIT, VALID, CHANGED, REMOVED;

        public boolean isValid() {
            return this == VALID;
        }

        public boolean isInit() {
            return this == INIT;
        }
    }

    /**
     * VALID when unchanged, INIT when the segment is unknown (never seen or cleared), REMOVED when
     * it was removed before, CHANGED otherwise; protocolAddress must not be null.
     */
    public synchronized MappingChange update(Segment2 segment, ProtocolAddress protocolAddress) {
        ProtocolAddress current = this.mappings.get(segment);
        if (protocolAddress.equals(current)) {
            return MappingChange.VALID;
        }
        mappings.put(segment, protocolAddress);
        if (current == null) {
            return MappingChange.INIT;
        } else if (current == NULL_DECODER) {
            return MappingChange.REMOVED;
        } else {
            return MappingChange.CHANGED;
        }
    }

    public synchronized void clear() {
        mappings.clear();
    }

    /**
     * False when the segment is unknown or already removed, so a second removal reports false.
     */
    public synchronized boolean remove(Segment2 segment) {
        boolean removed = false;
        ProtocolAddress current = mappings.get(segment);
        if (current != null && current != NULL_DECODER) {
            mappings.put(segment, NULL_DECODER);
            removed = true;
        }
        return removed;
    }

    @Override
    public String toString() {
        return "DecoderMappings: " + mappings;
    }

}
