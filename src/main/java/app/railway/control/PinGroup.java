/*
 * Holds an immutable list of output pins together with a state profile and a polarity flag, and
 * turns the pins into bit masks. The constructors accept pins as a collection, as raw ints or as
 * values, or take none at all. withPinsFrom keeps this group's profile and polarity but takes
 * another group's pins. Equality and hashing cover the profile, the polarity and the pin contents.
 */
package app.railway.control;

import app.util.ImmutableList2;
import java.util.Collection;

/**
 * State output configuration.
 */
public final class PinGroup {

    private final ImmutableList2<OutputValue> pins;
    private final StateValue profile;
    private final boolean positive;

    public PinGroup(StateValue p, boolean positive) {
        this.profile = p;
        this.positive = positive;
        this.pins = ImmutableList2.empty();
    }

    public PinGroup(StateValue p, boolean positive, Collection<OutputValue> out) {
        this.profile = p;
        this.positive = positive;
        this.pins = ImmutableList2.copyOf(out);
    }

    public PinGroup(StateValue p, boolean positive, int... out) {
        this.profile = p;
        this.positive = positive;
        // Each int goes through OutputValue.of, and the array keeps the input order.
        OutputValue[] result = new OutputValue[out.length];
        for (int index = 0; index < out.length; index++) {
            result[index] = OutputValue.of(out[index]);
        }
        this.pins = ImmutableList2.of(result);
    }

    public PinGroup(StateValue p, boolean positive, OutputValue... out) {
        this.profile = p;
        this.positive = positive;
        this.pins = ImmutableList2.of(out);
    }

    public int size() {
        return pins.size();
    }

    public OutputValue getPin(int ind) {
        return pins.get(ind);
    }

    public PinGroup withPinsFrom(PinGroup state) {
        // Profile and polarity come from this group, and only the pin list comes from the
        // argument.
        return new PinGroup(profile, positive, state.pins);
    }

    public boolean contains(OutputValue pin) {
        return pins.contains(pin);
    }

    /** Produce bit pattern of the pin values, skipping negative ones.
     * @return a bit mask with 1 representing active pins
     */
    public int pinMask() {
        int mask = 0;
        for (OutputValue pin: pins) {
            int value = pin.getValue();
            // Negative pin values set no bit; for example, pins 0, 3 and -1 give binary 1001,
            // which is 9.
            if (value >= 0) {
                mask |= 1 << value;
            }
        }
        return mask;
    }

    public ImmutableList2<OutputValue> getPins() {
        return pins;
    }

    public StateValue getProfile() {
        return profile;
    }

    /** Produce bit pattern with pins energized depending on color.
     * @return a bit mask with 1 representing energized pins.
     */
    public int outputMask() {
        int mask = 0;
        for (OutputValue pin: pins) {
            // Only pins whose color reports on contribute, each at the bit given by half(); for
            // example, two lit pins with halves 1 and 2 give 6.
            if (pin.getColor().isOn()) {
                mask |= 1 << pin.half();
            }
        }
        return mask;
    }

    public boolean isPositive() {
        return positive;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (PinGroup.class != obj.getClass())) {
            return false;
        }
        final PinGroup other = (PinGroup) obj;
        if (!profile.equals(other.profile)) {
            return false;
        }
        if (positive != other.positive) {
            return false;
        }
        if (!pins.contentEquals(other.pins)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + profile.hashCode();
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (positive ? 1231 : 1237);
        return prime * result + pins.hashCode();
    }

    @Override
    public String toString() {
        return profile + (positive ? "+" : "-") + ", output=" + pins;
    }

}
