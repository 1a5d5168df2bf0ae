/*
 * Names station states with codes 0 to 3 and translated labels, resolved from a code through a
 * shared lookup table. FINISH and PASS each get their own test.
 */
package app.railway.control;

import app.util.EnumValueMap;
import app.util.IntValued;
import app.util.NamedValue;
import app.util.Messages;

public enum StationState implements IntValued<StationState>, NamedValue<StationState> {
    UNKNOWN(0),
    NORMAL(1),
    FINISH(2),
    PASS(3);

    private static final EnumValueMap<StationState> lookup = EnumValueMap.of(values());

    private final int code;

    private final String label;

    StationState(int code) {
        this.code = code;
        // Label key from the lower-case name, for example "station.state.pass".
        this.label = Messages.translate("station.state." + name().toLowerCase());
    }

    public boolean isFinish() {
        return this == FINISH;
    }

    public boolean isPass() {
        return this == PASS;
    }

    @Override
    public StationState forValue(int value) {
        // An unknown code yields this constant, so UNKNOWN.forValue(7) gives UNKNOWN.
        return lookup.getOrDefault(value, this);
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
