/*
 * Locomotive that recalculates its derived state whenever decoder, address or interface changes
 * while no owner is set. After that it passes every property change on to the inherited handler.
 */
package accessory;

import app.railway.control.Direction;
import app.railway.control.LocomotiveProperty;
import app.railway.control.LocomotiveType;

public class DecoderItem2 extends AbstractLocomotive {

    public DecoderItem2(final String id, final String description,
                        final LocomotiveType type, final boolean hasLink,
                        final Direction direction
    ) {
        super(id, description, type, hasLink, direction);
    }

    @Override
    protected void firePropertyChanged(final LocomotiveProperty property, final Object value) {
        // With an owner set, no recalculation happens here at all.
        if (owner == null) {
            switch (property) {
                case DECODER:
                case ADDRESS:
                case INTERFACE:
                    // The three cases fall through to one call; every other property skips
                    // recalculation.
                    recalculate();
            }
        }
        // Runs for every property, after any recalculation.
        super.firePropertyChanged(property, value);
    }

}
