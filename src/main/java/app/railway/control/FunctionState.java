/*
 * Enumerates function states, each with a numeric code and a translated label. forValue turns a
 * stored code back into a constant by scanning all of them.
 */
package app.railway.control;

import app.util.IntValued;
import app.util.Messages;

/**
 * List of function states.
 */
public enum FunctionState implements IntValued<FunctionState> {
    OFF(0, Messages.translate("function.state.off")),
    ON(1, Messages.translate("function.state.on")),
    PULSE(2, Messages.translate("function.state.pulse")),
    TOGGLE(3, Messages.translate("function.state.toggle"));

    /**
     * Cached once because values() returns a new array on each call.
     */
    private final static FunctionState[] ALL_STATES = values();

    private final int code;
    private final String label;

    FunctionState(final int code, final String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public FunctionState forValue(final int value) {
        for (final FunctionState state : ALL_STATES) {
            if (state.code == value) return state;
        }
        // An unknown code returns the receiver unchanged: ON.forValue(9) gives ON and
        // OFF.forValue(9) gives OFF.
        return this;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }

    public boolean isPulse() {
        return this == PULSE;
    }

}
