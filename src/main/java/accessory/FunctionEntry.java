/*
 * Immutable value pairing a function with its action and duration; it is compared on all three, so
 * FunctionSet equality follows its entries.
 */
package accessory;

import app.railway.control.Car;
import app.railway.control.FunctionAction;

/**
 * One function of a train's function set: the function, when it is used (at the start, at the
 * stop, or for the whole route) and how long it lasts.
 * @see FunctionSet
 */
public final class FunctionEntry {

    private final Car function;
    private final FunctionAction action;
    private final int duration;

    private FunctionEntry(Car function, FunctionAction action, int duration) {
        this.function = function;
        this.action = action;
        this.duration = duration;
    }

    /**
     * The arguments are not checked, and equals, hashCode and toString dereference function and
     * action, so both must be non-null.
     */
    public static FunctionEntry createWith(Car function, FunctionAction action, int duration) {
        return new FunctionEntry(function, action, duration);
    }

    public Car getFunction() {
        return function;
    }

    public FunctionAction getAction() {
        return action;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || FunctionEntry.class != o.getClass()) {
            return false;
        }
        FunctionEntry other = (FunctionEntry) o;
        // The action is compared by identity, which is enough for the enum constants whose name()
        // toString uses.
        return function.equals(other.function) && action == other.action && duration == other.duration;
    }

    @Override
    public int hashCode() {
        // Combines the three fields with multiplier 31: function hash 2, action hash 3 and
        // duration 5 give (2*31+3)*31+5 = 2020.
        return (function.hashCode() * 31 + action.hashCode()) * 31 + duration;
    }

    @Override
    public String toString() {
        return function.getName() + " (" + action.name() + ", " + duration + ")";
    }
}
