/*
 * Immutable pair of a command kind and a float amount. Equality compares the kind by identity and
 * the amount through a float comparison helper.
 */
package app.railway.control;

import app.util.Comparisons;
import app.util.Hashing;

/**
 * A command kind paired with a floating-point amount.
 */
public final class ScheduledValue implements Listener {
    private final Command kind;
    private final float amount;

    private ScheduledValue(Command kind, float amount) {
        this.kind = kind;
        this.amount = amount;
    }

    public static ScheduledValue of(Command kind, float amount) {
        // Always creates a new instance.
        return new ScheduledValue(kind, amount);
    }

public Command getKind() {
        return kind;
    }

/**
     * Compares kind and amount with another value.
     */
public boolean isSameAs(final ScheduledValue other) {
        // The kind is compared with ==, which suffices when Command is an enum, as name() in
        // toString suggests. The other value must be non-null.
        return kind == other.kind && Comparisons.equalsFloat(amount, other.amount);
    }

public float getAmount() {
        return amount;
    }

/**
     * Test if the amount is a number.
     */
    public boolean isValid() {
        // Only NaN counts as invalid; infinities pass.
        return !Float.isNaN(amount);
    }

    @Override
    public boolean equals(final Object o) {
        return (this == o) || (o != null && ScheduledValue.class == o.getClass()) && isSameAs((ScheduledValue) o);
    }

    @Override
    public int hashCode() {
        // The amount goes through Hashing.hash instead of being used raw.
        return 31 * (kind.hashCode() + 31) + Hashing.hash(amount);
    }

    @Override
    public String toString() {
        return kind.name() + " -> " + amount;
    }

}
