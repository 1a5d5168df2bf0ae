/*
 * Maps the one-byte status a device returns to a named error with a message and a flag that
 * decides whether it is reported. Lookup goes through one static table built from all constants,
 * and fromValue resolves any code missing from it to UNKNOWN.
 */
package app.control.session;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum ErrorCode implements IntValued<ErrorCode> {
    /**
     * NONE and every constant given false as third argument are not reportable.
     */
    NONE(0x00, "", false),
    BADCOM(0x01, "Not implemented command"),
    BADPRM(0x02, "Illegal parameter value"),
    XPWOFF(0x06, "Power is Off"),
    XNOTSPC(0x07, "No space in Turnout buffer"),
    XNOLSPC(0x08, "No space in Loc buffer"),
    XNODATA(0x0A, "No loc status available", false),
    XNOSLOT(0x0B, "No slot available"),
    XBADLNP(0x0C, "Loc number illegal for this protocol"),
    XLKBUSY(0x0D, "Loc already controlled by other device"),
    XBADTNP(0x0E, "Illegal turnout address for this protocol"),
    XNOISPC(0x10, "The I2C fifo is full, please try later"),
    XLOWTSP(0x40, "The buffer for turnouts is 75% full"),
    XLKHALT(0x41, "Command accepted, but in Halt mode"),
    XLKPOFF(0x42, "Command accepted, but in Power Off"),
    PTRELAY(0xF1, "Could not turn relay off", false),
    PTNOTERM(0xF2, "Could not terminate programming task", false),
    PTNOTASK(0xF3, "No programming task is active", false),
    BUSY(0x80, "Busy", false),
    UNKNOWN(0xFF, "Unknown error");

    /**
     * Built once from values(); both fromValue and forValue read it.
     */
    private static final EnumValueMap<ErrorCode> lookup = EnumValueMap.of(ErrorCode.values());

    private final int code;
    private final String text;
    private final boolean reportable;

    /**
     * Constants declared with two arguments are reportable.
     */
    private ErrorCode(int code, String text) {
        this(code, text, true);
    }

    private ErrorCode(int code, String text, boolean reportable) {
        this.code = code;
        this.text = text;
        this.reportable = reportable;
    }

    public static ErrorCode fromValue(int code) {
        // For example 0x06 yields XPWOFF, while 0x03, which no constant uses, yields UNKNOWN, as
        // does 0xFF itself.
        return lookup.getOrDefault(code, UNKNOWN);
    }

    public boolean isKnown() {
        return this != UNKNOWN;
    }

    public boolean isNone() {
        return this == NONE;
    }

    public boolean isReportable() {
        return reportable;
    }

    @Override
    public ErrorCode forValue(int otherValue) {
        // Falls back to this constant rather than UNKNOWN when the value has no entry.
        return lookup.getOrDefault(otherValue, this);
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        // Prints the code in decimal, so XPWOFF shows as "(6) : Power is Off".
        return "(" + code + ") : " + text;
    }

    public boolean isBusy() {
        return this == BUSY;
    }
}
