/*
 * Base for crossing accessories. It stores the crossing type, length limits and reservation limit
 * as layout properties, seeded in the constructor, and reads and writes them through typed getters
 * and setters. State codes are turned into CrossingState values.
 */
package accessory;

import app.railway.control.CrossingState;
import app.railway.control.CrossingType;
import app.railway.control.ItemType;
import app.railway.control.LayoutProperty;
import app.railway.control.LengthLimits;
import app.railway.control.Measurable;
import app.railway.control.StateValue;

public class CrossingBlockBase extends MappedAccessory implements Measurable {
    /**
     * Seeded under RESERVATION_LIMIT. getCount reads that property back and setIndex overwrites
     * it.
     */
    protected static final Integer defaultReservationLimit = 1;

    protected CrossingBlockBase(String name, String desc,
            StateValue defState, CrossingType option) {
        super(name, desc, defState, option.getStateMapping());
        putRawProperty(LayoutProperty.CROSSING_TYPE, option);
        putRawProperty(LayoutProperty.LENGTH, LengthLimits.NONE);
        putRawProperty(LayoutProperty.RESERVATION_LIMIT, defaultReservationLimit);
    }


    @Override
    public final CrossingType getOptions2() {
        return getPropertyAs(LayoutProperty.CROSSING_TYPE,
                CrossingType.class);
    }

    @Override
    public final int getCount() {
        return getIntProperty(LayoutProperty.RESERVATION_LIMIT);
    }

    @Override
    public final void setLength(LengthLimits size) {
        updateProperty(LayoutProperty.LENGTH, size);
    }

    @Override
    public final StateValue stateOf(int lc) {
        // Converts the code through CrossingState.fromCode alone; no stored property is read.
        return CrossingState.fromCode(lc);
    }

    @Override
    public final LengthLimits getLength() {
        return getPropertyAs(LayoutProperty.LENGTH, LengthLimits.class);
    }

    @Override
    public final void setIndex(int index) {
        updateInt(LayoutProperty.RESERVATION_LIMIT, index);
    }

    @Override
    public final ItemType getItemType() {
        return ItemType.CROSSING;
    }

    @Override
    public final Class<? extends StateValue> getStateClass() {
        return CrossingState.class;
    }
}
