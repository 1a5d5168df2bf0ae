/*
 * Holds an immutable, ordered list of ValueLimits for a booster, plus a KeyIndex over the same
 * entries keyed by MeasureUnit through BoosterLimitMapper. Instances come only from the of and
 * copyOf factories. EMPTY has no entries, and STANDARD holds voltage, current and temperature
 * limits in that order. Equality and hashing follow the list contents, so two separately built
 * instances with the same entries compare equal.
 */
package app.railway.control;

import app.util.ImmutableList2;
import app.util.KeyIndex;
import java.util.Collection;
import java.util.Iterator;

public final class BoosterLimits implements Iterable<ValueLimits> {

    public static final BoosterLimits EMPTY = of();
    public static final BoosterLimits STANDARD = of(ValueLimits.VOLTAGE_LIMITS, ValueLimits.CURRENT_LIMITS, ValueLimits.TEMPERATURE_LIMITS);
    private final ImmutableList2<ValueLimits> limits;
    private final KeyIndex<MeasureUnit, ValueLimits> view;

    private BoosterLimits(ImmutableList2<ValueLimits> limits) {
        this.limits = limits;
        // The index is built once, from the same list the instance keeps, and neither the index
        // nor the list is replaced afterwards.
        this.view = KeyIndex.build(limits, new BoosterLimitMapper(this));
    }

    public static final BoosterLimits of(ValueLimits... items) {
        ImmutableList2<ValueLimits> list = ImmutableList2.of(items);
        return new BoosterLimits(list);
    }

    public static final BoosterLimits copyOf(Collection<ValueLimits> items) {
        ImmutableList2<ValueLimits> list = ImmutableList2.copyOf(items);
        return new BoosterLimits(list);
    }

    public ImmutableList2<ValueLimits> getLimits() {
        return this.limits;
    }

    public int size() {
        return this.limits.size();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || BoosterLimits.class != obj.getClass()) {
            return false;
        }
        BoosterLimits other = (BoosterLimits) obj;
        // Entries are compared in order through contentEquals, not by list identity.
        return this.limits.contentEquals(other.limits);
    }

    public ValueLimits get(int index) {
        return this.limits.get(index);
    }

    public int hashCode() {
        return this.limits.hashCode();
    }

    public boolean isEmpty() {
        return this.limits.isEmpty();
    }

    public Iterator<ValueLimits> iterator() {
        return this.limits.iterator();
    }

    public String toString() {
        return "Booster limits: " + this.limits;
    }

}
