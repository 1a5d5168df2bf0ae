/*
 * Supplies the key function that indexes each ValueLimits entry by the MeasureUnit returned from
 * its getType.
 */
package app.railway.control;

import app.util.KeyExtractor;

class BoosterLimitMapper implements KeyExtractor<MeasureUnit, ValueLimits> {

    final BoosterLimits parent;

    BoosterLimitMapper(BoosterLimits parent) {
        this.parent = parent;
    }

    public MeasureUnit extract(ValueLimits item) {
        return item.getType();
    }

}
