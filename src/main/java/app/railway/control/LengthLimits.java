/*
 * Stores a default length plus per-state overrides in an immutable list. lengthFor returns the
 * override for a state, falling back to the default. Every factory returns the shared NONE
 * instance for a zero default with no states. That lets isSet test identity, and it makes ofStates
 * produce a default of 0 for any state without an entry.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;

public final class LengthLimits {
    private final float defaultLength;
    public static final LengthLimits NONE = new LengthLimits(0.0F, ImmutableList2.empty());
    private final ImmutableList2<StateLength> states;

    private LengthLimits(float defaultLength, ImmutableList2<StateLength> states) {
        this.defaultLength = defaultLength;
        this.states = states;
    }

    public static final LengthLimits withDefault(float defaultLength) {
        // A zero default with no states is exactly NONE, so the shared instance is returned
        // instead of a new one.
        if (defaultLength == 0.0F) {
            return NONE;
        } else {
            ImmutableList2<StateLength> states = ImmutableList2.empty();
            return new LengthLimits(defaultLength, states);
        }
    }

    public static final LengthLimits of(float defaultLength, StateLength... states) {
        if (defaultLength == 0.0F && states.length == 0) {
            return NONE;
        } else {
            ImmutableList2<StateLength> items = ImmutableList2.of(states);
            return new LengthLimits(defaultLength, items);
        }
    }

    /**
     * States given this way always carry a default of 0, so lengthFor returns 0 for any state that
     * is not listed.
     */
    public static final LengthLimits ofStates(Collection<StateLength> states) {
        if (states.isEmpty()) {
            return NONE;
        } else {
            ImmutableList2<StateLength> items = ImmutableList2.copyOf(states);
            return new LengthLimits(0.0F, items);
        }
    }

    public float getDefaultLength() {
        return this.defaultLength;
    }

    // Length of the first entry for the given state, else the default length
    public float lengthFor(StateValue state) {
        // A linear scan where the first match wins. With default 2 and entries (A,5) and (A,7), A
        // gives 5 and B gives 2.
        for (StateLength item : this.states) {
            if (item.getState().equals(state)) {
                return item.getLength();
            }
        }
        return this.defaultLength;
    }

    public ImmutableList2<StateLength> getStates() {
        return this.states;
    }

    public boolean isSet() {
        // An identity test is enough, because no factory builds a second instance with default 0
        // and no states. of(0, someState) is set.
        return this != NONE;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || LengthLimits.class != obj.getClass()) {
            return false;
        }
        LengthLimits other = (LengthLimits) obj;
        return this.defaultLength == other.defaultLength && this.states.contentEquals(other.states);
    }

    public int hashCode() {
        return Float.floatToIntBits(this.defaultLength) ^ this.states.hashCode();
    }

    public String toString() {
        return "Length default=" + this.defaultLength + ", states=" + this.states;
    }
}
