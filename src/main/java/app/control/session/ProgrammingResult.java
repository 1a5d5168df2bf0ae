/*
 * Result codes for programming-track operations, each with a byte value and a readable message.
 * Lookups by value go through a shared EnumValueMap and fall back either to UNKNOWN or to the
 * receiver.
 */
package app.control.session;

import app.util.EnumValueMap;
import app.util.IntValued;

public enum ProgrammingResult implements IntValued<ProgrammingResult> {
    NONE(0, ""),
    UNKNOWN(0xF0, "Unknown error"),
    CANNOT_TERM(0xF2, "Cannot terminate task"),
    NO_TASK(0xF3, "No task to terminate"),
    TERMINATED(0xF4, "Task terminated"),
    QD_ERROR(0xF6, "Not Ok (direct bit read mode is (probably) not supported)"),
    QD_OK(0xF7, "Ok (direct bit read mode is (probably) supported)"),
    SLX_READ(0xF8, "Error during Selectrix read"),
    PAGE_ERROR(0xF9, "No acknowledge to paged operation"),
    BIT_ERROR(0xFA, "Error during DCC direct bit mode operation"),
    GENERIC_ERR(0xFB, "Generic error"),
    NO_DECODER(0xFC, "No decoder detected"),
    SHORT(0xFD, "Short on Programming track"),
    NO_ACK(0xFE, "No acknowledge from decoder"),
    TIMEOUT(0xFF, "Timeout");

    private static final EnumValueMap<ProgrammingResult> LOOKUP = EnumValueMap.of(values());
    private final int code;
    private final String message;

    ProgrammingResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * An unmapped code such as 0xF1 gives UNKNOWN, the 0xF0 constant.
     */
    public static ProgrammingResult fromCode(int code) {
        return LOOKUP.getOrDefault(code, UNKNOWN);
    }

    /**
     * Every result except NONE and QD_OK counts as an error, including TERMINATED and QD_ERROR.
     */
    public boolean isError() {
        return this != NONE && this != QD_OK;
    }

    @Override
    public ProgrammingResult forValue(int value) {
        // Falls back to the receiver itself rather than to UNKNOWN.
        return LOOKUP.getOrDefault(value, this);
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String toString() {
        // The code is printed in decimal, so TIMEOUT renders as "(255) : Timeout".
        return "(" + code + ") : " + message;
    }

    public String getMessage() {
        return this.message;
    }
}
